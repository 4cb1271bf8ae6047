/*
 * A list row for a characteristic with a read button. A click hides the button and shows a
 * progress bar, then asks the BLE manager to read the characteristic. Success or failure is
 * reported in a result text view. When the read finishes, the button comes back and a
 * ResultDismisser is scheduled after resultShowTime. Each new click cancels any dismissal still
 * pending. updateView must run to attach the click listener, which is bound to the characteristic
 * passed in.
 */
package com.st.dit.stbletoolbox.views.support.characteristics

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.st.dit.etnablemodule.BLEManager
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.utilis.BLEClickListener

internal class ReadableCharacteristicRowViewSupport(
    context: Context,
    layoutInflater: LayoutInflater,
    parentView: ViewGroup,
    mainThreadHandler: Handler,
    bleManager: BLEManager?
) : CharacteristicRowViewSupport(
    context,
    layoutInflater,
    parentView,
    mainThreadHandler,
    bleManager
) {

    private val readButton: AppCompatButton = rootView.findViewById(R.id.characteristic_action_button)
    private val progressBar: ProgressBar = rootView.findViewById(R.id.characteristic_row_read_progress_bar)
    private val readOperationResultView: AppCompatTextView = rootView.findViewById(R.id.characteristic_action_result)
    /**
     * This one instance is posted after every read and removed at the next click, so an old
     * dismissal cannot hide a newer result.
     */
    private val resultDismisser = ResultDismisser(readOperationResultView)

    init {
        progressBar.visibility = View.GONE
        readButton.text = context.getText(R.string.read)
    }

    override val layoutResource: Int get() {
        return R.layout.standard_profile_readable_characteristic_row
    }

    override fun findLastUpdateView(): AppCompatTextView {
        return rootView.findViewById(R.id.characteristic_last_update)
    }

    override fun updateView(characteristic: Characteristic) {
        super.updateView(characteristic)
        // Each update replaces the previous listener, so the button always reads the
        // characteristic passed here last.
        readButton.setOnClickListener(ReadButtonClickListener(characteristic))
    }

    private inner class ReadButtonClickListener(private val characteristic: Characteristic) : BLEClickListener(context) {
        override fun bleClick(v: View) {
            mainThreadHandler.removeCallbacks(resultDismisser)
            // Returning here happens before any visibility changes, so the read button stays
            // visible and usable.
            if (bleManager == null) {
                errorHandler(readOperationResultView, R.string.ble_operation_not_available)
                return
            }
            // The button stays hidden while a read is in flight, so it cannot be pressed again
            // until finally restores it.
            progressBar.visibility = View.VISIBLE
            readButton.visibility = View.GONE
            readOperationResultView.visibility = View.GONE
            bleManager.readCharacteristicValue(characteristic)
                .onResolved {
                    // View changes are posted through mainThreadHandler rather than made directly
                    // inside the promise callback.
                    mainThreadHandler.post {
                        readOperationResultView.visibility = View.VISIBLE
                        readOperationResultView.text = context.getString(R.string.characteristic_read_operation_success)
                        readOperationResultView.setTextColor(ContextCompat.getColor(context, R.color.etna_green))
                    }
                }
                .onRejected {
                    errorHandler(readOperationResultView, R.string.characteristic_read_operation_failure)
                }
                .finally {
                    mainThreadHandler.post {
                        progressBar.visibility = View.GONE
                        readButton.visibility = View.VISIBLE
                    }
                    // Scheduling from finally covers both the resolved and rejected outcomes, so
                    // either message is later dismissed.
                    mainThreadHandler.postDelayed(resultDismisser, resultShowTime)
                }
        }
    }
}
