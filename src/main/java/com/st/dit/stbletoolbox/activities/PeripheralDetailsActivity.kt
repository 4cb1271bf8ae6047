/*
 * Shows the live details of one BLE peripheral, picked by the MAC address passed in the starting
 * intent, and lets the user connect, refresh, bond and open a service's profile screen. No
 * peripheral is cached: every view update reads it again from the application store through
 * getPeripheral, so the screen follows whatever the store holds at that moment. onCreate finds the
 * views and builds a horizontal services list, onStart binds the BLE service, and onResume
 * subscribes to publisher topics whose callbacks each redraw one section. onPause removes those
 * subscriptions by their stored ids. Connect and disconnect wrap the parent's promises so a
 * progress bar replaces the connection button while they run.
 */
package com.st.dit.stbletoolbox.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.st.dit.etnablemodule.BLEManager
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.etnamodule.common.EtnaPromise
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.fragments.ProfileFragmentsContainer
import com.st.dit.stbletoolbox.fragments.ProfilesFragmentsFactory
import com.st.dit.stbletoolbox.services.BluetoothServiceFactory
import com.st.dit.stbletoolbox.utilis.BLEClickListener
import com.st.dit.stbletoolbox.views.adapters.ServicesAdapter
import com.st.dit.stbletoolbox.views.support.ConnectButtonContextSelector
import com.st.dit.stbletoolbox.views.support.bond.BondContextFactory
import java.util.UUID

class PeripheralDetailsActivity : BLEActivity() {
    private val logTag = PeripheralDetailsActivity::class.java.simpleName

    /**
     * On click, looks up the current peripheral and asks the BLE manager to refresh it; nothing
     * happens if the store has no peripheral for the address or the service field is still null.
     */
    inner class RefreshButtonListener : BLEClickListener(this@PeripheralDetailsActivity) {
        override fun bleClick(v: View) {
            getPeripheral()?.also { peripheral ->
                getBleManager()?.refreshPeripheral(peripheral)
            }
        }

    }

    private lateinit var servicesRecyclerView: RecyclerView
    private lateinit var servicesAdapter: ServicesAdapter
    /**
     * Set once in onCreate from the intent extra and used both for store lookups and for building
     * per-device topic names, so it must be assigned before any getPeripheral call.
     */
    private lateinit var peripheralAddress: String

    private lateinit var peripheralNameView: AppCompatTextView
    private lateinit var manufacturerView: AppCompatTextView
    private lateinit var peripheralAddressView: AppCompatTextView
    private lateinit var serviceCountText: AppCompatTextView

    private lateinit var rssiIcon: AppCompatImageView
    private lateinit var rssiValueView: AppCompatTextView

    private lateinit var statusIcon: AppCompatImageView
    private lateinit var connectionButton: AppCompatButton
    private lateinit var refreshButton: AppCompatButton
    private lateinit var progressBarConnect: ProgressBar
    private lateinit var connectionErrorMessage: AppCompatTextView
    /**
     * Nullable, unlike the other views, so updateBondContext skips binding when the layout lookup
     * returned nothing.
     */
    private var bondTextView: AppCompatTextView? = null

    private lateinit var profileFragmentContainer: FrameLayout
    private var profilesFragments: ProfileFragmentsContainer? = null
    private lateinit var scrollMessage: AppCompatTextView
    private val connectButtonContextSelector = ConnectButtonContextSelector(this)
    /**
     * Milliseconds the connection error message stays on screen before the button comes back: 5000
     * means five seconds.
     */
    internal val resultShowTime: Long = 5000

    // Publish subscriptionid
    private var deviceDiscoveredSubscriptionId: UUID? = null
    private var stateChangeSubscriptionId: UUID? = null
    private var rssiUpdateSubscriptionId: UUID? = null
    private var serviceDiscoveredSubscriptionId: UUID? = null
    private var bondStateSubscriptionId: UUID? = null

    /**
     * Returns the parent's mBLEService as is, so every caller uses a safe call and silently skips
     * work while it is null.
     */
    private fun getBleManager(): BLEManager? = mBLEService

    /**
     * Looks the peripheral up again on each call; returns null when the store has no entry for
     * this address.
     */
    private fun getPeripheral(): Peripheral? =
            BLEApplication.instance.applicationStore.getPeripheralByAddress(peripheralAddress)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar?.setDisplayHomeAsUpEnabled(false)

        // The !! throws a NullPointerException if the activity is started without the
        // PERIPHERAL_MAC_KEY extra.
        peripheralAddress = intent.getStringExtra(PERIPHERAL_MAC_KEY)!!

