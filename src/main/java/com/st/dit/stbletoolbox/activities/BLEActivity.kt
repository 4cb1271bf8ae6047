package com.st.dit.stbletoolbox.activities

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.services.BLEService
import com.st.dit.etnamodule.common.EtnaPromise
import com.st.dit.etnamodule.pubsub.EtnaPublisher
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/** activity extension to handle the BLE service*/
abstract class BLEActivity : AppCompatActivity(), ServiceConnection {
    var mBLEService: BLEService? = null
    private var mBLEServiceBound = false
    /**
     * The no-argument Handler uses the constructing thread's looper, which is the main thread for
     * an activity.
     */
    private val mainThreadHandler = Handler()
    final override fun getMainThreadHandler(): Handler {
        return mainThreadHandler
    }

    protected lateinit var publisher: EtnaPublisher

    override fun onStart() {
        super.onStart()
        // A new publisher is created on every start because onStop cleans the previous one.
        publisher = EtnaPublisher(this, Handler())
    }

    override fun onStop() {
        super.onStop()
        publisher.clean()
        // unbindService throws IllegalArgumentException if this connection is not currently bound.
        unbindService(this)
        mBLEServiceBound = false
    }

    private val REQUEST_ENABLE_BT = 1

    /** Asks the user to turn Bluetooth on, or goes on directly when it is already enabled. */
    private fun askForBLE() {
        if (mBLEService!!.isBluetoothEnabled()) {
            // Calls onActivityResult directly so the already-enabled case follows the same path as
            // a granted prompt: location permission check, then onBleReady.
            onActivityResult(REQUEST_ENABLE_BT, Activity.RESULT_OK, null)
        } else {
            val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT)
        }
    }

    protected fun askForLocation(dismissCallback: (() -> Unit)?) {
        // The dialog appears only when both the GPS and network providers are off. dismissCallback
        // runs only on cancel.
        if (!isLocationEnabled()) {
            checkLocation(dismissCallback)
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.  The <var>resultCode</var> will be
     * [.RESULT_CANCELED] if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked, so a refused Bluetooth prompt still continues to the location
        // permission step.
        if (requestCode == REQUEST_ENABLE_BT) {
            Log.i(logTag, "BLE is now enabled? " + mBLEService?.isBluetoothEnabled())
            onLocationPermission()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    protected abstract fun onBleReady()

    /**
     * Called when a connection to the Service has been established, with the object representing the service.
     *
     * @param className The concrete component name of the service that has been connected. Not used by default
     * @param binder The IBinder of the service, used to get the BLE service instance
     */
    override fun onServiceConnected(className: ComponentName, binder: IBinder) {
        // Assumes an in-process binder from BLEService. A binder from another service fails this
        // cast with ClassCastException.
        mBLEService = (binder as BLEService.LocalBinder).getService()
        if (mBLEService != null) {
            // The tracer and analytics are attached before askForBLE, so they are set before
            // onBleReady can run.
            mBLEService!!.setBleEventTracer(BLEApplication.instance.applicationStore.bleEventTracer)
            mBLEService!!.setBleAnalytics(BLEApplication.instance.applicationStore.bleAnalytics)
        }
        mBLEServiceBound = true
        Log.d(logTag, "BLE is enabled: " + mBLEService?.isBluetoothEnabled())
        // Starts the chain: Bluetooth enabled, then location permission, then onBleReady.
        askForBLE()
    }

    protected abstract fun onBleDismissed()

    /**
     * Called when a connection to the Service has been lost. This typically happens when process of the Service has crashed or been killed
     * This does not remove the ServiceConnection itself - this binding to the service will remain active, and you will receive a call to [.onServiceConnected] when the Service is next running
     *
     * @param name The concrete component name of the service whose connection has been lost
     */
    override fun onServiceDisconnected(name: ComponentName) {
        // Only the flag is cleared. mBLEService keeps the old instance.
        mBLEServiceBound = false
        onBleDismissed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding is required for the @AfterPermissionGranted callback on onLocationPermission
        // to fire.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * EasyPermissions calls this method again once every requested permission is granted. That
     * only works because onRequestPermissionsResult forwards results, and it needs the method to
     * take no arguments.
     */
    @AfterPermissionGranted(REQUEST_LOCATION_PERMISSION)
    open fun onLocationPermission(): Boolean {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return if (EasyPermissions.hasPermissions(this, *perms)) {
            Log.i(logTag, "Permission grant, ble ready")
            onBleReady()
            true
        } else {
            Log.i(logTag, "Asking for location permissions")
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this,
                    getString(R.string.ask_for_location_permission),
                    REQUEST_LOCATION_PERMISSION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
            false
        }
    }

    private val logTag = BLEActivity::class.simpleName
    protected fun checkBluetooth() {
        val builder = AlertDialog.Builder(this@BLEActivity, R.style.Etna_AlertTheme)
        builder.setTitle(getString(R.string.attention))
        builder.setMessage(getString(R.string.ask_for_bluetooth))
        builder.setPositiveButton(android.R.string.yes) { dialog: DialogInterface?, which: Int ->
            val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Uses startActivity, not startActivityForResult, so the outcome never reaches
            // onActivityResult or onBleReady.
            startActivity(enableBTIntent)
        }
        builder.setNegativeButton(android.R.string.no) { d: DialogInterface, _: Int -> d.dismiss() }
        builder.show()
    }

    protected fun checkLocation(dismissCallback: (() -> Unit)?) {
        val builder = AlertDialog.Builder(this, R.style.Etna_AlertTheme)
        builder.setTitle(getString(R.string.attention))
        builder.setMessage(getString(R.string.ask_for_location))
        builder.setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
            val enableLocationIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // The settings screen returns no result. Location state has to be checked again
            // afterwards with isLocationEnabled.
            startActivity(enableLocationIntent)
        }

        builder.setNegativeButton(android.R.string.cancel) { d: DialogInterface, _: Int ->
            dismissCallback?.invoke()
            d.dismiss()
        }
        builder.show()
    }

    protected fun isLocationEnabled(): Boolean {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Handles the toolbar home button as a back press
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    open fun connectPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        Log.i(logTag, String.format("Connecting with peripheral %s", peripheral.macAddress))
        // The status is set before the request is issued. The rejection handler does not change
        // it.
        peripheral.status.state = BluetoothProfile.STATE_CONNECTING
        // Throws NullPointerException if the service has not connected yet.
        return mBLEService!!.connectPeripheral(peripheral).onResolved {
            run {
                BLEApplication.instance.applicationStore.bleEventTracer.peripheralConnection("Peripheral connected", peripheral)
                Log.i(logTag, String.format("Peripheral %s connected", peripheral.macAddress))
            }
        }.onRejected {
            event -> Log.e(logTag, "Error while connecting with peripheral ${peripheral.macAddress}: ${event?.localizedMessage}}")
        }
    }

    open fun disconnectFromPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        Log.i(logTag, String.format("Disconnect from peripheral %s", peripheral.macAddress))
        return mBLEService!!.disconnectPeripheral(peripheral).onResolved {
            run {
                BLEApplication.instance.applicationStore.bleEventTracer.peripheralDisconnection("Peripheral disconnected", peripheral)
                Log.i(logTag, String.format("Peripheral %s disconnected", peripheral.macAddress))
            }
        }.onRejected { event ->
            Log.e(logTag, "Error while disconnecting from peripheral ${peripheral.macAddress}: ${event?.localizedMessage}}")
        }
    }

    companion object {
        const val REQUEST_LOCATION_PERMISSION = 1
    }
}
