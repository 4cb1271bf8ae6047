/*
 * Builds one list row for a writable BLE characteristic: a Write button opens a section where the
 * user types a value in hex or ASCII, chooses whether the write waits for a response, and sends
 * it. The init block looks up every view in the inflated layout and wires the listeners, and
 * updateView rebinds the send button to the latest characteristic. On send, the text is parsed to
 * bytes and written through the BLE manager, while a progress bar is shown. The check icon or an
 * error follows, and runnables posted on the main-thread handler clear them after resultShowTime.
 */
package com.st.dit.stbletoolbox.views.support.characteristics

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat

import com.st.dit.etnablemodule.BLEManager
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnamodule.common.EtnaPromise
import com.st.dit.etnamodule.utils.EtnaClickListener
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.common.EtnaValidators
import com.st.dit.stbletoolbox.common.StringConverter
import com.st.dit.stbletoolbox.extensions.hexStringToByteArray
import com.st.dit.stbletoolbox.utilis.BLEClickListener

/**
 * The characteristic passed here only seeds the response switch; the send button gets its click
 * listener in updateView.
 */
class WritableCharacteristicRowViewSupport(context: Context, layoutInflater: LayoutInflater, parentView: ViewGroup,
                                           characteristic: Characteristic, mainThreadHandler: Handler,
                                           bleManager: BLEManager?) :
        CharacteristicRowViewSupport(context, layoutInflater, parentView, mainThreadHandler, bleManager) {

    override fun findLastUpdateView(): AppCompatTextView = rootView.findViewById(R.id.characteristic_last_update)

    override val layoutResource: Int
        get() = R.layout.standard_profile_writable_characteristic_row

    private val writeSectionView: View
    private val writeButton: AppCompatButton
    val sendButton: AppCompatButton
    private val editText: AppCompatEditText
    private val collapseIcon: AppCompatImageView
    val errorMessageView: AppCompatTextView
    private val formatRadioGroup: RadioGroup
    private val hexRadioButton: AppCompatRadioButton
    private val asciiRadioButton: AppCompatRadioButton
    private val responseSwitch: SwitchCompat
    val progressBar: ProgressBar
    val checkIcon: AppCompatImageView

    /**
     * A single instance built over errorMessageView, reused for every delayed dismissal of a
     * conversion or write result.
     */
    private val resultDismisser: ResultDismisser

    init {
        writeButton = rootView.findViewById(R.id.characteristic_action_button)
        writeButton.text = context.getText(R.string.write)
        writeSectionView = rootView.findViewById(R.id.characteristic_row_write_section)
        sendButton = rootView.findViewById(R.id.characteristic_send_button)
        editText = rootView.findViewById(R.id.characteristic_write_value)
        collapseIcon = rootView.findViewById(R.id.characteristic_collapse_icon)
        errorMessageView = rootView.findViewById(R.id.characteristic_error_write_message)
        formatRadioGroup = rootView.findViewById(R.id.characteristic_write_format_radio_group)
        hexRadioButton = rootView.findViewById(R.id.radio_hex)
        asciiRadioButton = rootView.findViewById(R.id.radio_ascii)
        responseSwitch = rootView.findViewById(R.id.characteristic_response_switch_button)
        progressBar = rootView.findViewById(R.id.characteristic_row_write_progress_bar)
        checkIcon = rootView.findViewById(R.id.characteristic_check_icon)

        writeSectionView.visibility = View.GONE
        sendButton.isEnabled = false
        // Example: canWrite true and canWriteWithoutResponse false leaves the switch checked and
        // locked, so writes always wait for a response; canWrite false leaves it unchecked and
        // locked.
        responseSwitch.isChecked = characteristic.canWrite
        responseSwitch.isEnabled = characteristic.canWrite && characteristic.canWriteWithoutResponse
        errorMessageView.visibility = View.GONE
        collapseIcon.visibility = View.INVISIBLE
        writeButton.visibility = View.VISIBLE
        // The watcher keeps sendButton enabled only while the text is a sendable value in the
        // current format.
        editText.addTextChangedListener(EditTextListener())
        val radioButtonClickListener = RadioButtonClickListener()
        hexRadioButton.setOnClickListener(radioButtonClickListener)
        asciiRadioButton.setOnClickListener(radioButtonClickListener)
        val showWriteSectionClickListener = ShowWriteSectionClickListener()
        writeButton.setOnClickListener(showWriteSectionClickListener)
        collapseIcon.setOnClickListener(showWriteSectionClickListener)
        resultDismisser = ResultDismisser(errorMessageView)
    }

    /**
     * A new listener is made on each update so a send targets the characteristic from the most
     * recent update.
     */
    override fun updateView(characteristic: Characteristic) {
        super.updateView(characteristic)
        sendButton.setOnClickListener(WriteButtonClickListener(characteristic))
        responseSwitch.isEnabled = characteristic.canWrite && characteristic.canWriteWithoutResponse
    }

    /**
     * In hex mode a null from PreProcessHEXValue gives null, which the send listener reports as a
     * write failure; ASCII mode always yields the UTF-8 bytes of the trimmed text, so surrounding
     * spaces are not sent.
     */
    private fun getParsedValue(): ByteArray? {
        val valueStr = editText.text.toString().trim()
        return if (hexRadioButton.isChecked) {
            PreProcessHEXValue.process(valueStr)?.hexStringToByteArray()
        } else {
            valueStr.toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * Callers must check bleManager for null first, as WriteButtonClickListener does; the switch
     * picks the write mode.
     */
    private fun performWriteAction(characteristic: Characteristic, array: ByteArray): EtnaPromise<Characteristic> {
        return if (responseSwitch.isChecked) {
            bleManager!!.writeCharacteristicValueWithResponse(characteristic, array)
        } else {
            bleManager!!.writeCharacteristicValueWithoutResponse(characteristic, array)
        }
    }

    /**
     * Toggles between the collapsed state (only the Write button) and the expanded state (write
     * section plus collapse icon).
     */
    private inner class ShowWriteSectionClickListener : EtnaClickListener() {
        override fun etnaClick(v: View) {
            if (writeSectionView.visibility != View.VISIBLE) {
                writeButton.visibility = View.GONE
                writeSectionView.visibility = View.VISIBLE
                collapseIcon.visibility = View.VISIBLE
            } else {
                writeButton.visibility = View.VISIBLE
                writeSectionView.visibility = View.GONE
                collapseIcon.visibility = View.GONE
            }
            // Clearing the text in both directions also fires the watcher, which disables
            // sendButton again.
            editText.text?.clear()
        }
    }

    private inner class EditTextListener : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        /**
         * Example: "zz" is accepted in ASCII mode but disables sending in hex mode; an empty field
         * disables it in both.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val value = editText.text.toString()
            sendButton.isEnabled = EtnaValidators.notEmpty(value) && (asciiRadioButton.isChecked || EtnaValidators.hex(value))
        }
    }

    /**
     * Restores the send button after a result; posted after both success and failure.
     */
    inner class CheckIconDismisser : Runnable {
        override fun run() {
            checkIcon.visibility = View.GONE
            sendButton.visibility = View.VISIBLE
        }
    }

    private inner class RadioButtonClickListener : EtnaClickListener() {
        // The format the text is in; a tap on the radio already checked converts nothing.
        private var hexFormat = true

        override fun etnaClick(v: View) {
            if (hexFormat == hexRadioButton.isChecked) return
            val inputString = editText.text.toString()
            // ASCII has just been checked, so the text is converted from hex; blank or valid hex
            // text converts, any other text shows an error, schedules its dismissal and puts the
            // radios back to hex.
            if (asciiRadioButton.isChecked) {
                if (inputString.isNotBlank() && !EtnaValidators.hex(inputString)) {
                    errorHandler(errorMessageView, R.string.characteristic_ascii_conversion_operation_failure)
                    mainThreadHandler.postDelayed(resultDismisser, resultShowTime)
                    asciiRadioButton.isChecked = false
                    hexRadioButton.isChecked = true
                } else {
                    editText.setText(StringConverter.hexToAscii(inputString))
                }
            } else {
                // Hex has just been checked, so the current ASCII text is rewritten as hex.
                editText.setText(StringConverter.asciiToHex(inputString, true))
            }
            // Read after a possible revert, so a failed conversion leaves hexFormat true and the
            // next ASCII tap tries again.
            hexFormat = hexRadioButton.isChecked
        }
    }

    inner class WriteButtonClickListener(private var characteristic: Characteristic) : BLEClickListener(context) {
        override fun bleClick(v: View) {
            // Hides any error left from an earlier attempt before this one starts.
            errorMessageView.visibility = View.GONE
            if (bleManager == null) {
                errorHandler(errorMessageView, R.string.ble_operation_not_available)
                return
            }
            val array = getParsedValue()
            // Only hex parsing can give null here.
            if (array == null) {
                errorHandler(errorMessageView, R.string.characteristic_write_operation_failure)
            } else {
                // The progress bar takes the send button's place so no second write starts before
                // this one settles.
                progressBar.visibility = View.VISIBLE
                sendButton.visibility = View.GONE
                // The result callbacks' thread is not fixed by this code, so view changes inside
                // them are posted to the main-thread handler.
                performWriteAction(characteristic, array).onResolved {
                    mainThreadHandler.post {
                        checkIcon.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    }
                }.onRejected {
                    errorHandler(errorMessageView, R.string.characteristic_write_operation_failure)
                    mainThreadHandler.post {
                        progressBar.visibility = View.GONE
                        sendButton.visibility = View.VISIBLE
                    }
                }.finally{
                    mainThreadHandler.postDelayed(resultDismisser, resultShowTime)
                    mainThreadHandler.postDelayed(CheckIconDismisser(), resultShowTime)
                }
            }
        }
    }
}
