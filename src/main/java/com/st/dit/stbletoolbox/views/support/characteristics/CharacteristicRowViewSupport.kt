/*
 * Base for one characteristic row: building it inflates the subclass layout, finds the shared text
 * views and appends the row to the parent view group. updateView then fills in the name, id, hex
 * value and update time from a Characteristic. Subclasses supply the layout and the last-update
 * view, and use errorHandler and ResultDismisser on mainThreadHandler to show and later hide a
 * result message.
 */
package com.st.dit.stbletoolbox.views.support.characteristics

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.st.dit.etnablemodule.BLEManager
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnamodule.extensions.hexEncodedString
import com.st.dit.stbletoolbox.R

import java.text.SimpleDateFormat
import java.util.Date

abstract class CharacteristicRowViewSupport(
        protected val context: Context,
        private val layoutInflater: LayoutInflater,
        private val parentView: ViewGroup,
        protected val mainThreadHandler: Handler,
        protected val bleManager: BLEManager?
) {

    /**
     * Time in milliseconds that a result message stays visible before a ResultDismisser hides it,
     * so 5000 is five seconds.
     */
    protected val resultShowTime: Long = 5000

    @get: LayoutRes
    protected abstract val layoutResource: Int

    /**
     * This is inflated while the base constructor runs, before subclass fields exist, so
     * layoutResource has to be a getter that returns a constant.
     */
    protected val rootView: View =
            layoutInflater.inflate(layoutResource, parentView, false)

    protected val nameView: AppCompatTextView = rootView.findViewById<AppCompatTextView>(R.id.characteristic_name)
    protected val idView: AppCompatTextView = rootView.findViewById<AppCompatTextView>(R.id.characteristic_id)
    protected val valueLabelView: AppCompatTextView =
            rootView.findViewById<AppCompatTextView>(R.id.characteristic_value_label)
    protected val valueView: AppCompatTextView = rootView.findViewById<AppCompatTextView>(R.id.characteristic_value)
    /**
     * findLastUpdateView also runs during base construction, so an override may use only rootView.
     */
    protected val lastUpdateView = findLastUpdateView()

    init {
        parentView.addView(rootView)
    }

    open fun updateView(characteristic: Characteristic) {
        nameView.text = characteristic.name ?: context.getString(R.string.unknown)
        // With no name the full id is shown. With a name, shortId is shown and id is the fallback
        // when shortId is null.
        idView.text =
                if (characteristic.name == null) characteristic.id
                else characteristic.shortId ?: characteristic.id

        val characteristicValue: ByteArray? = characteristic.value
        if (characteristicValue != null) {
            valueLabelView.visibility = View.VISIBLE
            valueView.visibility = View.VISIBLE
            valueView.text = characteristicValue.hexEncodedString()

            lastUpdateView.visibility = View.VISIBLE
            // Date reads lastValueUpdated as epoch milliseconds, and the time is shown in 24-hour
            // form, such as 14:03:27.
            val lastUpdate = SimpleDateFormat("HH:mm:ss").format(Date(characteristic.lastValueUpdated))
            lastUpdateView.text = context.getString(R.string.updated_at) + " " + lastUpdate
        } else {
            valueLabelView.visibility = View.GONE
            valueView.visibility = View.GONE
            lastUpdateView.visibility = View.GONE
        }
    }

    protected abstract fun findLastUpdateView(): AppCompatTextView

    /**
     * Keeping one instance per result view lets a subclass cancel a pending hide with
     * removeCallbacks.
     */
    protected inner class ResultDismisser(private val operationResultView: View) : Runnable {
        override fun run() {
            operationResultView.visibility = View.GONE
        }
    }

    /**
     * This posts to the main thread, so BLE callbacks on other threads can call it.
     */
    protected fun errorHandler(operationResultView: AppCompatTextView, @StringRes error: Int) {
        mainThreadHandler.post {
            operationResultView.visibility = View.VISIBLE
            operationResultView.text = context.getString(error)
            operationResultView.setTextColor(ContextCompat.getColor(context, R.color.etna_red))
        }
    }
}
