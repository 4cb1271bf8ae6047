/*
 * Shows a peripheral's bandwidth profile as a two-page pager (download and upload) with a toggle
 * group to switch pages and a popup menu to pick a connection priority. updateService builds or
 * refreshes the pager adapter and installs a fragment factory that hands the service to recreated
 * pages. The chosen priority is stored as a menu item id and applied through the BLE manager only
 * while Bluetooth is on and the peripheral is connected. It is reapplied on start and on each
 * connection event; the subscription is made in onResume and removed in onPause.
 */
package com.st.dit.stbletoolbox.fragments.bandwidth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.st.dit.etnablemodule.entities.ConnectionPriority
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.profiles.bandwidth.EtnaBandwidthProfile
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.fragments.CommonProfileFragment
import nl.bryanderidder.themedtogglebuttongroup.ThemedButton
import nl.bryanderidder.themedtogglebuttongroup.ThemedToggleButtonGroup
import java.util.UUID

class BandwidthProfileFragment(peripheralMacAddress: String,
                               serviceId: String,
                               onExpand: (Boolean)->(Unit) ) :
    CommonProfileFragment(peripheralMacAddress, serviceId,onExpand ) {

    private val logTag= BandwidthProfileFragment::class.simpleName!!
    private val SELECTED_PRIORITY="Selected Prioirty"
    private val profile
        get() =service?.profile as EtnaBandwidthProfile
    /**
     * Safe cast yields null before any adapter is set, which lets updateService tell whether to
     * reuse or create one.
     */
    private val adapter
        get() =viewPager.adapter as? ViewPagerAdapter
    private val peripheral
        get()=service?.peripheral

    /**
     * Keys are popup menu item ids, so selectedPriority can be looked up directly against the
     * menu.
     */
    private val priorities= mapOf(
        R.id.bandwidth_high_priority  to ConnectionPriority.Hight,
        R.id.bandwidth_balanced_priority to ConnectionPriority.Balanced,
        R.id.bandwidth_low_priority to ConnectionPriority.Low
    )
    /**
     * Holds a menu item id, not an index; 0 matches no key, so no priority is checked or applied
     * until the user picks one.
     */
    private var selectedPriority=0

    private lateinit var viewPager:ViewPager
    private lateinit var toggleButtonsGroup: ThemedToggleButtonGroup
    /**
     * Mode ordinals double as page indices: Download is page 0 and Upload is page 1.
     */
    private var mode:Mode=Mode.Download
        private set(value) {
            field=value
            viewPager.currentItem=value.ordinal
            viewPager.adapter?.notifyDataSetChanged()
        }

    /**
     * Reuses the existing adapter and pushes the new service into its pages, or builds a fresh one
     * on the first call.
     */
    override fun updateService() {
        super.updateService()
        service?.let { service->
            fragmentManager?.fragmentFactory=BandwidthFragmentFactory(service)
            viewPager.adapter = adapter?.also {
                it.updateService(service)
            } ?: ViewPagerAdapter(fragmentManager!!,service)
        }
        // The toggle only makes sense with two pages; if only one page is usable, count is 1 and
        // the toggle is hidden.
        toggleButtonsGroup.visibility=if(viewPager.adapter?.count?:0 >1) View.VISIBLE else View.GONE
        viewPager.adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val layout =super.onCreateView(inflater,container,savedInstanceState)

        viewPager=layout.findViewById(R.id.bandwidth_view_pager)
        toggleButtonsGroup=layout.findViewById(R.id.bandwidth_toggle_button)
        // Restores the priority menu id saved in onSaveInstanceState, falling back to 0 (none).
        selectedPriority=savedInstanceState?.getInt(SELECTED_PRIORITY)?:0

        return layout
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)
        // Keeps the pager and the toggle in step with the default Download mode.
        viewPager.currentItem=mode.ordinal
        toggleButtonsGroup.selectButton(R.id.bandwidth_download)
        toggleButtonsGroup.setOnSelectListener { toggleButtonSelected(it) }
        toggleButtonsGroup.visibility=if(viewPager.adapter?.count?:0 <=1) View.GONE else View.VISIBLE
        rootView.findViewById<AppCompatImageView>(R.id.perdet_profile_options).visibility = View.VISIBLE
        rootView.findViewById<AppCompatImageView>(R.id.perdet_profile_options).setOnClickListener {
            showMenu(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(SELECTED_PRIORITY,selectedPriority)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the peripheral first, then quietly reapplies the stored priority with no
        // dialog.
        peripheral?.let {
            getBleManager()?.refreshPeripheral(it)
        }
        updateConnectionPriority(false)
    }
    override fun onResume() {
        super.onResume()
        peripheral?.let {
            // Each connection of this device reapplies the stored priority. The returned id is
            // kept so onPause can unsubscribe.
            connectionChangedSubscriptionIdentifier= publisher.subscribe(PublishTopics.singleDeviceConnected(it.macAddress)) { _, _ ->
                updateConnectionPriority(false)
            }
        }
    }
    private var connectionChangedSubscriptionIdentifier: UUID?=null

    override fun onPause() {
        super.onPause()
        connectionChangedSubscriptionIdentifier?.let {
            publisher.unsubscribe(it)
        }
    }
    override fun onStop() {
        super.onStop()
        profile.clear()
    }

    override fun onDetach() {
        // Removes the child pages before the fragment detaches from its manager.
        adapter?.removeFragments()
        super.onDetach()
    }
    /**
     * Any other button id leaves the mode unchanged.
     */
    private fun toggleButtonSelected(button: ThemedButton){
        if(button.id==R.id.bandwidth_download){
            mode= Mode.Download
        }else if (button.id==R.id.bandwidth_upload){
            mode= Mode.Upload
        }
    }

    private fun showMenu(view: View) {
        val popup = PopupMenu(context!!, view)
        popup.setOnMenuItemClickListener {item ->
            onOptionsItemSelected(item)
        }
        val inflater: MenuInflater = popup.menuInflater
        inflater.inflate(R.menu.menu_bandwidth, popup.menu)
        popup.show()

        // Marks the stored priority as checked; when selectedPriority is 0, no item is checked.
        priorities.keys.firstOrNull { it==selectedPriority }?.let {
            val menuItem=popup.menu.findItem(it)
            menuItem.isChecked=true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Picking the already-checked priority does nothing but still consumes the event. Picking
        // Balanced while High is checked stores the Balanced id and applies it with
        // performedByUser set to true.
        if( priorities.keys.contains(item.itemId)) {
            if(!item.isChecked) {
                item.isChecked=true
                selectedPriority = item.itemId
                updateConnectionPriority(true)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateConnectionPriority(performedByUser:Boolean) {
        // Without Bluetooth or a connection, it returns early and only a user action gets the
        // dialog. The stored id is kept, so onStart or the next connection event applies it later.
        if (getBleManager()?.isBluetoothEnabled() != true || peripheral?.isConnected != true) {
            if (performedByUser)
                context!!.let {
                    val builder = AlertDialog.Builder(it, R.style.Etna_AlertTheme)
                    builder.setTitle(it.getString(R.string.attention))
                        .setMessage(it.getString(R.string.connect_to_peripheral))
                        .setPositiveButton(it.getString(R.string.ok)) { dialog, _ ->
                            dialog.dismiss()
                        }
                    builder.show()
                }
            return
        }
        priorities.keys.firstOrNull { it == selectedPriority }?.let {
            // getValue cannot miss here because the key was taken from the map's own keys.
            if(peripheral != null) getBleManager()?.setConnectionPriority(peripheral!!, priorities.getValue(it))
        }

    }

    private enum class Mode {
        Download, Upload
    }


    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed and the other
     * stays started.
     */
    private inner class ViewPagerAdapter(private var fragmentManager: FragmentManager,
                                         service:Service):
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

        private val fragments= listOf(
            DownloadBandwidthDataFragment(service),
            UploadBandwidthDataFragment(service)
        )

        fun updateService(service: Service){
            usableFragments().forEach {
                it.service=service
            }
        }

        /**
         * Filtering runs on every call, so count and positions follow isOperationAvailable at that
         * moment; if download is unavailable, position 0 is the upload page.
         */
        private fun usableFragments() = fragments.filter { it.isOperationAvailable() }
        override fun getItem(position: Int)= usableFragments()[position]
        override fun getCount()= usableFragments().size

        fun removeFragments(){
            usableFragments().forEach {
                try {
                    // Failures are swallowed so one page that cannot be removed does not stop the
                    // rest.
                    fragmentManager.beginTransaction().remove(it).commit()
                }catch(ignored:Exception){ }
            }
        }

    }

    private inner class BandwidthFragmentFactory(var service: Service): FragmentFactory(){
        /**
         * Recreates the download page, matched by simple class name ignoring case, with the
         * current service. Other classes go to the default factory.
         */
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
            return when{
                className.equals(DownloadBandwidthDataFragment::class.simpleName!!, ignoreCase = true) ->DownloadBandwidthDataFragment(service)
                else ->super.instantiate(classLoader, className)
            }
        }
    }
    override fun getLayoutResource() = R.layout.bandwidth_profile_fragment_layout
}
