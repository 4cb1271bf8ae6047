package com.st.dit.stbletoolbox

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.microsoft.appcenter.AppCenter
import com.st.dit.etnablemodule.services.BLEService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/**
 * Android's part in a run under Robolectric: it creates the services the manifest declares when the
 * app binds them, starts the launcher activity, and answers the app's prompts as a user who allows
 * them (Bluetooth on, location permissions granted). It also plays BLE peripherals through
 * Robolectric's Bluetooth shadows, as the radio would.
 */
object AppHost {
    /** The services created for the app's bindService calls, by class. */
    val services = HashMap<Class<*>, Service>()

    val app: Context get() = RuntimeEnvironment.getApplication()
    val bluetoothAdapter: BluetoothAdapter
        get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** The services of the manifest, created and handed to bindService as Android would. */
    fun registerServices() {
        services.clear()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services ?: return
        for (info in declared) {
            val component = ComponentName(app.packageName, info.name)
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(info.name) as Class<Service>).create().get()
            services[service.javaClass] = service
            val intent = Intent().setComponent(component)
            shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        }
    }

    /**
     * Starts the manifest's launcher activity, with Bluetooth off and location on, as a device may be.
     * There is no analytics server here: App Center sends nothing.
     */
    fun launch(): ActivityController<Activity> {
        AppCenter.setNetworkRequestsAllowed(false)
        shadowOf(bluetoothAdapter).setEnabled(false)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        registerServices()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the BLE services' threads until they are idle. */
    private fun idleServices() = services.values.filterIsInstance<BLEService>().forEach { shadowOf(it.operationHandler.looper).idle() }

    /**
     * Runs the BLE services' threads and the main looper, the clock stepping by [stepMs], until
     * [done] holds; the app works on both.
     */
    fun await(stepMs: Long = 10, done: () -> Boolean) {
        repeat(200) {
            idleServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return
        }
        throw AssertionError("the app did not get there")
    }

    /** An advertisement of [address] with the raw [record] bytes, delivered to the app's running scans. */
    fun advertise(address: String, record: ByteArray, rssi: Int = -60) {
        // The app starts its scan on the service's thread: that has to have run for a scan callback to be there.
        idleServices()
        val result = ScanResult(bluetoothAdapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi,
            SystemClock.elapsedRealtimeNanos())
        shadowOf(bluetoothAdapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /** A GATT service of the base UUID [shortId], its characteristics (short id to properties) with their [values]. */
    fun gattService(shortId: String, vararg characteristics: Pair<String, Int>, values: Map<String, ByteArray> = emptyMap()) =
        BluetoothGattService(uuid(shortId), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for ((id, properties) in characteristics) addCharacteristic(
                BluetoothGattCharacteristic(uuid(id), properties, BluetoothGattCharacteristic.PERMISSION_READ or
                        BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                    value = values[id]
                    addDescriptor(BluetoothGattDescriptor(uuid("2902"),
                        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                })
        }

    fun uuid(shortId: String): UUID = UUID.fromString("0000$shortId-0000-1000-8000-00805f9b34fb")

    /** The peripheral at [address] takes the app's pending connection and offers [services] to discover. */
    fun acceptConnection(address: String, vararg services: BluetoothGattService) {
        val device = shadowOf(bluetoothAdapter.getRemoteDevice(address))
        device.bluetoothGatts.forEach { gatt -> services.forEach { shadowOf(gatt).addDiscoverableService(it) } }
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }

    /** The peripheral at [address] notifies [value] on its characteristic [shortId]. */
    fun notify(address: String, shortId: String, value: ByteArray) {
        val gatt = shadowOf(bluetoothAdapter.getRemoteDevice(address)).bluetoothGatts.last()
        val characteristic = gatt.services.flatMap { it.characteristics }.first { it.uuid == uuid(shortId) }
        characteristic.value = value
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
    }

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

    /** Taps the shown text [text] as a user would: the innermost clickable view under it takes the click. */
    fun tap(activity: Activity, text: String) {
        fun find(view: View): View? = if (!view.isShown) null else if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var view = find(activity.window.decorView) ?: throw AssertionError("no \"$text\" on screen")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    /**
     * Raw advertisement bytes: flags, complete local name, manufacturer specific data of [company]
     * (little-endian, then [data]) and the complete list of 16-bit [services].
     */
    fun advertisementRecord(name: String, company: Int, data: ByteArray, vararg services: Int): ByteArray {
        val bytes = mutableListOf<Byte>(2, 1, 6, (name.length + 1).toByte(), 9) + name.toByteArray().toList() +
            listOf((data.size + 3).toByte(), 0xff.toByte(), company.toByte(), (company shr 8).toByte()) + data.toList()
        val uuids = services.flatMap { listOf(it.toByte(), (it shr 8).toByte()) }
        return (if (services.isEmpty()) bytes else bytes + listOf((uuids.size + 1).toByte(), 3) + uuids).toByteArray()
    }

    /** The stack reports that the connection with [address] ended (after the app's disconnect, or a failed connect). */
    fun dropConnection(address: String, status: Int = BluetoothGatt.GATT_SUCCESS) =
        shadowOf(bluetoothAdapter.getRemoteDevice(address)).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED)

    /** The system's bond state broadcast for [address]. */
    fun bondStateChanged(address: String, state: Int) {
        val device = bluetoothAdapter.getRemoteDevice(address)
        shadowOf(device).setBondState(state)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state))
    }
}
