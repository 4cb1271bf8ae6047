// Stand-in for MPAndroidChart's LineDataSet: the entries of one line and how it is drawn.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.components.Legend

class LineDataSet(internal val entries: MutableList<Entry>, var label: String?) {

    enum class Mode { CUBIC_BEZIER }

    var mode: Mode? = null
    var color = Color.BLACK
    var circleRadius = 4f
    var circleColor = Color.BLACK
    var lineWidth = 1f
    var form: Legend.LegendForm? = null
    /**
     * These flags are stored but this stub's LineChart draws neither circle holes nor values,
     * unlike MPAndroidChart.
     */
    internal var drawCircleHole = true
    internal var drawValues = true

    val entryCount: Int
        get() = entries.size

    fun setDrawCircleHole(enabled: Boolean) {
        drawCircleHole = enabled
    }

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }

    fun removeEntry(index: Int) {
        entries.removeAt(index)
    }

    fun getEntryForIndex(index: Int) = entries[index]

    fun addEntry(entry: Entry) {
        entries.add(entry)
    }
}
