// Stand-in for the MPAndroidChart LineChart: a view that draws its LineData's data sets as lines, with plain axes and a legend.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.ComponentBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    val axisLeft = AxisBase()
    val axisRight = AxisBase()
    val xAxis = AxisBase()
    val description = ComponentBase()
    val legend = Legend()

    var data: LineData? = null
        set(value) {
            field = value
            notifyDataSetChanged()
            invalidate()
        }

    val lineData: LineData
        get() = data!!

    private var noDataTextColor = Color.BLACK
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density }

    fun setNoDataTextColor(color: Int) {
        noDataTextColor = color
    }

    /** Takes the bounds of the data into the axes. */
    fun notifyDataSetChanged() {
        val data = data ?: return
        xAxis.min = data.xMin
        xAxis.max = data.xMax
        for (axis in listOf(axisLeft, axisRight)) {
            axis.min = data.yMin
            axis.max = data.yMax
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = data
        paint.textAlign = Paint.Align.CENTER
        if (data == null || data.dataSets.all { it.entryCount == 0 }) {
            paint.color = noDataTextColor
            canvas.drawText("No chart data available.", width / 2f, height / 2f, paint)
            return
        }
        val line = paint.textSize * 1.5f
        val plot = RectF(
                if (axisLeft.isEnabled) line * 2 else line / 2, line / 2,
                width - if (axisRight.isEnabled) line * 2 else line / 2,
                height - line / 2 - (if (xAxis.isEnabled) line else 0f) - (if (legend.isEnabled) line else 0f))
        drawYAxis(canvas, axisLeft, plot, plot.left, plot.left - line)
        drawYAxis(canvas, axisRight, plot, plot.right, plot.right + line)
        drawXAxis(canvas, plot, plot.bottom + line)
        data.dataSets.forEach { drawDataSet(canvas, it, plot) }
        if (legend.isEnabled)
            drawLegend(canvas, data, plot.left, height - line / 2)
    }

    private fun xOf(x: Float, plot: RectF) = plot.left + (x - xAxis.min) / span(xAxis) * plot.width()

    private fun yOf(y: Float, plot: RectF) = plot.bottom - (y - axisLeft.min) / span(axisLeft) * plot.height()

    private fun span(axis: AxisBase) = (axis.max - axis.min).takeIf { it > 0f } ?: 1f

    private fun label(value: Float) = "%.1f".format(value)

    private fun drawYAxis(canvas: Canvas, axis: AxisBase, plot: RectF, x: Float, labelX: Float) {
        if (!axis.isEnabled) return
        paint.strokeWidth = density
        paint.color = Color.GRAY
        canvas.drawLine(x, plot.top, x, plot.bottom, paint)
        if (axis.drawGridLines)
            for (y in listOf(plot.top, plot.centerY()))
                canvas.drawLine(plot.left, y, plot.right, y, paint)
        paint.color = axis.textColor
        canvas.drawText(label(axis.max), labelX, plot.top + paint.textSize, paint)
        canvas.drawText(label(axis.min), labelX, plot.bottom, paint)
    }

    private fun drawXAxis(canvas: Canvas, plot: RectF, labelY: Float) {
        if (!xAxis.isEnabled) return
        paint.strokeWidth = density
        paint.color = Color.GRAY
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint)
        if (xAxis.drawGridLines)
            for (x in listOf(plot.centerX(), plot.right))
                canvas.drawLine(x, plot.top, x, plot.bottom, paint)
        paint.color = xAxis.textColor
        canvas.drawText(label(xAxis.min), plot.left, labelY, paint)
        canvas.drawText(label(xAxis.max), plot.right, labelY, paint)
    }

    private fun drawDataSet(canvas: Canvas, set: LineDataSet, plot: RectF) {
        val points = (0 until set.entryCount).map { set.getEntryForIndex(it) }.map { PointF(xOf(it.x, plot), yOf(it.y, plot)) }
        val path = Path()
        points.forEachIndexed { i, p ->
            val q = points.getOrNull(i - 1)
            when {
                q == null -> path.moveTo(p.x, p.y)
                set.mode == LineDataSet.Mode.CUBIC_BEZIER -> path.cubicTo((q.x + p.x) / 2, q.y, (q.x + p.x) / 2, p.y, p.x, p.y)
                else -> path.lineTo(p.x, p.y)
            }
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = set.lineWidth * density
        paint.color = set.color
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        val radius = set.circleRadius * density
        points.forEachIndexed { i, p ->
            paint.color = set.circleColor
            canvas.drawCircle(p.x, p.y, radius, paint)
            if (set.drawCircleHole) {
                paint.color = Color.WHITE
                canvas.drawCircle(p.x, p.y, radius / 2, paint)
            }
            if (set.drawValues) {
                paint.color = set.color
                canvas.drawText(label(set.getEntryForIndex(i).y), p.x, p.y - radius - density * 2, paint)
            }
        }
    }

    private fun drawLegend(canvas: Canvas, data: LineData, left: Float, baseline: Float) {
        paint.textAlign = Paint.Align.LEFT
        val size = paint.textSize
        var x = left
        for (set in data.dataSets) {
            if (set.form == Legend.LegendForm.CIRCLE) {
                paint.color = set.color
                canvas.drawCircle(x + size / 2, baseline - size / 3, size / 2, paint)
                x += size * 1.5f
            }
            paint.color = legend.textColor
            val text = set.label ?: ""
            canvas.drawText(text, x, baseline, paint)
            x += paint.measureText(text) + size
        }
    }
}