        setContentView(R.layout.peripheral_detail_layout)
        peripheralNameView = findViewById(R.id.perdet_peripheral_name)
        manufacturerView = findViewById(R.id.perdet_manufacturer)
        peripheralAddressView = findViewById(R.id.perdet_peripheral_address)
        rssiIcon = findViewById(R.id.perdet_rssi_icon)
        rssiValueView = findViewById(R.id.perdet_rssi_value)

        statusIcon = findViewById(R.id.perdet_status_icon)
        progressBarConnect = findViewById(R.id.perdet_connect_button_progress_bar)
        refreshButton = findViewById(R.id.perdet_refresh_button)
        connectionButton = findViewById(R.id.perdet_connect_button)
        bondTextView = findViewById(R.id.perdet_bond_button)
        connectionErrorMessage = findViewById(R.id.perdet_connect_error_message)

        profileFragmentContainer = findViewById(R.id.profile_fragment_container)
        servicesRecyclerView = findViewById(R.id.perdet_services_list)
        serviceCountText = findViewById(R.id.perdet_service_count)
        scrollMessage = findViewById(R.id.perdet_service_scroll_more)

        // The adapter reports its service count through this callback, which updates the count
        // label and scroll hint the same way updateUI does.
        servicesAdapter = ServicesAdapter(this, peripheralAddress)
        { nService -> serviceCountText.text = getString(R.string.service_count, nService)
            showScrollMessage(nService)
        }

        val layoutManager = LinearLayoutManager(this)
        // Items are laid side by side, which is the layout the width sum in showScrollMessage
        // assumes.
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        servicesRecyclerView.layoutManager = layoutManager
        servicesRecyclerView.adapter = servicesAdapter

        // Fills the header from the store right away, before the BLE service is bound.
        updateUI()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    override fun onStart() {
        super.onStart()
        // bind to BLE service
        val bleIntent = Intent(this, BluetoothServiceFactory.create())
        // The activity itself is passed as the ServiceConnection, so the parent receives the bind
        // callbacks.
        bindService(bleIntent, this, Context.BIND_AUTO_CREATE)

    }

    override fun onResume() {
        super.onResume()
        // subscribe to peripherals discovery message from BLE Service
        deviceDiscoveredSubscriptionId= publisher.subscribe("/ble/discovered") { _, _ ->
            updateUI()
        }
        // subscribe to peripheral status change from BLE Service
        stateChangeSubscriptionId= publisher.subscribe(PublishTopics.singleDeviceStatusChanged(peripheralAddress)) { _, _ ->
            updateStatusSection()
            // The bond view is rebound on every status change as well as on bond events.
            updateBondContext()
        }
        rssiUpdateSubscriptionId= publisher.subscribe(PublishTopics.singleDeviceRSSIUpdated(peripheralAddress)) { _, _ ->
            updateRssiSection()
        }
        // subscribe to Peripheral Service discovered
        serviceDiscoveredSubscriptionId= publisher.subscribe(PublishTopics.singleDeviceServiceDiscovered(peripheralAddress)) { _, _ ->
            servicesAdapter.refreshPeripheral()
        }
        // subscribe to Peripheral bond state changed
        bondStateSubscriptionId= publisher.subscribe(PublishTopics.bondStateChanged(peripheralAddress)) { _, _ ->
            updateBondContext()
        }
        // Binds the bond view once on resume, since no event may arrive to do it.
        updateBondContext()
    }

    override fun onPause() {
        super.onPause()
        // The ids are not reset to null here; the next onResume overwrites them with fresh ones.
        deviceDiscoveredSubscriptionId?.let {
            publisher.unsubscribe(it)
        }
        stateChangeSubscriptionId?.let {
            publisher.unsubscribe(it)
        }
        rssiUpdateSubscriptionId?.let {
            publisher.unsubscribe(it)
        }
        serviceDiscoveredSubscriptionId?.let {
            publisher.unsubscribe(it)
        }
        bondStateSubscriptionId?.let { publisher.unsubscribe(it) }
    }


