/*
 * Displays one blood pressure reading and its status flags from the BloodPressureProfile held by
 * the fragment's service. Views are looked up once in onViewCreated, and updateUI then fills them
 * from the profile's current fields. onResume draws the screen once and registers a profile
 * callback that reruns updateUI through mainThreadHandler. onPause clears that callback, so
 * updates only reach the views between onResume and onPause. updateUI first fills the single-value
 * fields (unit, pressures, pulse, timestamp), then rebuilds three list sections from ordered
 * label-to-value maps.
 */
package com.st.dit.stbletoolbox.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.st.dit.etnablemodule.profiles.bloodpressure.BloodPressureProfile
import com.st.dit.etnamodule.views.EtnaDataListPanelView
import com.st.dit.etnamodule.views.EtnaSectionView
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.extensions.time
import kotlin.math.roundToInt

/**
 * Fragment to show the Blood Pressure Measurement Characteristic from BPS.
 */
class BloodPressureMeasurementProfileFragment(
    peripheralMacAddress: String,
    serviceId: String,
    onExpand: (Boolean) -> Unit
) : CommonProfileFragment(peripheralMacAddress, serviceId, onExpand) {
    /**
     * simpleName is non-null for this named class, so the non-null assertion cannot fail here.
     */
    private val logTag = BloodPressureMeasurementProfileFragment::class.simpleName!!

    private lateinit var unitView: AppCompatTextView
    private lateinit var diastolicValueView: AppCompatTextView
    private lateinit var systolicValueView: AppCompatTextView
    private lateinit var mapValueView: AppCompatTextView

    private lateinit var bpmValueView: AppCompatTextView
    private lateinit var timestampView: AppCompatTextView

    private lateinit var measurementStatusSection: EtnaSectionView
    private lateinit var supportedFeatureSection: EtnaSectionView
    private lateinit var otherDataSection: EtnaSectionView

    private lateinit var measurementStatusDataList: EtnaDataListPanelView
    private lateinit var supportedFeatureDataList: EtnaDataListPanelView
    private lateinit var otherDataDataList: EtnaDataListPanelView


    override fun getLayoutResource(): Int = R.layout.blood_pressure_measurement_profile_fragment_layout

    /**
     * Every profile read in this fragment goes through this method, so a missing service or a
     * profile of another type fails with TypeCastException rather than yielding null.
     */
    private fun getProfile(): BloodPressureProfile =
        (service?.profile as? BloodPressureProfile)
            ?: throw kotlin.TypeCastException("null cannot be cast to non-null type com.st.dit.etnablemodule.profiles.bloodpressure.BloodPressureProfile")


    override fun onStart() {
        super.onStart()
        // This runs on every onStart, not just the first, so it repeats each time the fragment
        // becomes visible again.
        enableCharacteristics()
    }

    /**
     * All lateinit views are assigned here. updateUI reads them, so it must not run before this
     * method; the Android lifecycle calls onViewCreated before onResume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        unitView = rootView.findViewById(R.id.blood_pressure_measurement_unit)
        diastolicValueView = rootView.findViewById(R.id.blood_pressure_measurement_diastolic_value)
        systolicValueView = rootView.findViewById(R.id.blood_pressure_measurement_systolic_value)
        mapValueView = rootView.findViewById(R.id.blood_pressure_measurement_map_value)
        bpmValueView = rootView.findViewById(R.id.blood_pressure_measurement_bpm_value)
        timestampView = rootView.findViewById(R.id.blood_pressure_measurement_timestamp_value)

        measurementStatusSection = rootView.findViewById(R.id.blood_pressure_measurement_profile_measurement_status_section)
        supportedFeatureSection = rootView.findViewById(R.id.blood_pressure_measurement_profile_supported_feature_section)
        otherDataSection = rootView.findViewById(R.id.blood_pressure_measurement_profile_other_data_section)

        measurementStatusDataList = rootView.findViewById(R.id.blood_pressure_measurement_profile_measurement_status_list_panel)
        supportedFeatureDataList = rootView.findViewById(R.id.blood_pressure_measurement_profile_supported_feature_list_panel)
        otherDataDataList = rootView.findViewById(R.id.blood_pressure_measurement_profile_other_data_list_panel)
    }


    override fun onResume() {
        super.onResume()
        // Drawing first shows values the profile already holds, without waiting for the next
        // update to arrive.
        updateUI()
        // The callback posts updateUI to mainThreadHandler instead of calling it directly, so view
        // changes run on that handler's thread whichever thread invokes the callback.
        getProfile().updateCallback = { mainThreadHandler.post { updateUI() } }
    }


    override fun onPause() {
        super.onPause()
        // Clearing the callback here is the counterpart of the assignment in onResume and stops
        // updateUI from touching views while the fragment is paused.
        getProfile().updateCallback = null
    }

    /**
     * Update the overall UI. Triggered every time an update is received.
     */
    private fun updateUI() {
        // Update Unit
        unitView.text = context!!.getString(
            R.string.pressure_in,
            getProfile().flags?.unit?.name ?: "--"
        )

        // Update Diastolic, Systolic and MAP Values.
        getProfile().bloodPressureMeasurement.apply {
            // Inside apply, this is the possibly-null measurement, so every field read uses this?.
            // For example, diastolic 80.0 gives "80.0", and a null measurement gives "--" for all
            // three values. String.format follows the default locale, so the separator may be a
            // comma, as in "80,0".
            diastolicValueView.text =
                this?.diastolic?.let { String.format("%.1f", it) } ?: "--"
            systolicValueView.text =
                this?.systolic?.let { String.format("%.1f", it) } ?: "--"
            mapValueView.text =
                this?.meanArterialPressure?.let { String.format("%.1f", it) } ?: "--"
        }

        // Update Heart Rate Value
        bpmValueView.text = getProfile().pulseRate?.let {
            // roundToInt rounds half up, so 72.6 gives "73". It throws IllegalArgumentException
            // for NaN, and the catch turns that into "--". Values beyond the Int range are clamped
            // rather than thrown.
            try {
                it.roundToInt().toString()
            } catch (e: Exception) {
                "--"
            }
        } ?: "--"

        // Update Timestamp
        timestampView.text = getProfile().timestamp?.time ?: "N/A"

        // Update the various UI sections
        updateMeasurementStatusSection()
        updateSupportedFeaturesSection()
        updateOtherDataSection()
    }

    /**
     * Update the "Measurement Status" UI section.
     */
    private fun updateMeasurementStatusSection() {
        if (getProfile() == null) {
            Log.w(logTag, "updateMeasurementStatusSection profile is null")
            return
        }
        // The section is set visible on each update, so it appears once the first update has run.
        measurementStatusSection.visibility = View.VISIBLE
        // Two rows are inverted from the status flags. "No body movement" shows !bodyMovement and
        // "Regular pulse" shows !irregularPulse, so true reads as the favourable case. A null
        // status gives the na string through formatBoolean rather than a negated value.
        context!!.apply {
            // linked map keeps the rows in insertion order when displayed
            val rows = linkedMapOf(
                Pair(
                    getString(R.string.intermediate),
                    formatFloat(getProfile().intermediateCuffPressure?.current)
                ),
                Pair(
                    getString(R.string.no_body_movement),
                    formatBoolean(getProfile().measurementStatus?.let { !it.bodyMovement })
                ),
                Pair(
                    getString(R.string.cuff_fit),
                    formatBoolean(getProfile().measurementStatus?.cuffFit)
                ),
                Pair(
                    getString(R.string.regular_pulse),
                    formatBoolean(getProfile().measurementStatus?.let { !it.irregularPulse })
                ),
                Pair(
                    getString(R.string.proper_measurement_position),
                    formatBoolean(getProfile().measurementStatus?.measurementPosition)
                ),
                Pair(
                    getString(R.string.pulse_rate_range),
                    getProfile().measurementStatus?.pulseRateRange?.name ?: getString(R.string.na)
                )
            )
            // This logs the raw enum or null on every update. The row above shows its name, or the
            // na string when it is missing.
            Log.d(logTag, "Pulse rate range: ${getProfile().measurementStatus?.pulseRateRange}")
            measurementStatusDataList.addRows(rows)
        }
    }

    /**
     * Update the "Supported Features" UI section.
     */
    private fun updateSupportedFeaturesSection() {
        if (getProfile() == null) {
            Log.w(logTag, "updateSupportedFeatures profile is null")
            return
        }
        supportedFeatureSection.visibility = View.VISIBLE
        context!!.apply {
            // Unlike the status section, pulseRateRange here is a boolean support flag shown
            // through formatBoolean, not an enum name. A null supportedFeature makes every row
            // show the na string.
            supportedFeatureDataList.addRows(
                linkedMapOf(
                    Pair(
                        getString(R.string.body_movement),
                        formatBoolean(getProfile().supportedFeature?.bodyMovement)
                    ),
                    Pair(
                        getString(R.string.cuff_fit),
                        formatBoolean(getProfile().supportedFeature?.cuffFit)
                    ),
                    Pair(
                        getString(R.string.irregular_pulse),
                        formatBoolean(getProfile().supportedFeature?.irregularPulse)
                    ),
                    Pair(
                        getString(R.string.pulse_rate_range),
                        formatBoolean(getProfile().supportedFeature?.pulseRateRange)
                    ),
                    Pair(
                        getString(R.string.proper_measurement_position),
                        formatBoolean(getProfile().supportedFeature?.measurementPosition)
                    ),
                    Pair(
                        getString(R.string.multiple_bond),
                        formatBoolean(getProfile().supportedFeature?.multipleBond)
                    )
                )
            )
        }
    }

    /**
     * Update the "Other Data" UI section.
     */
    private fun updateOtherDataSection() {
        if (getProfile() == null) {
            Log.w(logTag, "updateOtherDataSection")
            return
        }
        otherDataSection.visibility = View.VISIBLE

        context!!.apply {
            // This section has a single row. A missing userID shows "--", not the na string used
            // by the other sections.
            otherDataDataList.addRows(
                linkedMapOf(
                    Pair(
                        getString(R.string.other_data),
                        getProfile().userID ?: "--"
                    )

                )
            )
        }
    }

    /**
     * Helper function to display the float format.
     */
    private fun formatFloat(data: Float?): String = data?.let { String.format("%.1f", it) }
        ?: context!!.getString(R.string.na)

    /**
     * Helper function to display the boolean format.
     */
    private fun formatBoolean(data: Boolean?): Any = data ?: context!!.getString(R.string.na)


}
