// Stand-in for MPAndroidChart's chart parts (ComponentBase, axes): the switches and colours that ChartLayout sets.
package com.github.mikephil.charting.components

import android.graphics.Color

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
}

class AxisBase : ComponentBase() {
    var drawGridLines = true
        private set

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }
}
