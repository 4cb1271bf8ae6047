// Stand-in for MPAndroidChart's LineData: the data sets of a LineChart and the bounds of their entries.
package com.github.mikephil.charting.data

class LineData(vararg dataSets: LineDataSet) {

    val dataSets: List<LineDataSet> = dataSets.toList()

    internal var xMin = 0f
    internal var xMax = 0f
    internal var yMin = 0f
    internal var yMax = 0f

    init {
        notifyDataChanged()
    }

    /** Recomputes the bounds after entries were added or removed. */
    fun notifyDataChanged() {
        val entries = dataSets.flatMap { it.entries }
        xMin = entries.minOfOrNull { it.x } ?: 0f
        xMax = entries.maxOfOrNull { it.x } ?: 0f
        yMin = entries.minOfOrNull { it.y } ?: 0f
        yMax = entries.maxOfOrNull { it.y } ?: 0f
    }
}
