/*
 * Shows the latest glucose reading held by the connected service's GlucoseProfile: concentration,
 * carbohydrate, HbA1c and measurement time, plus four panels of labelled rows. View references are
 * bound in onViewCreated, characteristics are enabled in onStart, and onResume renders once and
 * then registers a profile callback that re-renders through mainThreadHandler until onPause clears
 * it. Each render reads the profile again through getProfile. Enum values become localized text
 * via the lookup maps, and absent values become n/a.
 */
package com.st.dit.stbletoolbox.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.st.dit.etnablemodule.profiles.glucose.CarbohydrateId
import com.st.dit.etnablemodule.profiles.glucose.GlucoseProfile
import com.st.dit.etnablemodule.profiles.glucose.GlucoseType
import com.st.dit.etnablemodule.profiles.glucose.Health
import com.st.dit.etnablemodule.profiles.glucose.Meal
import com.st.dit.etnablemodule.profiles.glucose.MedicationId
import com.st.dit.etnablemodule.profiles.glucose.SampleLocation
import com.st.dit.etnablemodule.profiles.glucose.Tester
import com.st.dit.etnamodule.extensions.format
import com.st.dit.etnamodule.views.EtnaDataListPanelView
import com.st.dit.etnamodule.views.EtnaSectionView
import com.st.dit.stbletoolbox.R

/**
 * The constructor arguments go straight to CommonProfileFragment, which supplies service,
 * rootView, mainThreadHandler and enableCharacteristics used below.
 */
class GlucoseProfileFragment(peripheralMacAddress: String, serviceId: String, onExpand: (Boolean) -> Unit) : CommonProfileFragment(peripheralMacAddress, serviceId, onExpand) {

    /**
     * Re-reads service on every call, so each update sees the profile currently attached. A null
     * service, a null profile or a profile of another type all raise TypeCastException rather than
     * returning null.
     */
    private fun getProfile(): GlucoseProfile = service?.profile as? GlucoseProfile
            ?: throw TypeCastException("null cannot be cast to non-null type com.st.dit.etnablemodule.profiles.glucose.GlucoseProfile")

    /**
     * Each lookup map turns an enum value into a string resource id. A value with no entry,
     * including null, gives a null lookup, and callers fall back to R.string.n_a. An explicit
     * notAvailable entry maps to R.string.not_available, which is a separate resource.
     */
    private val locationStringMap = hashMapOf(
            SampleLocation.alternateSite to R.string.alternate_site,
            SampleLocation.controlSolution to R.string.control_solution,
            SampleLocation.earLobe to R.string.ear_lobe,
            SampleLocation.finger to R.string.finger,
            SampleLocation.notAvailable to R.string.not_available
    )

    private val glucoseTypeStringMap = hashMapOf(
            GlucoseType.controlSolution to R.string.control_solution,
            GlucoseType.capillaryWhole to R.string.capillary_whole,
            GlucoseType.arterialPlasma to R.string.arterial_plasma,
            GlucoseType.arterialWhole to R.string.arterial_whole,
            GlucoseType.capillaryPlasma to R.string.capillary_plasma,
            GlucoseType.interstitialFluid to R.string.interstitial_fluid,
            GlucoseType.undetereminedWhole to R.string.undetermined_whole,
            GlucoseType.undeterminedPlasma to R.string.undetermined_plasma,
            GlucoseType.venousPlasma to R.string.venous_plasma,
            GlucoseType.venousWhole to R.string.venous_whole
    )

    private val carbohydrateIdStringMap = hashMapOf(
            CarbohydrateId.brunch to R.string.brunch,
            CarbohydrateId.lunch to R.string.lunch,
            CarbohydrateId.breakfast to R.string.breakfast,
            CarbohydrateId.dinner to R.string.dinner,
            CarbohydrateId.drink to R.string.drink,
            CarbohydrateId.snack to R.string.snack,
            CarbohydrateId.supper to R.string.supper
    )

    private val mealStringMap = hashMapOf(
            Meal.casual to R.string.casual,
            Meal.fasting to R.string.fasting,
            Meal.bedTime to R.string.bed_time,
            Meal.postPrandial to R.string.post_prandial,
            Meal.prePrandial to R.string.pre_prandial
    )

    private val testerStringMap = hashMapOf(
            Tester.healthCareProfessional to R.string.health_care_professional,
            Tester.labTest to R.string.lab_test,
            Tester.notAvailable to R.string.not_available,
            Tester.testerSelf to R.string.tester_self
    )

    private val healthStringMap = hashMapOf(
            Health.underStress to R.string.under_stress,
            Health.duringMenses to R.string.during_menses,
            Health.majorHealthIssues to R.string.major_health_issues,
            Health.minorHealthIssues to R.string.minor_health_issues,
            Health.noHealthIssues to R.string.no_health_issues,
            Health.notAvailable to R.string.not_available
    )

