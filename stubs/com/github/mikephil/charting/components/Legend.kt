// Stand-in for MPAndroidChart's Legend: a row of data set labels, each after its form in the data set's colour.
package com.github.mikephil.charting.components

class Legend : ComponentBase() {

    enum class LegendForm { CIRCLE }
}
