/*
 * Shows an alert-level picker for one peripheral service and writes the chosen level to its
 * AlertLevel characteristic. Choosing a level in the toggle group enables the send button. A click
 * looks the characteristic up in the application store and checks that it is writable, then
 * writeValue sends one byte through the BLE manager. Promise callbacks post back to
 * mainThreadHandler before updateUI applies a UIState and the message text is refreshed.
 * lastSentLevel is the shared state: here it changes only after a resolved write, though
 * subclasses may also assign it.
 */
package com.st.dit.stbletoolbox.fragments

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.profiles.immediatealert.AlertProfile
import com.st.dit.etnamodule.common.EtnaPromise
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.utilis.BLEClickListener

import nl.bryanderidder.themedtogglebuttongroup.ThemedToggleButtonGroup

open class ImmediateAlertFragment(peripheralMacAddress: String,serviceId: String,onExpand:(Boolean)->Unit) : CommonProfileFragment(peripheralMacAddress,serviceId,onExpand) {
    /**
     * Snapshot of all four widget states, applied together by updateUI so that no view keeps a
     * state from an earlier phase.
     */
    private class UIState(val showSendButton:Boolean, val showProgressBar:Boolean,
                  val showErrorMessage:Boolean, val toggleEnabled:Boolean)

    private lateinit var sendButton: AppCompatButton
    private lateinit var alertToggleButton: ThemedToggleButtonGroup

    @VisibleForTesting
    protected lateinit var alertMessage: AppCompatTextView

    private lateinit var progressBar: ProgressBar

    @VisibleForTesting
    private lateinit var alertError: AppCompatTextView

    protected var lastSentLevel: AlertProfile.Level? = null

    @get:VisibleForTesting
    protected val lastSentLevelStr: String?
        get() {
            // The return inside let leaves the getter itself, so the final return null is reached
            // only when lastSentLevel is null.
            lastSentLevel?.let{
                return when(it){
                    AlertProfile.Level.NoAlert -> context!!.getString(R.string.no_alert)
                    AlertProfile.Level.MildAlert -> context!!.getString(R.string.mild_alert)
                    AlertProfile.Level.HighAlter -> context!!.getString(R.string.high_alert)
                }
            }
            return null
        }

    @VisibleForTesting
    open fun updateAlertMessage() {
        alertMessage.text = context!!.getString(
                R.string.alert_message_last_sent_value,
                lastSentLevelStr ?: "-")
    }
    @VisibleForTesting
    private fun getLevelToBeSent(): AlertProfile.Level? {
        // With nothing selected the id falls back to 0, which reaches the else branch and yields
        // null.
        return when (alertToggleButton.selectedButtons.firstOrNull()?.id ?: 0) {
            R.id.no_alter -> AlertProfile.Level.NoAlert
            R.id.mild_alert -> AlertProfile.Level.MildAlert
            R.id.high_alert -> AlertProfile.Level.HighAlter
            else -> null
        }
    }

    @VisibleForTesting
    protected fun getAlertLevelCharacteristic(): Characteristic? {
        return BLEApplication.instance.applicationStore.getCharacteristic(
                peripheralMacAddress, serviceId, Characteristic.CType.AlertLevel.id)
    }

    @VisibleForTesting
    protected fun writeValue(characteristic: Characteristic): EtnaPromise<Characteristic> {
        // The non-null assertion relies on the send button staying disabled until the toggle group
        // reports a selection.
        val levelToBeSent = getLevelToBeSent()!!
        // The payload is a single byte: the level's ordinal position in AlertProfile.Level.
        return getBleManager()!!.writeValue(characteristic, byteArrayOf(levelToBeSent.ordinal.toByte()))
            .onResolved {
                // lastSentLevel is set only after the write resolves, so a rejected write leaves
                // the previous value on screen.
                mainThreadHandler.post {
                    lastSentLevel = levelToBeSent
                    updateUI(UIState(
                        showSendButton =  true, showProgressBar =  false,
                        showErrorMessage =  false, toggleEnabled =  true))
                    updateAlertMessage()
                }
            }
    }
    @VisibleForTesting
    private inner class SendClickListener : BLEClickListener(context!!) {
        /**
         * Posts to the main thread because it is also called from the promise rejection callback.
         */
        private fun handleError(@StringRes errorMsg: Int) {
            mainThreadHandler.post {
                alertError.text = context!!.getString(errorMsg)
                updateUI(UIState(
                    showSendButton =  true, showProgressBar =  false,
                    showErrorMessage =  true, toggleEnabled =  true))
            }
        }

        override fun bleClick(v: View) {
            // A characteristic that supports neither write mode is treated the same as a missing
            // one.
            val alertChar = getAlertLevelCharacteristic()?.takeIf {
                it.canWrite || it.canWriteWithoutResponse
            }
            if (getBleManager() == null || alertChar==null) {
                handleError(R.string.ble_operation_not_available)
                return
            }

            // Send and toggle stay locked while the write is pending, so the selected level cannot
            // change mid-write.
            updateUI(UIState(
                showSendButton =  false, showProgressBar =  true,
                showErrorMessage =  false, toggleEnabled =  false))
            writeValue(alertChar).onRejected {
                handleError(R.string.generic_error)
            }
        }
    }

    private fun updateUI(state: UIState){
        // INVISIBLE keeps the space of the button and the error text in the layout, while the
        // progress bar is removed with GONE.
        sendButton.visibility = if (state.showSendButton) View.VISIBLE else View.INVISIBLE
        progressBar.visibility =  if (state.showProgressBar) View.VISIBLE else View.GONE
        alertError.visibility = if (state.showErrorMessage) View.VISIBLE else View.INVISIBLE
        alertToggleButton.isEnabled = state.toggleEnabled
    }

    override fun getLayoutResource()  = R.layout.alert_profile_layout


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        alertToggleButton = rootView.findViewById(R.id.alert_toggle_button)
        sendButton = rootView.findViewById(R.id.send_alert_button)
        alertMessage = rootView.findViewById(R.id.alert_message)
        progressBar = rootView.findViewById(R.id.send_alert_progressBar)
        alertError = rootView.findViewById(R.id.send_alert_errorMessage)

        // The select listener enables the button, and nothing here disables it again, so it stays
        // enabled after the first choice.
        sendButton.isEnabled = false
        sendButton.setOnClickListener(SendClickListener())

        alertToggleButton.setOnSelectListener {
            sendButton.isEnabled = true
        }

        updateAlertMessage()
    }
}