    private val medicationIdStringMap = hashMapOf(
            MedicationId.rapidActingInsulin to R.string.rapid_acting_insulin,
            MedicationId.intermediateActingInsulin to R.string.intermediate_acting_insulin,
            MedicationId.longActingInsulin to R.string.long_acting_insulin,
            MedicationId.premixedInsulin to R.string.premixed_insulin,
            MedicationId.shortActingInsulin to R.string.short_acting_insulin
    )

    /**
     * Returns null unless both flags and concentration are present.
     */
    private fun getComputedConcentration(): Float? {
        return if (getProfile().flags != null && getProfile().concentration != null) {
            // The mol unit is passed through unchanged. Any other unit is multiplied by 100000 to
            // match the mg/dL label from getConcentrationUnit. For example, 0.00095 becomes 95.0
            // and is shown as "95.00".
            if (getProfile().flags!!.unit == com.st.dit.etnablemodule.profiles.glucose.Unit.mol) getProfile().concentration
            else getProfile().concentration!! * 100000
        } else null
    }

    /**
     * Mirrors getComputedConcentration: mol shows the unit's own symbol, and every other unit
     * shows the mg_dl string that the scaled value is meant for.
     */
    private fun getConcentrationUnit(): String? {
        return if (getProfile().flags?.unit == null) null
        else if (getProfile().flags!!.unit == com.st.dit.etnablemodule.profiles.glucose.Unit.mol) getProfile().flags!!.unit.symbol
        else getString(R.string.mg_dl)
    }

    /**
     * Returns a resource id, not text, and callers pass it to getString. The high flag is tested
     * first, so when both high and low are set the row reads too_high.
     */
    private fun getMeasurementResultInRange(): Int {
        return getProfile().sensorStatus.let {
            if (it == null) R.string.n_a
            else if (it.sensorResultHigher) R.string.too_high
            else if (it.sensorResultLower) R.string.too_low
            else R.string.in_range
        }
    }

    /**
     * Same precedence as getMeasurementResultInRange, using the temperature flags: too high wins
     * over too low, and a missing sensorStatus gives n/a.
     */
    private fun getTemperatureInRange(): Int {
        return getProfile().sensorStatus.let {
            if (it == null) R.string.n_a
            else if (it.sensorTemperatureTooHigh) R.string.too_high
            else if (it.sensorTemperatureTooLow) R.string.too_low
            else R.string.in_range
        }
    }

    /**
     * These lateinit views are assigned only in onViewCreated. updateUI reads them all, so it must
     * not run before that callback or it throws UninitializedPropertyAccessException.
     */
    private lateinit var carbohydrateValueView: AppCompatTextView
    private lateinit var concentrationValueView: AppCompatTextView
    private lateinit var concentrationUnitView: AppCompatTextView
    private lateinit var hba1cValueView: AppCompatTextView
    private lateinit var lastMeasurementTimeView: AppCompatTextView
    private lateinit var measurementContextSection: EtnaSectionView

    private lateinit var sensorStatusSection: EtnaSectionView
    private lateinit var contextSection: EtnaSectionView
    private lateinit var supportedFeatureSection: EtnaSectionView

    private lateinit var measurementContextDataList: EtnaDataListPanelView
    private lateinit var sensorStatusDataList: EtnaDataListPanelView
    private lateinit var contextDataList: EtnaDataListPanelView
    private lateinit var supportedFeatureDataList: EtnaDataListPanelView