    /**
     * The factory picks a bond context for the peripheral's current state and binds it to the
     * view; skipped when either the peripheral or the view is null.
     */
    private fun updateBondContext() {
        getPeripheral()?.let { peripheral->
            bondTextView?.let { bondView ->
                BondContextFactory.getContext(this, peripheral).bind(bondView)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow goes through onBackPressed, so a connected peripheral is
            // handled the same way as the system back key.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun updateUI() {
        getPeripheral()?.let { peripheral ->
            peripheralNameView.text = peripheral.name ?: getString(R.string.unknown)

            // Takes the name of the first manufacturer, or the unknown string when the list is
            // empty; for manufacturers [A, B] the text is "A".
            val manufacturerText = peripheral.manufacturers
                    .takeIf { it.isNotEmpty() }
                    ?.map { it.name }
                    ?.first()
                    ?: getString(R.string.unknown)

            manufacturerView.text = manufacturerText

            peripheralAddressView.text = peripheral.macAddress

            val nService = peripheral.services.size

            // check if the services overflow out of the visible window
            showScrollMessage(nService)

            serviceCountText.text = getString(R.string.service_count, nService)

            updateRssiSection()
            updateStatusSection()
        }
    }


    private fun updateRssiSection() {
        getPeripheral()?.let { peripheral ->
            rssiIcon.setColorFilter(ContextCompat.getColor(this, peripheral.rssi.colorRes))
            // Formats the RSSI value with a dB suffix, for example -67 becomes "-67dB"; the icon
            // tint comes from the RSSI's own color resource.
            rssiValueView.text = "%ddB".format(peripheral.rssi.value)
        }
    }

    private fun updateStatusSection() {
        // The refresh listener is set again on every status update, and updateConnectionButton
        // sets it once more.
        refreshButton.setOnClickListener(RefreshButtonListener())
        getPeripheral()?.let { peripheral ->
            if (peripheral.isConnected) {
                statusIcon.setImageResource(R.drawable.ic_baseline_link_24)
            } else {
                statusIcon.setImageResource(R.drawable.ic_baseline_link_off_24)
            }
            // The selector returns the label, colors and click action for the peripheral's state;
            // the lambda is its error handler. Its view changes are posted to the main thread:
            // hide progress and button and show the error text, then, 5000 ms after the error,
            // hide the text and show the button again.
            val connectButtonContext:  ConnectButtonContextSelector.ConnectButtonContext = connectButtonContextSelector.getButtonStatus(peripheral) { e: Throwable ->
                getMainThreadHandler().post {
                    e.localizedMessage?.let{ message->
                        Log.e(logTag,message)
                    }
                    progressBarConnect.visibility= View.INVISIBLE
                    connectionButton.visibility= View.INVISIBLE
                    connectionErrorMessage.visibility= View.VISIBLE
                }
                getMainThreadHandler().postDelayed({
                    connectionErrorMessage.visibility= View.GONE
                    connectionButton.visibility= View.VISIBLE
                },resultShowTime)
            }
            updateConnectionButton(connectButtonContext)
        } ?: also {
            statusIcon.setImageResource(R.drawable.ic_baseline_link_off_24)
            updateConnectionButton(connectButtonContextSelector.getDefaultButtonStatus())
        }
    }

    /**
     * Applies label, background tint, text color and click action from the chosen context, so
     * every button state change goes through here.
     */
    private fun updateConnectionButton(buttonContext: ConnectButtonContextSelector.ConnectButtonContext) {
        connectionButton.text= getString(buttonContext.labelResource)
        connectionButton.backgroundTintList= ContextCompat.getColorStateList(this,buttonContext.colorRes)
        connectionButton.setTextColor(ContextCompat.getColor(this,buttonContext.textColorRes))
        connectionButton.setOnClickListener(buttonContext.action)
        refreshButton.setOnClickListener(RefreshButtonListener())
    }


    /**
     * Shows the progress bar before delegating and hides it in finally, so it is cleared whether
     * the connection succeeds or fails.
     */
    override fun connectPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        enableProgressBar()
        return super.connectPeripheral(peripheral).finally {
            disableProgressBar()
        }
    }

    /**
     * On success posts onBackPressed, which checks isConnected again: it leaves the screen only if
     * the store now reports the peripheral disconnected, and otherwise clicks the connection
     * button again.
     */
    override fun disconnectFromPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        enableProgressBar()
        return super.disconnectFromPeripheral(peripheral).onResolved {
            getMainThreadHandler().post { // dismiss activity on successful disconnection
                onBackPressed()
            }
        }.finally {
            disableProgressBar()
        }
    }

    /**
     * Posts to the main thread handler, so it can be called from any thread, including promise
     * callbacks.
     */
    private fun enableProgressBar() {
        getMainThreadHandler().post {
            progressBarConnect.visibility = View.VISIBLE
            connectionButton.visibility = View.INVISIBLE
        }
    }

    private fun disableProgressBar() {
        getMainThreadHandler().post {
            progressBarConnect.visibility = View.INVISIBLE
            connectionButton.visibility = View.VISIBLE
        }
    }

    /**
     * Only logs; the screen does no extra work when BLE becomes ready or is dismissed.
     */
    override fun onBleReady() {
        Log.d(logTag, "onBleReady")
    }

    override fun onBleDismissed() {
        Log.d(logTag, "onBleDismissed")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Refreshes the services list after a configuration change such as a rotation.
        servicesAdapter.refreshPeripheral()

    }

