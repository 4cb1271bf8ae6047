// Stand-in for MPAndroidChart's chart parts (ComponentBase, axes): the switches and colours a LineChart reads when it draws.
package com.github.mikephil.charting.components

import android.graphics.Color

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
}

class AxisBase : ComponentBase() {
    internal var drawGridLines = true
    internal var min = 0f
    internal var max = 0f

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }
}