    /**
     * super runs first because rootView, which every lookup below uses, comes from the base class.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        carbohydrateValueView = rootView.findViewById(R.id.glucose_carbohydrate_value)
        concentrationValueView = rootView.findViewById(R.id.glucose_concentration_value)
        concentrationUnitView = rootView.findViewById(R.id.glucose_concentration_unit)
        hba1cValueView = rootView.findViewById(R.id.glucose_hba1c_value)
        lastMeasurementTimeView = rootView.findViewById(R.id.glucose_last_measurement_time_value)

        measurementContextSection = rootView.findViewById(R.id.glucose_measurement_context_section)
        measurementContextDataList = rootView.findViewById(R.id.glucose_measurement_context_panel)

        sensorStatusSection = rootView.findViewById(R.id.glucose_sensor_status_section)
        sensorStatusDataList = rootView.findViewById(R.id.glucose_sensor_status_panel)

        contextSection = rootView.findViewById(R.id.glucose_context_section)
        contextDataList = rootView.findViewById(R.id.glucose_context_panel)

        supportedFeatureSection = rootView.findViewById(R.id.glucose_supported_feature_section)
        supportedFeatureDataList = rootView.findViewById(R.id.glucose_supported_feature_panel)
    }

    override fun onStart() {
        super.onStart()
        // Runs before onResume registers the update callback.
        enableCharacteristics()
    }

    override fun onResume() {
        super.onResume()
        updateUI()
        // updateUI runs once immediately so the screen reflects data already cached in the
        // profile. The callback then posts each later update to mainThreadHandler, so views are
        // touched on that handler's thread whatever thread invokes the callback.
        getProfile().updateCallback = { mainThreadHandler.post { updateUI() } }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the callback pairs with its registration in onResume, so no new updates are
        // scheduled while the fragment is paused.
        getProfile().updateCallback = null
    }

    /**
     * Rebuilds every value and all four panels from the current profile state. It is called both
     * directly from onResume and through the posted callback.
     */
    private fun updateUI() {

        getProfile().measurementContext.let {
            // it is the possibly null measurementContext, so each field is read with ?. and shows
            // "--" when missing. The concentration line does not use it and depends only on flags
            // and concentration.
            carbohydrateValueView.text = if (it?.carbohydrate != null) "%.2f".format(it.carbohydrate) else "--"
            concentrationValueView.text = if (getComputedConcentration() != null) "%.2f".format(getComputedConcentration()) else "--"
            hba1cValueView.text = if (it?.hbA1c != null) "%.2f".format(it.hbA1c) else "--"
        }

        // A null timestamp shows the literal "N/A", not the R.string.n_a resource used by the
        // panels.
        lastMeasurementTimeView.text = getProfile().timestamp?.format("HH:mm") ?: "N/A"
        concentrationUnitView.text = getConcentrationUnit() ?: "--"

        updateMeasurementContextSection()
        updateSensorStatusSection()
        updateContextSection()
        updateSupportedFeatureSection()
    }

    private fun updateMeasurementContextSection() {
        // This panel is always shown. When location, type or sequenceNumber is missing, its row
        // shows n/a instead of being hidden.
        measurementContextSection.visibility = View.VISIBLE
        // linkedMapOf keeps insertion order, so rows are handed to the panel in the order written
        // here.
        measurementContextDataList.addRows(linkedMapOf(

                getString(R.string.location) to getProfile().location.let {
                    locationStringMap[it]?.let { str -> getString(str) } ?: getString(R.string.n_a)
                },
                getString(R.string.type) to getProfile().type.let {
                    glucoseTypeStringMap[it]?.let { str -> getString(str) } ?: getString(R.string.n_a)
                },
                getString(R.string.sequence_number) to
                        (getProfile().sequenceNumber?.let { it -> "%d".format(it) } ?: getString(R.string.n_a))
        ))
    }

    /**
     * The map holds Any because each row is either a Boolean or the n/a string. Fault flags are
     * negated, so true means the check passed, e.g. deviceBatteryLow=false shows true.
     */
    private fun updateSensorStatusSection() {
        // Shown even when sensorStatus is null, in which case every flag row reads n/a.
        sensorStatusSection.visibility = View.VISIBLE
        // sensorStatus is fetched again through getProfile for each row. The measurement result
        // and temperature rows always hold text from the range helpers rather than a Boolean.
        sensorStatusDataList.addRows(linkedMapOf<String, Any>(
                getString(R.string.device_battery_level) to (getProfile().sensorStatus?.let { !it.deviceBatteryLow } ?: getString(R.string.n_a)),
                getString(R.string.general_device_status) to (getProfile().sensorStatus?.let { !it.generalDeviceFault } ?: getString(R.string.n_a)),
                getString(R.string.sample_size_sufficient) to (getProfile().sensorStatus?.let { !it.sampleSizeInsufficient } ?: getString(R.string.n_a)),
                getString(R.string.sensor_working) to (getProfile().sensorStatus?.let { !it.sensorMalfunction } ?: getString(R.string.n_a)),
                getString(R.string.sensor_read_completed) to (getProfile().sensorStatus?.let { !it.sensorReadInterrupted } ?: getString(R.string.n_a)),
                getString(R.string.measurement_result) to getString(getMeasurementResultInRange()),
                getString(R.string.temperature) to getString(getTemperatureInRange()),
                getString(R.string.sensor_strip_insertion_status) to (getProfile().sensorStatus?.let { !it.stripInsertionError } ?: getString(R.string.n_a)),
                getString(R.string.sensor_type_correct) to (getProfile().sensorStatus?.let { !it.stripTypeIncorrect } ?: getString(R.string.n_a)),
                getString(R.string.time_status) to (getProfile().sensorStatus?.let { !it.timeFault } ?: getString(R.string.n_a))
        ))
    }

