/*
 * Shows a vertical list of key/value rows, one inflated row per distinct key; calling addRows
 * again with a known key only updates that row's value. The android:orientation attribute does not
 * orient the panel itself, which is always vertical; it picks the vertical or horizontal row
 * layout instead. Booleans render as a green check or red cross icon, other values as their
 * toString text.
 */
package com.st.dit.etnamodule.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.st.dit.etnamodule.R

class EtnaDataListPanelView(context: Context, attrs: AttributeSet?) : LinearLayoutCompat(context, attrs) {


    /**
     * Maps each key to its row's holder; removeAllViews clears it so keys added later inflate
     * fresh rows.
     */
    private val rowsViews = HashMap<String, ViewHolder>()
    private val rowOrientation:Int

    fun addRows(rows: Map<String, Any>) {
        for ((key, value) in rows)
            addRow(key, value)
    }

    private fun addRow(key: String, value: Any) {
        if(rowsViews[key] != null) {
            rowsViews[key]!!.setValue(value)
            return
        }

        // Inflated with a null parent and added afterwards, so the layout file's root width and
        // height are ignored in favour of the panel's default layout params.
        val view = inflate(context, if(rowOrientation == VERTICAL) R.layout.etna_data_list_vertical_row_layout else R.layout.etna_data_list_horizontal_row_layout, null)

        val keyView = view.findViewById<AppCompatTextView>(R.id.data_list_key)
        val valueView = view.findViewById<AppCompatTextView>(R.id.data_list_value)
        val iconView = view.findViewById<AppCompatImageView>(R.id.data_list_icon)

        keyView.text = key

        val viewHolder = ViewHolder(valueView, iconView)

        viewHolder.setValue(value)

        this.addView(view)

        rowsViews[key] = viewHolder
    }

    init {
        var attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.LinearLayoutCompat, 0, 0)
        rowOrientation = attributes.getInt(R.styleable.LinearLayoutCompat_android_orientation, VERTICAL)
        // Set after reading rowOrientation so the attribute only affects the rows.
        this.orientation = VERTICAL
        attributes.recycle()
    }

    override fun removeAllViews() {
        super.removeAllViews()
        rowsViews.clear()
    }

    private inner class ViewHolder(private val valueView: AppCompatTextView, private val iconView: AppCompatImageView) {
        fun setValue(value: Any) {
            // Each branch hides the other view, so a row can switch between text and icon across
            // updates.
            if(value is Boolean) {
                valueView.visibility = GONE
                iconView.visibility = VISIBLE

                iconView.setImageResource((if(value) R.drawable.ic_baseline_check_24 else R.drawable.ic_baseline_close_24))
                iconView.setColorFilter(ContextCompat.getColor(this@EtnaDataListPanelView.context, if(value) R.color.etna_green else R.color.etna_red))

            }
            else {
                valueView.visibility = VISIBLE
                iconView.visibility = GONE
                valueView.text = value.toString()
            }
        }
    }

}
