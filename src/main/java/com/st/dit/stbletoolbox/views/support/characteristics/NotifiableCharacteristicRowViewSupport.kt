/*
 * Characteristic row with a switch that turns notification or indication on and off. updateView
 * labels the switch for indication or notification, sets its state from the characteristic only on
 * the first call, and installs a listener for the latest characteristic. A toggle hides the switch
 * behind a progress bar while BLEManager applies the change. The callbacks then set the switch
 * from the outcome, show it again and schedule the result message to hide.
 */
package com.st.dit.stbletoolbox.views.support.characteristics

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat

import com.st.dit.etnablemodule.BLEManager
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.stbletoolbox.R

class NotifiableCharacteristicRowViewSupport(
        context: Context,
        layoutInflater: LayoutInflater,
        parentView: ViewGroup,
        mainThreadHandler: Handler,
        bleManager: BLEManager?
) : CharacteristicRowViewSupport(
        context, layoutInflater, parentView, mainThreadHandler, bleManager) {

    /**
     * This is set after the first updateView, so later refreshes do not overwrite a switch state
     * set by the user or by the last operation.
     */
    private var hasBeenInitialized = false

    private val switchButton: SwitchCompat = rootView.findViewById<SwitchCompat>(R.id.characteristic_switch_button)
    private val progressBar: ProgressBar =
            rootView.findViewById<ProgressBar>(R.id.characteristic_switch_button_progress_bar)
    private val notifyOperationResultView: AppCompatTextView =
            rootView.findViewById<AppCompatTextView>(R.id.notifiable_characteristic_action_result)

    private val resultDismisser = ResultDismisser(notifyOperationResultView)

    init {
        switchButton.showText = false
    }

    override fun updateView(characteristic: Characteristic) {
        super.updateView(characteristic)

        /**
         * Make the switch button say either notify or indicate based on the characteristic.
         */
        switchButton.text = context.getString(
                if (characteristic.canIndicate) {
                    R.string.indicate
                } else {
                    R.string.notify
                }
        )

        if (!hasBeenInitialized) {
            switchButton.isChecked = characteristic.isNotifying
        }
        hasBeenInitialized = true

        // The listener is replaced on every update, so a toggle acts on the newest Characteristic
        // object.
        switchButton.setOnCheckedChangeListener(SwitchOnCheckedChangeListener(characteristic))
    }

    private inner class SwitchOnCheckedChangeListener(private val characteristic: Characteristic) :
            CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // With no manager, the code shows the error and starts no operation.
            if (bleManager == null) {
                errorHandler(notifyOperationResultView, R.string.ble_operation_not_available)
                return
            }

            // This cancels a hide scheduled by an earlier operation so that it cannot hide the new
            // result early.
            mainThreadHandler.removeCallbacks(resultDismisser)

            // The listener is detached so that the isChecked changes made in the callbacks below
            // do not start another operation. The finally block reattaches it.
            switchButton.setOnCheckedChangeListener(null)
            switchButton.visibility = View.GONE
            progressBar.visibility = View.VISIBLE

            bleManager.setCharacteristicNotificationState(characteristic, isChecked)
                    .onResolved {
                        mainThreadHandler.post {
                            // A null result counts as not notifying, so resolving with null turns
                            // the switch off.
                            switchButton.isChecked = it?.isNotifying ?: false
                        }
                    }
                    .onRejected {
                        // A rejection puts back the position from before the tap. For example, a
                        // tap that turned the switch on is reverted to off.
                        mainThreadHandler.post { switchButton.isChecked = !isChecked }
                        errorHandler(notifyOperationResultView, R.string.ble_operation_not_available)
                    }
                    .finally {
                        mainThreadHandler.post {
                            switchButton.visibility = View.VISIBLE
                            progressBar.visibility = View.GONE
                            switchButton.setOnCheckedChangeListener(this)
                        }
                        // This is scheduled outside the posted block. Together with the
                        // removeCallbacks above, it keeps each result message up for
                        // resultShowTime milliseconds.
                        mainThreadHandler.postDelayed(resultDismisser, resultShowTime)
                    }
        }
    }

    override fun findLastUpdateView(): AppCompatTextView =
            rootView.findViewById<AppCompatTextView>(R.id.notifiable_characteristic_last_update)

    override val layoutResource: Int
        get() = R.layout.standard_profile_notifiable_characteristic_row
}
