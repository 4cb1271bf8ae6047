/*
 * Shows a health thermometer's latest readings (minimum, current and maximum temperature,
 * timestamp, temperature type and intermediate temperature) and lets the user write a new
 * measurement interval to the peripheral. onViewCreated binds views and listeners, onStart enables
 * characteristics, onResume subscribes to interval updates, reads the valid-range descriptor,
 * renders once and installs a profile callback that re-renders on the main thread, and onPause
 * removes both. The seek bar works in percent of the profile's lower to upper interval range, and
 * Send writes the mapped value as two bytes. The send button, progress bar, check icon and error
 * message swap visibility to show each write's progress and result.
 */
package com.st.dit.stbletoolbox.fragments

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.profiles.healththermometer.HealthThermometerProfile
import com.st.dit.etnablemodule.profiles.healththermometer.HealthThermometerProfile.TempType
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.etnamodule.utils.EtnaClickListener
import com.st.dit.etnamodule.views.EtnaDataListPanelView
import com.st.dit.etnamodule.views.EtnaSectionView
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.extensions.time
import java.util.UUID

class HealthThermometerMeasurementProfileFragment(peripheralMacAddress: String, serviceId: String, onExpand: (Boolean) -> Unit)
    : CommonProfileFragment(peripheralMacAddress, serviceId, onExpand) {
    /**
     * Token returned by publisher.subscribe in onResume and used to unsubscribe in onPause; it
     * stays null when the store has no interval characteristic.
     */
    private var subscriptionIdentifier: UUID? = null
    /**
     * Built in onViewCreated, because getString needs the fragment attached; a temperature type
     * missing from this map shows as "N/A".
     */
    private lateinit var tempTypeMap: HashMap<HealthThermometerProfile.TempType, String>
    private lateinit var minValueView: AppCompatTextView
    private lateinit var currentValueView: AppCompatTextView
    private lateinit var maxValueView: AppCompatTextView
    private lateinit var timestampView: AppCompatTextView
    private lateinit var seekBar: AppCompatSeekBar
    private lateinit var seekBarContainer: LinearLayoutCompat
    /**
     * These four views are toggled from both the click listener and handleError, so together they
     * show the state of one write.
     */
    internal lateinit var sendButton: AppCompatButton
    internal lateinit var progressBar: ProgressBar
    internal lateinit var errorMessage: AppCompatTextView
    internal lateinit var checkIcon: AppCompatImageView
    /**
     * Milliseconds that the check icon stays visible after a write, before the send button
     * returns.
     */
    protected val resultShowTime = 5000L
    private lateinit var detailsSectionView: EtnaSectionView
    private lateinit var measurementIntervalSection: EtnaSectionView
    private lateinit var detailsDataList: EtnaDataListPanelView
    private lateinit var measurementIntervalDataList: EtnaDataListPanelView

    /**
     * Evaluated on every access, so each use of profile throws when the service is null or its
     * profile has another type.
     */
    private val profile: HealthThermometerProfile
        get() = (service?.profile as? HealthThermometerProfile)
                ?: throw TypeCastException("null cannot be cast to non-null type com.st.dit.etnablemodule.profiles.healththermometer.HealthThermometerProfile")

    private fun initTempTypeMap() {
        tempTypeMap =
            hashMapOf(TempType.armpit to getString(R.string.armpit),
                      TempType.body to getString(R.string.body),
                      TempType.finger to getString(R.string.finger),
                      TempType.ear to getString(R.string.ear),
                      TempType.gastrointestinalTract to getString(R.string.gastro_intestinal_tract),
                      TempType.mouth to getString(R.string.mouth),
                      TempType.rectum to getString(R.string.rectum),
                      TempType.toe to getString(R.string.toe),
                      TempType.tympanum to getString(R.string.tympanum)
            )
    }


    /**
     * initTempTypeMap must run before any updateUI, and every view must be bound here before
     * onResume first renders.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTempTypeMap()
        minValueView = rootView.findViewById(R.id.health_thermometer_measurement_min_value)
        currentValueView = rootView.findViewById(R.id.health_thermometer_measurement_current_value)
        maxValueView = rootView.findViewById(R.id.health_thermometer_measurement_max_value)
        timestampView = rootView.findViewById(R.id.health_thermometer_measurement_timestamp_value)

        detailsSectionView = rootView.findViewById(R.id.health_thermometer_profile_measurement_details_section)
        measurementIntervalSection = rootView.findViewById(R.id.health_thermometer_profile_measurement_interval_section)
        detailsDataList = rootView.findViewById(R.id.health_thermometer_profile_details_panel)
        measurementIntervalDataList = rootView.findViewById(R.id.health_thermometer_profile_measurement_interval_panel)
        seekBarContainer = rootView.findViewById(R.id.health_thermometer_measurement_seek_bar_container)
        seekBar = rootView.findViewById(R.id.health_thermometer_measurement_profile_seek_bar)
        sendButton = rootView.findViewById(R.id.health_thermometer_measurement_profile_send_button)
        sendButton.setOnClickListener(SendButtonClickListener())
        progressBar = rootView.findViewById(R.id.health_thermometer_measurement_progress_bar)
        errorMessage = rootView.findViewById(R.id.health_thermometer_measurement_profile_error_message)
        checkIcon = rootView.findViewById(R.id.health_thermometer_measurement_check_icon)
        seekBar.setOnSeekBarChangeListener(SeekBarChangeListener())
    }

    override fun onStart() {
        super.onStart()
        enableCharacteristics()
    }

    /**
     * Looked up from the application store on each call; it returns null while the peripheral has
     * no such characteristic.
     */
    private fun getIntervalCharacteristic(): Characteristic? {
        return BLEApplication.instance.applicationStore
                .getCharacteristic(peripheralMacAddress, serviceId, Characteristic.CType.MeasurementInterval.id)
    }

    override fun onResume() {
        super.onResume()
        // Each interval characteristic update re-renders the interval section on the main thread
        // and moves the seek bar to the new value.
        subscriptionIdentifier = getIntervalCharacteristic()?.let {
            characteristic ->
            publisher.subscribe(PublishTopics.singleCharacteristicUpdated(peripheralMacAddress, serviceId, characteristic.shortId)) { _, _ ->
                mainThreadHandler.post {
                    updateMeasurementIntervalSection(true)
                }
            }
        }



        // Reads the interval's validRange descriptor (case-insensitive ID match); this does
        // nothing if the characteristic, the descriptor or the BLE manager is missing.
        getIntervalCharacteristic()
                ?.descriptors
                ?.firstOrNull { it.shortID.equals(Descriptor.DType.validRange.id, true) }
                ?.let {
                    getBleManager()?.readDescriptorValue(it)
                }

        // The seek bar is set from the stored interval here, before updateUI, which passes false
        // and leaves it in place.
        updateMeasurementIntervalSection(true)
        updateUI()
        // Cleared in onPause, so profile updates only redraw while the fragment is resumed.
        profile.updateCallback = {
            mainThreadHandler.post { updateUI() }
        }

    }

    override fun onPause() {
        super.onPause()
        profile.updateCallback = null
        subscriptionIdentifier?.let { publisher.unsubscribe(it) }
    }

    /**
     * Temperatures use one decimal in the default locale, for example 36.64 becomes "36.6"; a
     * missing value shows "--".
     */
    internal fun updateUI() {
        minValueView.text = profile.minValue?.let { "%.1f".format(it) } ?: "--"
        currentValueView.text = profile.measurementValue?.let { "%.1f".format(it) } ?: "--"
        maxValueView.text = profile.maxValue?.let { "%.1f".format(it) } ?: "--"
        timestampView.text = profile.timestamp?.time ?: "N/A"
        updateDetailsSection()
        updateMeasurementIntervalSection(false)
    }

    /**
     * The seek bar is offered only when both range bounds are known and the interval
     * characteristic is writable.
     */
    private fun getShowIntervalSeekBar() = profile.lowerValue != null && profile.upperValue != null && getIntervalCharacteristic()?.canWrite == true

    private fun updateDetailsSection() {
        // The rows are rewritten on every update with the mapped temperature type and the
        // intermediate temperature at one decimal.
        detailsDataList.addRows(linkedMapOf(getString(R.string.type) to (tempTypeMap[profile.tempType] ?: "N/A"), getString(R.string.intermediate) to (profile.intermediateTemperature?.let { "%.1f".format(it) } ?: "N/A")))
        detailsSectionView.visibility = View.VISIBLE
    }

    // Maps a seek bar percentage (0-100) onto the profile's [lowerValue, upperValue] interval range.
    private fun denormalizeMeasurementIntervalValue(percentage: Int): Int = (percentage / 100f * (profile.upperValue!! - profile.lowerValue!!) + profile.lowerValue!!).toInt()

    // Maps an interval value back onto a seek bar percentage (0-100).
    private fun normalizeMeasurementIntervalValue(value: Float): Float = ((value - profile.lowerValue!!) / (profile.upperValue!! - profile.lowerValue!!)) * 100

    /**
     * updateSeekBarValue is true only from onResume and the interval subscription. Profile updates
     * pass false so a value the user has dragged to isn't reset. In seek bar mode the interval row
     * then keeps the value previewed by the seek bar.
     */
    internal fun updateMeasurementIntervalSection(updateSeekBarValue: Boolean) {
        measurementIntervalSection.visibility = View.VISIBLE
        if (!getShowIntervalSeekBar()) {
            seekBarContainer.visibility = View.GONE
            // Without the seek bar the row shows the current interval on every update.
            measurementIntervalDataList.addRows(linkedMapOf(getString(R.string.interval) to (profile.measurementInterval?.let { "%d s".format(it) } ?: "N/A")))
        } else {
            // With max 100 the progress is a percentage, which the normalize and denormalize
            // helpers assume.
            seekBar.max = 100

            seekBarContainer.visibility = View.VISIBLE
            if (updateSeekBarValue) {
                measurementIntervalDataList.addRows(linkedMapOf(getString(R.string.interval) to (profile.measurementInterval?.let { "%d s".format(it) } ?: "N/A")))
                // Example: interval 35 with bounds 10 and 60 gives (25 / 50) * 100 = 50. The
                // change fires onProgressChanged, which rewrites the interval row from the seek
                // bar.
                seekBar.progress = profile.measurementInterval?.let {  normalizeMeasurementIntervalValue(it.toFloat()).toInt() } ?: 0
            }
        }
    }

    /**
     * The UI changes are posted to the main thread, so this can be called from the write's
     * rejection callback. It brings the send button back and shows the message.
     */
    internal fun handleError(resource: Int) {
        mainThreadHandler.post {
            progressBar.visibility = View.INVISIBLE
            sendButton.visibility = View.VISIBLE
            errorMessage.text = getString(resource)
            errorMessage.visibility = View.VISIBLE
        }
    }

    override fun getLayoutResource(): Int = R.layout.health_thermometer_measurement_profile_fragment_layout

    /**
     * Hides Send and shows progress, then writes the seek bar's interval; the promise callbacks
     * show the result.
     */
    internal inner class SendButtonClickListener : EtnaClickListener() {
        override fun etnaClick(v: View) {
            sendButton.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
            errorMessage.visibility = View.GONE

            if (getBleManager() != null && getIntervalCharacteristic() != null) {
                // The percentage maps to a whole interval, truncated toward zero; e.g. 50% of 10
                // to 60 gives 35. A value of 300 (0x012C) is sent as bytes 0x2C, 0x01, and bits
                // above 16 are dropped.
                val measurement = denormalizeMeasurementIntervalValue(seekBar.progress)
                // 16-bit interval value, low byte first
                val value = byteArrayOf((measurement and 0xFF).toByte(), ((measurement and 0xFF00) shr 8).toByte())

                // On success the check icon replaces the progress bar, and on failure handleError
                // shows the generic message.
                getBleManager()!!.writeValue(getIntervalCharacteristic()!!, value)
                        .onResolved {
                            mainThreadHandler.post {
                                progressBar.visibility = View.INVISIBLE
                                checkIcon.visibility = View.VISIBLE
                                errorMessage.visibility = View.GONE
                            }
                        }
                        .onRejected {
                            handleError(R.string.generic_error)
                        }
                        .finally {
                            // This runs after success or failure and restores the send button
                            // after resultShowTime. Any error message stays visible until the next
                            // click hides it.
                            mainThreadHandler.postDelayed({
                                sendButton.visibility = View.VISIBLE
                                checkIcon.visibility = View.GONE
                            }, resultShowTime)
                        }
            } else {
                // Without a BLE manager or an interval characteristic nothing is written, and the
                // unavailable message is shown.
                handleError(R.string.ble_operation_not_available)
            }
        }
    }

    /**
     * Each progress change, from the user or from setting seekBar.progress, rewrites the interval
     * row with the mapped value, so the row shows what Send will write.
     */
    private inner class SeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            val measurementInterval = denormalizeMeasurementIntervalValue(progress)
            measurementIntervalDataList.addRows(linkedMapOf(getString(R.string.interval) to "%d s".format(measurementInterval)))
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            //do nothing
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            //do nothing
        }
    }
}