    private fun updateContextSection() {
        // Visibility follows measurementContext, but the rows below are still built when it is
        // null, and they all read n/a.
        contextSection.visibility = if (getProfile().measurementContext != null) View.VISIBLE
        else View.GONE
        // Enum rows use .let without ?. so a null context passes null into the map lookup, which
        // finds no entry and yields n/a. Numeric rows format inline: exerciseDuration 30 gives "30
        // s", exerciseIntensity 40 gives "40 %". Medication 1.5 with a unit symbol mg gives "1.50
        // mg", the symbol being appended to the format pattern before formatting.
        contextDataList.addRows(linkedMapOf(
                getString(R.string.carbohydrate_id) to getProfile().measurementContext?.carbohydrateId.let {
                    carbohydrateIdStringMap[it]?.let { str -> getString(str) } ?: getString(R.string.n_a)
                },
                getString(R.string.meal) to getProfile().measurementContext?.meal.let {
                    mealStringMap[it]?.let { str -> getString(str) } ?: getString(R.string.n_a)
                },
                getString(R.string.tester) to getProfile().measurementContext?.tester.let {
                    testerStringMap[it]?.let { str -> getString(str) } ?: getString(R.string.n_a)
                },
                getString(R.string.health) to getProfile().measurementContext?.health.let {
                    healthStringMap[it]?.let { str -> getString(str) } ?: getString(R.string.n_a)
                },
                getString(R.string.exercise_duration) to
                        (getProfile().measurementContext?.exerciseDuration?.let { it -> "%d s".format(it) }
                        ?: getString(R.string.n_a)),
                getString(R.string.exercise_intensity) to
                        (getProfile().measurementContext?.exerciseIntensity?.let { it -> "%d %%".format(it) }
                        ?: getString(R.string.n_a)),
                getString(R.string.medication_id) to getProfile().measurementContext?.medicationId.let {
                    medicationIdStringMap[it]?.let { str -> getString(str) } ?: getString(R.string.n_a)
                },
                getString(R.string.medication) to
                        (getProfile().measurementContext?.medication?.let { medication -> ("%.2f " + getProfile().contextFlags?.medicationValueUnit?.symbol).format(medication) }
                        ?: getString(R.string.n_a))
        ))
    }

    private fun updateSupportedFeatureSection() {

        // Only ever sets VISIBLE. There is no GONE branch, so with a null supportedFeature the
        // section keeps whatever visibility the layout or an earlier update left.
        if (getProfile().supportedFeature != null)
            supportedFeatureSection.visibility = View.VISIBLE

        // Unlike the sensor status rows, these flags are shown as read, not negated, so true here
        // means the feature is supported. A null supportedFeature turns every row into n/a.
        supportedFeatureDataList.addRows(linkedMapOf(
                getString(R.string.general_device_status) to
                        (getProfile().supportedFeature.let { it?.generalDeviceFault } ?: getString(R.string.n_a)),
                getString(R.string.battery_level) to
                        (getProfile().supportedFeature.let { it?.lowBattery } ?: getString(R.string.n_a)),
                getString(R.string.multiple_bond) to
                        (getProfile().supportedFeature.let { it?.multipleBond } ?: getString(R.string.n_a)),
                getString(R.string.sensor_working) to
                        (getProfile().supportedFeature.let { it?.sensorMalfunction } ?: getString(R.string.n_a)),
                getString(R.string.sensor_read_completed) to
                        (getProfile().supportedFeature.let { it?.sensorReadInterrupt } ?: getString(R.string.n_a)),
                getString(R.string.measurement_result) to
                        (getProfile().supportedFeature.let { it?.sensorResultHighLow } ?: getString(R.string.n_a)),
                getString(R.string.sample_size_sufficient) to
                        (getProfile().supportedFeature.let { it?.sensorSampleSize } ?: getString(R.string.n_a)),
                getString(R.string.sensor_strip_insertion_status) to
                        (getProfile().supportedFeature.let { it?.sensorStripInsertionError } ?: getString(R.string.n_a)),
                getString(R.string.sensor_type_correct) to
                        (getProfile().supportedFeature.let { it?.sensorStripTypeError } ?: getString(R.string.n_a)),
                getString(R.string.temperature_result) to
                        (getProfile().supportedFeature.let { it?.sensorTemperatureHighLow } ?: getString(R.string.n_a)),
                getString(R.string.time_status) to
                        (getProfile().supportedFeature.let { it?.timeFault } ?: getString(R.string.n_a))
        ))
    }

    /**
     * onViewCreated looks up every view id it binds in this layout.
     */
    override fun getLayoutResource(): Int = R.layout.glucose_profile_fragment_layout

}
