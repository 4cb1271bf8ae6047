/*
 * A compound view that shows a rolling line chart of integer samples, with the latest value and
 * its unit next to it. The constructor inflates the layout and reads the ChartLayout XML
 * attributes for the sample limit, unit, label, colors and icon. It then styles the chart and
 * attaches a single data set. addValue appends to that set, drops the oldest point once the limit
 * is reached, and redraws.
 */
package com.st.dit.stbletoolbox.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.st.dit.stbletoolbox.R

class ChartLayout(context: Context, attrs: AttributeSet) : LinearLayoutCompat(context, attrs) {

	private val defMaxNumberOfSamples = 30

	private val lineChart: LineChart
	private val maxNumberOfSamples: Int
	private var unit: String?
	private val lineDataSet: LineDataSet

	private val chartIcon: AppCompatImageView
	val chartValue: AppCompatTextView
	val chartValueUnit: AppCompatTextView

	init {
		val layout = inflate(context, R.layout.profile_chart_layout, this)
		chartIcon = layout.findViewById(R.id.chart_icon)
		chartValue = layout.findViewById(R.id.chart_value)
		chartValueUnit = layout.findViewById(R.id.chart_value_unit)
		lineChart = layout.findViewById(R.id.chart_wrapper)

		val a = context.theme.obtainStyledAttributes(
				attrs,
				R.styleable.ChartLayout,
				0, 0)

		// Defaults to 30. addValue compares against it with ==, so it acts as the chart's window
		// length.
		maxNumberOfSamples = a.getInt(R.styleable.ChartLayout_chartMaxSamples, defMaxNumberOfSamples)

		// May be null, in which case addValue shows an empty unit.
		unit = a.getString(R.styleable.ChartLayout_chartUnit)

		chartIcon.setColorFilter(a.getColor(R.styleable.ChartLayout_chartIconColor, ContextCompat.getColor(context, R.color.etna_gray)))
		chartValue.setTextColor(a.getColor(R.styleable.ChartLayout_chartValueColor, ContextCompat.getColor(context, R.color.etna_gray)))

		chartIcon.setImageDrawable(a.getDrawable(R.styleable.ChartLayout_chartIcon))

		orientation = VERTICAL

		lineChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.etna_red))
		lineChart.axisRight.isEnabled = false
		lineChart.xAxis.isEnabled = false
		lineChart.axisLeft.setDrawGridLines(false)
		lineChart.description.isEnabled = false
		lineChart.axisLeft.textColor = ContextCompat.getColor(context, R.color.secondaryText)
		lineChart.legend.textColor = ContextCompat.getColor(context, R.color.secondaryText)

		lineDataSet = LineDataSet(arrayListOf(), a.getString(R.styleable.ChartLayout_chartLabel))
		addDataSet(a)

		// Recycled only after addDataSet, because that method still reads the line color and label
		// from the array.
		a.recycle()
	}

	private fun addDataSet(a: TypedArray) {
		lineDataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
		lineDataSet.color = a.getColor(R.styleable.ChartLayout_chartLineColor, ContextCompat.getColor(context, R.color.etna_gray))
		lineDataSet.circleRadius = 3.0f
		lineDataSet.circleColor = lineDataSet.color
		lineDataSet.lineWidth = 1.8f
		lineDataSet.setDrawCircleHole(false)
		lineDataSet.form = Legend.LegendForm.CIRCLE
		lineDataSet.setDrawValues(false)
		lineDataSet.label = a.getString(R.styleable.ChartLayout_chartLabel)

		lineChart.data = LineData(lineDataSet)
	}

	fun addValue(value: Int) {
		val myLineData = lineChart.lineData
		// This is the data set attached by addDataSet, since it is the only one added.
		val lineDataSet = myLineData.dataSets.first()

		// Shifting every remaining x down by one keeps x equal to the entry's index, so the new
		// point lands at x = entryCount. For example, with 30 samples, x=0 is dropped, 1..29
		// become 0..28, and the new point is added at 29.
		if (lineDataSet.entryCount == maxNumberOfSamples) {
			lineDataSet.removeEntry(0)

			for (i in 0 until lineDataSet.entryCount) {
				val lineDataValues = lineDataSet.getEntryForIndex(i)
				lineDataValues.x += -1f
			}
		}

		val lineDataValues = Entry(lineDataSet.entryCount.toFloat(), value.toFloat())
		lineDataSet.addEntry(lineDataValues)

		// Both calls recompute ranges from the changed entries before invalidate redraws the
		// chart.
		lineChart.lineData.notifyDataChanged()
		lineChart.notifyDataSetChanged()

		chartValue.text = value.toString()
		chartValueUnit.text = unit ?: ""

		lineChart.invalidate()
	}
}
