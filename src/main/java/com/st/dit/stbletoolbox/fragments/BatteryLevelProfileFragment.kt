/*
 * Shows a battery level profile as a circular progress bar with percentage text. On start it
 * enables notification on every characteristic of the service that can notify or indicate; between
 * resume and pause it registers a profile callback that posts each value to the main thread for
 * updateUI, which sets the text, animates the bar and colors it by level range.
 */
package com.st.dit.stbletoolbox.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.st.dit.etnablemodule.profiles.EtnaBatteryLevelProfile
import com.st.dit.stbletoolbox.R

class BatteryLevelProfileFragment(
    peripheralMacAddress: String,
    serviceId: String,
    onExpand: ((Boolean) -> Unit)
) : CommonProfileFragment(peripheralMacAddress, serviceId, onExpand) {

    override fun getLayoutResource(): Int {
        return R.layout.battery_level_profile_fragment_layout
    }

    /**
     * Null when there is no service or its profile is not a battery level profile.
     */
    private val profile: EtnaBatteryLevelProfile?
        get() {
            return this.service?.let { etnaServ ->
                etnaServ.profile as? EtnaBatteryLevelProfile
            }
        }


    private lateinit var circularProgressBar: CircularProgressBar
    private lateinit var batteryLevelPercentageView: AppCompatTextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are looked up once here; updateUI relies on these lateinit fields being set before
        // any callback delivers a value.
        circularProgressBar = rootView.findViewById(R.id.battery_level_progress_bar)
        batteryLevelPercentageView = rootView.findViewById(R.id.battery_level_percentage)
    }

    override fun onStart() {
        super.onStart()
        this.service?.characteristics
            ?.filter { char -> char.canNotify || char.canIndicate }
            ?.forEach { char ->
                getBleManager()?.setCharacteristicNotificationState(char, true)
            }

    }

    override fun onResume() {
        super.onResume()

        // Posting through mainThreadHandler keeps view updates on the main thread; onPause clears
        // this callback so a paused fragment stops receiving values.
        this.profile?.updateCallback = { value ->
            mainThreadHandler.post {
                updateUI(value)
            }
        }
    }

    /**
     * Uses the battery level value to update progressBar and percentage text view
     */
    internal fun updateUI(value: Int) {
        batteryLevelPercentageView.text = String.format("%d%%", value)
        circularProgressBar.setProgressWithAnimation(value.toFloat(), 500)
        circularProgressBar.progressBarColor = getProgressBarColor(value.toFloat())
        circularProgressBar.backgroundProgressBarColor =
            ColorUtils.setAlphaComponent(getProgressBarColor(value.toFloat()), 128)
    }

    /**
     * Return the progress bar color based on the battery level value
     */
    private fun getProgressBarColor(value: Float): Int {

        // Values come from an Int, so they land on whole numbers: 30 to 100 is green, 10 to 29
        // yellow, 0 to 9 red, and anything outside 0..100, e.g. 150 or -1, is gray.
        return when (value) {
            in 30.0..100.0 -> {
                ContextCompat.getColor(context!!, R.color.etna_green)
            }
            in 10.0..29.9 -> {
                ContextCompat.getColor(context!!, R.color.etna_yellow)
            }
            in 0.0..9.9 -> {
                ContextCompat.getColor(context!!, R.color.etna_red)
            }
            else -> {
                Color.GRAY
            }
        }
    }

    override fun onPause() {
        super.onPause()
        this.profile?.updateCallback = null
    }
}
