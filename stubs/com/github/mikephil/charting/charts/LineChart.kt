// Stand-in for the MPAndroidChart LineChart: a view that draws its LineData's data sets as simple lines.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.ComponentBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.LineData

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    val axisLeft = AxisBase()
    val axisRight = AxisBase()
    val xAxis = AxisBase()
    val description = ComponentBase()
    val legend = Legend()

    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }

    val lineData: LineData
        get() = data!!

    private var noDataTextColor = Color.BLACK
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * resources.displayMetrics.density }

    fun setNoDataTextColor(color: Int) {
        noDataTextColor = color
    }

    fun notifyDataSetChanged() {
        data?.notifyDataChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = data
        if (data == null || data.dataSets.all { it.entryCount == 0 }) {
            paint.color = noDataTextColor
            canvas.drawText("No chart data available.", 0f, height / 2f, paint)
            return
        }
        // Entries are scaled from the data bounds to the view, the lowest value at the bottom.
        val xSpan = (data.xMax - data.xMin).takeIf { it > 0f } ?: 1f
        val ySpan = (data.yMax - data.yMin).takeIf { it > 0f } ?: 1f
        for (set in data.dataSets) {
            val points = set.entries.map {
                Pair((it.x - data.xMin) / xSpan * width, height - (it.y - data.yMin) / ySpan * height)
            }
            paint.color = set.color
            paint.strokeWidth = set.lineWidth
            points.zipWithNext { a, b -> canvas.drawLine(a.first, a.second, b.first, b.second, paint) }
            // Circles take the line colour rather than circleColor and have no hole, values aren't
            // drawn, and CUBIC_BEZIER mode is drawn as straight segments, unlike MPAndroidChart.
            points.forEach { canvas.drawCircle(it.first, it.second, set.circleRadius, paint) }
        }
    }
}
