/*
 * Shows the heart rate profile of one service on one peripheral: sensor body location, skin
 * contact, RR intervals, charts of heart rate and energy expended, and a button that resets the
 * energy count. Views are bound in onCreateView and characteristics are enabled in onStart.
 * onResume registers the fragment as the profile listener and subscribes to publisher topics for
 * the measurement and body-location characteristics, and onPause undoes both. Measurement updates
 * redraw the skin contact and RR views from the profile flags, while profile listener callbacks
 * push values into the two charts.
 */
package com.st.dit.stbletoolbox.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.profiles.heartrate.HeartRateProfile
import com.st.dit.etnablemodule.profiles.heartrate.HeartRateProfileListener
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.utilis.BLEClickListener
import com.st.dit.stbletoolbox.views.ChartLayout
import com.st.dit.stbletoolbox.views.HeartRateBodyView
import java.util.UUID

class HeartRateProfileFragment(
    peripheralMacAddress: String,
    serviceId: String,
    onExpand: (Boolean) -> Unit
) : CommonProfileFragment(
    peripheralMacAddress,
    serviceId,
    onExpand
), HeartRateProfileListener {

    override fun getLayoutResource() = R.layout.heart_rate_profile_fragment_layout

    val logTag = HeartRateProfileFragment::class.simpleName

    /**
     * Ids returned by publisher.subscribe, kept so onPause can unsubscribe; each stays null when
     * its characteristic is not found in the store.
     */
    private var heartMeasurementCharacteristicSubscription: UUID? = null
    private var bodySensorLocationCharacteristicSubscription: UUID? = null

    private lateinit var contactSkinIcon: AppCompatImageView
    private lateinit var contactSkinValue: AppCompatTextView
    private lateinit var rrIntervalsIcon: AppCompatImageView
    private lateinit var rrIntervalsValue: AppCompatTextView
    private lateinit var bodyView: HeartRateBodyView
    private lateinit var positionView: AppCompatTextView
    private lateinit var heartRateChart: ChartLayout
    private lateinit var energyChart: ChartLayout
    private lateinit var resetButton: AppCompatButton
    private lateinit var energyProgress: ProgressBar
    private lateinit var energyError: AppCompatTextView

    /**
     * The safe cast gives null when there is no service or its profile is another type; the update
     * methods below use !! and so assume this is non-null whenever a measurement topic fires.
     */
    private fun getHeartRateProfile() =
        service?.profile as? HeartRateProfile

    /**
     * Looks up a characteristic by peripheral, service and characteristic type id in the
     * application store; callers treat the result as nullable.
     */
    private fun getHeartMeasurementCharacteristic() =
        BLEApplication.instance.applicationStore.getCharacteristic(
            peripheralMacAddress,
            serviceId,
            Characteristic.CType.HeartRateMeasurement.id
        )

    private fun getBodySensorLocationCharacteristic() =
        BLEApplication.instance.applicationStore.getCharacteristic(
            peripheralMacAddress,
            serviceId,
            Characteristic.CType.BodySensorLocation.id
        )

    private fun getControlPointCharacteristic() =
        BLEApplication.instance.applicationStore.getCharacteristic(
            peripheralMacAddress,
            serviceId,
            Characteristic.CType.HeartRateControlPoint.id
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mainView = super.onCreateView(inflater, container, savedInstanceState)
        bodyView = mainView.findViewById(R.id.heart_rate_body_view)
        positionView = mainView.findViewById(R.id.position_value)
        contactSkinIcon = mainView.findViewById(R.id.skin_contact_icon)
        contactSkinValue = mainView.findViewById(R.id.skin_contact_value)
        rrIntervalsValue = mainView.findViewById(R.id.rr_intervals_value)
        rrIntervalsIcon = mainView.findViewById(R.id.rr_intervals_icon)
        heartRateChart = mainView.findViewById(R.id.heart_rate_chart)
        energyChart = mainView.findViewById(R.id.energy_chart)
        resetButton = mainView.findViewById(R.id.energy_reset_button)
        energyProgress = mainView.findViewById(R.id.energy_reset_progress)
        energyError = mainView.findViewById(R.id.energy_reset_error)
        // The inner listener captures the fragment's context when it is constructed here, after
        // the layout is inflated.
        resetButton.setOnClickListener(ResetClickListener())
        return mainView
    }

    override fun onStart() {
        super.onStart()
        enableCharacteristics()
    }

    override fun onResume() {
        super.onResume()
        // Registering here and clearing in onPause means chart callbacks only arrive while the
        // fragment is resumed.
        getHeartRateProfile()?.listener = this
        // The subscription callback ignores both of its arguments; updateService runs before the
        // views are redrawn from the profile.
        heartMeasurementCharacteristicSubscription = getHeartMeasurementCharacteristic()?.let {
            publisher.subscribe(
                PublishTopics.singleCharacteristicUpdated(
                    peripheralMacAddress,
                    serviceId,
                    it.shortId
                )
            ) { _, _ ->
                updateService()
                onHeartRateMeasurementReceived()
            }
        }
        bodySensorLocationCharacteristicSubscription = getBodySensorLocationCharacteristic()?.let {
            publisher.subscribe(
                PublishTopics.singleCharacteristicUpdated(
                    peripheralMacAddress,
                    serviceId,
                    it.shortId
                )
            ) { _, _ ->
                updateService()
                onSensorBodyLocationChanged()
            }
        }
        // The reset button shows only when a control point exists and accepts either kind of
        // write; a missing characteristic gives false.
        resetButton.isVisible = getControlPointCharacteristic()?.let {
            it.canWrite || it.canWriteWithoutResponse
        } ?: false
    }

    override fun onPause() {
        super.onPause()
        getHeartRateProfile()?.listener = null
        // The ids are not cleared after unsubscribing; the next onResume overwrites them.
        heartMeasurementCharacteristicSubscription?.let {
            publisher.unsubscribe(it)
        }
        bodySensorLocationCharacteristicSubscription?.let {
            publisher.unsubscribe(it)
        }
    }

    private fun onSensorBodyLocationChanged() {
        // Falls back to notKnown when the profile or location is absent, so the body view and
        // label always receive a value.
        val bodySensorLocation = getHeartRateProfile()?.getBodySensorLocation()
            ?: HeartRateProfile.BodySensorLocation.notKnown
        bodyView.setBodySensorLocation(bodySensorLocation)
        positionView.text = context?.getString(bodySensorLocation.labelRes)
    }

    private fun onHeartRateMeasurementReceived() {
        updateSkinContactViews()
        updateRRIntervalsView()
    }

    private fun updateSkinContactViews() {
        when {
            // Branch order matters: an unsupported flag wins even if skinContactDetected is set,
            // and only a supported, detected contact gets the green check.
            !getHeartRateProfile()!!.getFlags().skinContactSupported -> {
                contactSkinIcon.setImageResource(R.drawable.ic_baseline_block_24)
                contactSkinValue.text = context!!.getString(R.string.not_supported)
                contactSkinIcon.setColorFilter(ContextCompat.getColor(context!!, R.color.etna_red))
            }
            getHeartRateProfile()!!.getFlags().skinContactDetected -> {
                contactSkinValue.text = context!!.getString(R.string.yes)
                contactSkinIcon.setImageResource(R.drawable.ic_baseline_check_24)
                contactSkinIcon.setColorFilter(ContextCompat.getColor(context!!, R.color.etna_green))
            }
            else -> {
                contactSkinValue.text = context!!.getString(R.string.no)
                contactSkinIcon.setImageResource(R.drawable.ic_baseline_close_24)
                contactSkinIcon.setColorFilter(ContextCompat.getColor(context!!, R.color.etna_red))
            }
        }
    }

    private fun updateRRIntervalsView() {
        val rrIntervalPresent = getHeartRateProfile()!!.getFlags().rrIntervalPresent
        when {
            // Only this branch shows the icon; the other two hide it with GONE, so it takes no
            // space beside the value text.
            !rrIntervalPresent -> {
                rrIntervalsIcon.visibility = View.VISIBLE
                rrIntervalsIcon.setColorFilter(ContextCompat.getColor(context!!, R.color.etna_red))
                rrIntervalsIcon.setImageResource(R.drawable.ic_baseline_block_24)
                rrIntervalsValue.text = context!!.getString(R.string.not_supported)
            }
            getHeartRateProfile()!!.getRrIntervals().isEmpty() -> {
                rrIntervalsValue.text = "--"
                rrIntervalsIcon.visibility = View.GONE
            }
            else -> {
                // RR intervals are in units of 1/1024 s
                val rrValues = getHeartRateProfile()!!.getRrIntervals().map {
                    // For example, raw values 512 and 1024 become 0.5 and 1.0, shown as "0.5,
                    // 1.0".
                    it / 1024f
                }
                rrIntervalsValue.text = rrValues.joinToString(", ")
                rrIntervalsIcon.visibility = View.GONE
            }
        }
    }

    /**
     * Profile listener callback; each reported value is appended to its chart as it arrives.
     */
    override fun onHeartRateValue(value: Int) {
        heartRateChart.addValue(value)
    }

    override fun onExpendedEnergyValue(value: Int) {
        energyChart.addValue(value)
    }

    /**
     * An inner class so it can reach the fragment's views, getBleManager, mainThreadHandler and
     * string resources.
     */
    private inner class ResetClickListener : BLEClickListener(context!!) {
        override fun bleClick(v: View) {
            // With no BLE manager or no control point, only the error label changes; the button
            // and progress are left as they are.
            if (getBleManager() == null || getControlPointCharacteristic() == null) {
                handleError(R.string.ble_operation_not_available)
                return
            }
            // isInvisible hides an earlier error while keeping its space, so the layout does not
            // jump while progress shows.
            resetButton.isVisible = false
            energyError.isInvisible = true
            energyProgress.isVisible = true
            // Control point command 1: reset energy expended
            getBleManager()!!.writeValue(
                getControlPointCharacteristic()!!,
                byteArrayOf(0x01)
            ).onResolved {
                Log.d(logTag, "Reset energy action performed successfully")
            }.onRejected {
                Log.e(logTag, "Reset energy action failed with error: ${it?.message}")
                handleError(R.string.generic_error)
            }.finally {
                mainThreadHandler.post {
                    resetButton.isVisible = true
                    energyProgress.isVisible = false
                }
            }
        }

        /**
         * Posts to the main thread because it is called both from the click and from the write's
         * rejection callback; the text comes from the outer fragment's getString.
         */
        fun handleError(@StringRes errorLabelRes: Int) {
            mainThreadHandler.post {
                energyError.isVisible = true
                energyError.text = this@HeartRateProfileFragment.getString(errorLabelRes)
            }
        }
    }
}
