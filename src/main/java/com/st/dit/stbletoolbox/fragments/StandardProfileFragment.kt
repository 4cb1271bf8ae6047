package com.st.dit.stbletoolbox.fragments

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.etnamodule.utils.LowPassFilter
import com.st.dit.etnamodule.views.EtnaSectionView
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.views.support.characteristics.CharacteristicRowViewSupport
import com.st.dit.stbletoolbox.views.support.characteristics.NotifiableCharacteristicRowViewSupport
import com.st.dit.stbletoolbox.views.support.characteristics.ReadableCharacteristicRowViewSupport
import com.st.dit.stbletoolbox.views.support.characteristics.WritableCharacteristicRowViewSupport
import java.util.UUID

/**
 * A class representing the UI for a peripheral, this UI shows the data of standard services
 *
 * @property peripheralMacAddress std assigned MAC address of peripheral
 * @property serviceId the identifier of the shown service
 *
 */
class StandardProfileFragment(peripheralMacAddress: String, serviceId: String, onExpand: (on: Boolean) -> Unit) :
    CommonProfileFragment(peripheralMacAddress, serviceId, onExpand) {
    /**
     * To easily identify the running code, tag this logs with the class name
     */
    private val logTag = StandardProfileFragment::class.simpleName!!

    private lateinit var readableSection: EtnaSectionView

    /**
     * Keyed by characteristic id; holds at most one row per characteristic.
     */
    private val readableCharacteristicsMap: HashMap<String, CharacteristicRowViewSupport> = HashMap()

    private lateinit var writableSection: EtnaSectionView

    private val writableCharacteristicsMap: HashMap<String, CharacteristicRowViewSupport> = HashMap()

    private lateinit var notifiableSection: EtnaSectionView

    private val notifiableCharacteristicsMap: HashMap<String, CharacteristicRowViewSupport> = HashMap()

    private var characteristicUpdatedSubscriptionId: UUID? = null

    /**
     * Filters the characteristic update events
     */
    internal val lpf = LowPassFilter(mainThreadHandler, 1000)

    override fun getLayoutResource() = R.layout.standard_profile_layout

    /**
     * Creates and returns the view hierarchy associated with the fragment
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to. The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return View managed by this fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Get common view
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // All three sections must be bound before any row is built, because
        // updateCharacteristicView reads them and an unassigned lateinit property throws.
        readableSection = view.findViewById(R.id.perdet_profile_readable_section)

        writableSection = view.findViewById(R.id.perdet_profile_writeable_section)

        notifiableSection = view.findViewById(R.id.perdet_profile_notifiable_section)

        updateService()

        return view
    }


    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to [Activity.onResume] of the containing
     * Activity's lifecycle.
     */
    override fun onResume() {
        super.onResume()

        characteristicUpdatedSubscriptionId = publisher.subscribe(
            PublishTopics.singleCharacteristicUpdated(peripheralMacAddress, serviceId)) {
            _: String, data: Parcelable? ->
            lpf.filter {
                // The payload only locates the characteristic by shortId. The row is built from
                // the store's copy, and nothing is updated if the store has no entry.
                BLEApplication.instance.applicationStore.getCharacteristic(peripheralMacAddress, serviceId, (data as Characteristic).shortId)?.apply {
                    updateCharacteristicView(this)
                }
            }
        }
        // This runs after subscribing so that rows catch up on values that changed while paused,
        // and any update arriving meanwhile is still delivered.
        updatedCharacteristicViews()

        // Log the fragment state
        Log.d(logTag, "IsDetached " + this.isDetached + ", isAdded " + this.isAdded + ", isVisible " + this.isVisible)
    }

    override fun onPause() {
        super.onPause()
        // Paired with the subscription in onResume. The id stays null if onResume never ran, and
        // then nothing is unsubscribed.
        characteristicUpdatedSubscriptionId?.let {
            publisher.unsubscribe(it)
        }
    }

    /**
     * Update the UI
     */
    private fun updatedCharacteristicViews() {

        // Skip if our service is null
        service?.characteristics?.forEach {
            updateCharacteristicView(it)
        }
    }

    /**
     * Builds/updates the controls for a characteristic
     * @param characteristic characteristic that has a value update
     */
    internal fun updateCharacteristicView(characteristic: Characteristic) {

        /**
         * Deal with readable characteristics
         */
        if (characteristic.canRead) {
            updateCharacteristicView(characteristic, readableCharacteristicsMap) {
                ReadableCharacteristicRowViewSupport(
                    context!!,
                    layoutInflater,
                    readableSection.body,
                    mainThreadHandler,
                    getBleManager()
                )
            }

            // A section is shown only once it holds at least one row; otherwise it keeps the
            // visibility set in the layout.
            readableSection.visibility = View.VISIBLE
        }

        /**
         * Deal with writeable characteristics
         */
        if (characteristic.canWrite || characteristic.canWriteWithoutResponse) {
            updateCharacteristicView(characteristic, writableCharacteristicsMap) {
                // Unlike the other rows, the writable row also receives the characteristic when it
                // is created.
                WritableCharacteristicRowViewSupport(
                    context!!,
                    layoutInflater,
                    writableSection.body,
                    characteristic,
                    mainThreadHandler,
                    getBleManager()
                )
            }

            writableSection.visibility = View.VISIBLE
        }

        /**
         * Deal with notifiable and indicatable characteristics
         */
        if (characteristic.canNotify || characteristic.canIndicate) {
            updateCharacteristicView(characteristic, notifiableCharacteristicsMap) {
                NotifiableCharacteristicRowViewSupport(
                    context!!,
                    layoutInflater,
                    notifiableSection.body,
                    mainThreadHandler,
                    getBleManager()
                )
            }

            notifiableSection.visibility = View.VISIBLE
        }
    }


    /**
     * Update characteristic view using input characteristic and supports hash
     *
     * @param characteristic characteristic value
     * @param supports supports to update
     * @param initialize factory initialized supported view
     */
    private fun updateCharacteristicView(
        characteristic: Characteristic,
        supports: HashMap<String, CharacteristicRowViewSupport>,
        initialize: () -> CharacteristicRowViewSupport) {

       // Rows are cached by characteristic id, so the factory runs only the first time an id
       // reaches this section and later calls just refresh the existing row. A characteristic with
       // several properties gets one row in each matching section, since each section has its own
       // map.
       supports.getOrPut(characteristic.id) {
           initialize()
       }.updateView(characteristic)
    }
}
