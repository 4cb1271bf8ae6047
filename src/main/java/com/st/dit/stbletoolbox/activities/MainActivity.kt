/*
 * Shows nearby BLE peripherals from the application store's peripheral list, lets the user sort
 * them with a toggle group and filter them with a search view, and drives scanning from menu
 * actions. onStart binds the Bluetooth service, and onBleReady starts a scan unless the user
 * stopped one. onResume subscribes to publisher topics for discoveries, status changes, expiries
 * and scan start or end, and onPause removes those subscriptions and stops scanning. Scan menu
 * visibility depends on canShowActionsMenuItems and the service's scanning state, so it is
 * recomputed on each scan event. Connecting a peripheral opens its details screen once the connect
 * promise resolves.
 */
package com.st.dit.stbletoolbox.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnamodule.activities.EtnaSettingsActivity
import com.st.dit.etnamodule.common.EtnaPromise
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.services.BluetoothServiceFactory
import com.st.dit.stbletoolbox.views.adapters.PeripheralsAdapter
import com.st.dit.stbletoolbox.views.support.SortPeripheralListener
import nl.bryanderidder.themedtogglebuttongroup.ThemedToggleButtonGroup
import java.util.UUID

class MainActivity : BLEActivity() {
    private val logTag = MainActivity::class.simpleName!!

    /**
     * Built when the activity is constructed, before onCreate, over the store's mPeripherals list,
     * which the start scan action clears.
     */
    private val adapter: PeripheralsAdapter = PeripheralsAdapter(this, BLEApplication.instance.applicationStore.mPeripherals)
    private lateinit var toggleButtonGroupView: ThemedToggleButtonGroup
    private var startScanMenuItem: MenuItem? = null
    private var stopScanMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    /**
     * Set in onBleReady and cleared in onBleDismissed; while false, updateMenuItems hides both
     * scan items.
     */
    private var canShowActionsMenuItems: Boolean = false
    /**
     * Set when the user picks stop scan so that onBleReady does not restart scanning on its own;
     * cleared again when the user starts a scan.
     */
    private var scanStoppedByUsers: Boolean = false
    /**
     * Each id comes from publisher.subscribe in onResume and is passed back to unsubscribe in
     * onPause.
     */
    private var startScanSubscriptionId: UUID? = null
    private var deviceDiscoveredSubscriptionId: UUID? = null
    private var stateChangeSubscriptionId: UUID? = null
    private var stopScanSubscriptionId: UUID? = null
    private var peripheralExpiredSubscriptionId: UUID? = null
    private var applicationLogMenuItem: MenuItem? = null
    private var peripheralCountView: AppCompatTextView? = null

    /**
     * False while no service is bound.
     */
    private val isBluetoothEnabled: Boolean
        get() = mBLEService?.isBluetoothEnabled() ?: false

    /**
     * The listener turns a toggle selection into a comparator, which replaces the adapter's sort
     * order.
     */
    private var sortPeripheralListener: SortPeripheralListener = SortPeripheralListener(this) {
        adapter.comparator = it
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val recyclerView = findViewById<RecyclerView>(R.id.peripherals_recycler_view)

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        toggleButtonGroupView = findViewById(R.id.toggleButton)
        toggleButtonGroupView.setOnSelectListener { sortPeripheralListener.onButtonChecked(it) }
        // Selected after the listener is attached, so the initial choice also goes through
        // sortPeripheralListener.
        toggleButtonGroupView.selectButton(R.id.sort_peripheral_none)

        peripheralCountView = findViewById(R.id.peripherals_count)
    }

    override fun onStart() {
        super.onStart()
        // The activity itself is the connection callback; the service class comes from the
        // factory, and BIND_AUTO_CREATE creates the service if it is not running.
        bindService(Intent(this, BluetoothServiceFactory.create()), this, Context.BIND_AUTO_CREATE)
        updateDevicesCount()
    }

    override fun onResume() {
        super.onResume()
        deviceDiscoveredSubscriptionId = publisher.subscribe("/ble/discovered") { _, _ ->
            // Only discoveries refilter the list and refresh the count; status changes and
            // expiries only redraw the list.
            adapter.updateFilter()
        }
        stateChangeSubscriptionId = publisher.subscribe("/ble/device/statuschanged") { _, message -> notifyPeripheralChange(message) }
        peripheralExpiredSubscriptionId = publisher.subscribe("/ble/device/expired") { _, message -> notifyPeripheralChange(message) }
        startScanSubscriptionId = publisher.subscribe("/ble/start_scan") { _, _ -> updateMenuItems() }
        stopScanSubscriptionId = publisher.subscribe("/ble/end_scan") { _, _ -> updateMenuItems() }

        // Refilters once on resume so the list matches the store even before the next discovery
        // event.
        adapter.updateFilter()
    }

