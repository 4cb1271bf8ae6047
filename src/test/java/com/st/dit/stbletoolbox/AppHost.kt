package com.st.dit.stbletoolbox

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Android's part in a run under Robolectric: it creates the services the manifest declares when the
 * app binds them, starts the launcher activity, and answers the app's prompts as a user who allows
 * them (Bluetooth on, location permissions granted).
 */
object AppHost {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val bluetoothAdapter: BluetoothAdapter
        get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** The services of the manifest, created and handed to bindService as Android would. */
    fun registerServices() {
        val services = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services ?: return
        for (info in services) {
            val component = ComponentName(app.packageName, info.name)
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(info.name) as Class<Service>).create().get()
            val intent = Intent().setComponent(component)
            shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        }
    }

    /** Starts the manifest's launcher activity, with Bluetooth off and location on, as a device may be. */
    fun launch(): ActivityController<Activity> {
        shadowOf(bluetoothAdapter).setEnabled(false)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        registerServices()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers each prompt the activity shows, allowing it, until none is left. */
    fun answerPrompts(activity: Activity) {
        val shadow = shadowOf(activity)
        while (true) {
            idle()
            val forResult = shadow.nextStartedActivityForResult
            val permissions = shadow.lastRequestedPermission
            when {
                forResult?.intent?.action == BluetoothAdapter.ACTION_REQUEST_ENABLE -> {
                    shadowOf(bluetoothAdapter).setEnabled(true)
                    shadow.receiveResult(forResult.intent, Activity.RESULT_OK, null)
                }
                permissions != null && permissions.requestedPermissions.any {
                    app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                } -> {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.requestedPermissions)
                    activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
                        IntArray(permissions.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
                else -> return
            }
        }
    }

    /** The texts a user sees: the shown views of the activity and of its open dialogs, in drawing order. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun collect(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { collect(it.window!!.decorView) }
        return texts
    }

    fun visibleMenuItems(activity: Activity): List<String> {
        val menu = shadowOf(activity).optionsMenu ?: return emptyList()
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    /** Chooses an item of the activity's options menu as a user would, then lets the main looper run. */
    fun chooseMenuItem(activity: Activity, id: Int) {
        shadowOf(activity).optionsMenu.performIdentifierAction(id, 0)
        idle()
    }

    /** Creates and shows the activity that [from] started last, from its intent, as Android would. */
    fun <T : Activity> follow(from: Activity, activityClass: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent?.component?.className == activityClass.name) { "started: $intent" }
        return Robolectric.buildActivity(activityClass, intent).setup().get().also { idle() }
    }
}