    /**
     * When the adapter has a selected service, records the selection for analytics (shortId
     * compared ignoring case), shows the container, installs a fragment factory for that service
     * and puts the new profile container into the frame. With no selection it hides the frame,
     * pops the back stack and drops the fragment reference.
     */
    fun onServiceSelected() {
        servicesAdapter.selectedServiceID?.let {
            getPeripheral()?.let { peripheral ->
                peripheral.services?.firstOrNull { it.shortId.equals(servicesAdapter.selectedServiceID, ignoreCase = true) }?.let {
                    BLEApplication.instance.applicationStore.bleAnalytics.trackServiceSelection(getPeripheral()!!, it)
                }
            }

            profileFragmentContainer.visibility = View.VISIBLE

            // The factory receives the address, the selected id and a callback through which the
            // profile fragments switch full screen on and off.
            val fragmentFactory= ProfilesFragmentsFactory(peripheralAddress, servicesAdapter.selectedServiceID!!){ expandScreen -> enableFullScreen(expandScreen) }
            supportFragmentManager.fragmentFactory = fragmentFactory
            // The class name passed is empty, so which fragment is built depends entirely on
            // ProfilesFragmentsFactory.
            profilesFragments = fragmentFactory.instantiate(classLoader, "") as ProfileFragmentsContainer

            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            profilesFragments?.let { profileContainer ->
                transaction.replace(R.id.profile_fragment_container, profileContainer).commit()
            }
        } ?: also {
            profileFragmentContainer.visibility = View.GONE
            supportFragmentManager.popBackStack()
            profilesFragments = null
        }
    }

    /**
     *  enable or disable full screen mode
     * @param expandScreen Boolean: true if the new status is full screen
     */
    private fun enableFullScreen(expandScreen:Boolean) {
        // When true, hides the services list, header and content and sets the container's top
        // padding to 10 pixels; when false, shows them again and sets the top padding to 0.
        if (!expandScreen) {
            servicesRecyclerView.visibility = View.VISIBLE
            findViewById<View>(R.id.peripheral_detail_top).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.peripheral_content).visibility = View.VISIBLE
            profileFragmentContainer.setPadding(profileFragmentContainer.paddingLeft, 0, profileFragmentContainer.paddingRight, profileFragmentContainer.paddingBottom)
        } else {
            servicesRecyclerView.visibility = View.GONE
            findViewById<View>(R.id.peripheral_detail_top).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.peripheral_content).visibility = View.GONE
            profileFragmentContainer.setPadding(profileFragmentContainer.paddingLeft, 10, profileFragmentContainer.paddingRight, profileFragmentContainer.paddingBottom)
        }
    }

    /**
     * show a message suggesting to scroll the services list if there are too many services,
     */
    private fun showScrollMessage(nService : Int) {
        try{
            val service_element_width = resources.getDimension(R.dimen.perdet_service_item_width)
            val service_element_margin = resources.getDimension(R.dimen.perdet_service_item_margin)
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            val metricsWidth = metrics.widthPixels
            // Width needed for n items of width w with margin m between them: n*2m - m + n*w. With
            // n=3, w=100 and m=8 that is 48 - 8 + 300 = 340 pixels, so on a 320-pixel-wide screen
            // the hint is shown.
            val mandatory_width = nService  * service_element_margin* 2 - service_element_margin + nService *service_element_width
            if (metricsWidth < mandatory_width) {
                scrollMessage.visibility = View.VISIBLE
            } else {
                scrollMessage.visibility = View.GONE
            }
        } catch(e :Exception){
            Log.w(logTag, "Error in showScrollMessage method "+e.message)
        }

    }

    companion object {
        /**
         * Intent extra key under which callers must put the peripheral's MAC address string.
         */
        const val PERIPHERAL_MAC_KEY = "PERIPHERAL_MAC_ADDRESS"
    }

    override fun onBackPressed() {
        // While connected, back does not leave: it runs whatever action the connection button
        // currently holds and returns, and leaving can then come from disconnectFromPeripheral's
        // success handler.
        getPeripheral()?.let { peripheral ->
            if (peripheral.isConnected){
                Log.i(logTag,"Disconnecting peripheral")
                connectionButton.callOnClick()
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * Remove all the setted notificications of a service
     * @param serviceID ID of the Service, used to get the characteristics
     */
    fun shutDownService(serviceID : String) {
        // Matches shortId exactly, case included, unlike the case-insensitive match in
        // onServiceSelected, then turns off notifications on each characteristic that is
        // notifying. Nothing happens if the peripheral, the service or the BLE manager is missing.
        getPeripheral()?.services?.firstOrNull { it.shortId == serviceID }?.let {
            it.characteristics.filter { it.isNotifying }.forEach { characteristic ->
                getBleManager()?.setCharacteristicNotificationState(characteristic, false)
            }
        }
    }
}