    private fun notifyPeripheralChange(message: Parcelable?) {
        // A null message or one that is not a Peripheral falls back to redrawing the whole list.
        val peripheral = message as? Peripheral
        if (peripheral != null)
            adapter.notifyDataSetChanged(peripheral)
        else
            adapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Removes each subscription made in onResume, keeping pause and resume balanced; ids still
        // null are skipped.
        deviceDiscoveredSubscriptionId?.let(publisher::unsubscribe)
        stateChangeSubscriptionId?.let(publisher::unsubscribe)
        peripheralExpiredSubscriptionId?.let(publisher::unsubscribe)
        startScanSubscriptionId?.let(publisher::unsubscribe)
        stopScanSubscriptionId?.let(publisher::unsubscribe)

        // Scanning stops whenever the activity is paused, but scanStoppedByUsers is left as is, so
        // a later onBleReady may start it again.
        mBLEService?.stopScan()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        invalidateOptionsMenu()
        // Both scan items start hidden; updateMenuItems shows one of them once the service is
        // ready.
        startScanMenuItem = menu.findItem(R.id.menu_main_start_scan)?.setVisible(false)
        stopScanMenuItem = menu.findItem(R.id.menu_main_stop_scan)?.setVisible(false)
        searchMenuItem = menu.findItem(R.id.main_menu_filter_peripherals)
        applicationLogMenuItem = menu.findItem(R.id.menu_main_application_log)

        (searchMenuItem!!.actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to the SearchView's default handling.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Filters on each keystroke, so the list narrows as the user types.
                adapter.filter.filter(newText)
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    private fun updateMenuItems() {
        // With no service bound, the start item treats the state as scanning and the stop item as
        // not scanning, so both stay hidden. Example: ready and idle gives start visible and stop
        // hidden.
        val startScanVisibility = canShowActionsMenuItems && !(mBLEService?.isScanning() ?: true)
        stopScanMenuItem?.apply {
            val stopScanVisibility = canShowActionsMenuItems && (mBLEService?.isScanning()
                ?: false)
            setVisible(stopScanVisibility)
        }

        this.startScanMenuItem?.apply {
            setVisible(startScanVisibility)
        }

        this.applicationLogMenuItem?.apply {
            // The log item follows the application setting each time this runs.
            this.setVisible(BLEApplication.instance.applicationSettings.applicationLogEnabled)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Start scan checks Bluetooth first, then location; only when both pass is the list
            // cleared, refiltered to empty and a new scan started.
            R.id.menu_main_start_scan -> if (!isBluetoothEnabled) {
                checkBluetooth()
            } else if (!isLocationEnabled()) {
                checkLocation(null)
            } else {
                BLEApplication.instance.applicationStore.mPeripherals.clear()
                adapter.updateFilter()
                mBLEService?.startScan()
                scanStoppedByUsers = false
            }
            R.id.menu_main_stop_scan -> {
                mBLEService?.stopScan()
                scanStoppedByUsers = true
            }
            R.id.menu_main_settings -> startSettingsActivity()
            R.id.menu_main_application_log -> openApplicationLogActivity()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun openApplicationLogActivity() = startActivity(Intent(this, ApplicationLogActivity::class.java))

    private fun startSettingsActivity() {
        val intent = Intent(this, EtnaSettingsActivity::class.java)
        intent.putExtra("PREFERENCE_RESOURCE", R.xml.settings_preferences)
        startActivity(intent)
    }

    override fun onBleReady() {
        val bluetoothEnabled = mBLEService?.isBluetoothEnabled() ?: false
        askForLocation {
            adapter.notifyDataSetChanged()
        }
        // These set visibility from the Bluetooth state alone; updateMenuItems below replaces them
        // with values from the scanning state.
        startScanMenuItem?.isVisible = !bluetoothEnabled
        stopScanMenuItem?.isVisible = bluetoothEnabled
        canShowActionsMenuItems = true
        if (!scanStoppedByUsers) {
            mBLEService?.startScan()
        }
        updateMenuItems()
        BLEApplication.instance.applicationStore.setupAnalytics(this)
    }

    /**
     * Clearing the flag before updating hides both scan items until the service is ready again.
     */
    override fun onBleDismissed() {
        canShowActionsMenuItems = false
        updateMenuItems()
    }


    /**
     * Chains onto the base connect promise; when it resolves, the details screen is started on the
     * main thread with the peripheral's MAC address.
     */
    override fun connectPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        return super.connectPeripheral(peripheral).onResolved { result ->
            mainThreadHandler.post {
                val intent = Intent(this, PeripheralDetailsActivity::class.java)
                intent.putExtra(PeripheralDetailsActivity.PERIPHERAL_MAC_KEY, result!!.macAddress)
                startActivity(intent)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    fun updateDevicesCount() {
        // Formats adapter.itemCount into the devices string.
        peripheralCountView?.setText(getString(R.string.devices, adapter.itemCount))
    }
}
