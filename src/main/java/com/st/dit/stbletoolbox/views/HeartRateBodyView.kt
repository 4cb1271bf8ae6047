/*
 * Draws a fixed body figure with a dot at the heart rate sensor's location and the location's name
 * as a line of text underneath. setBodySensorLocation stores the location, updates the content
 * description and invalidates the view; onDraw reads the stored location for both the dot and the
 * label. onMeasure and onDraw both reserve labelHeight below the figure, so the measured height
 * and the drawing area agree.
 */
package com.st.dit.stbletoolbox.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.st.dit.etnablemodule.profiles.heartrate.HeartRateProfile.BodySensorLocation
import com.st.dit.stbletoolbox.R

/**
 * A plain body figure with the heart rate sensor's location marked by a dot and named below it.
 * The figure is drawn on a FIGURE_WIDTH x FIGURE_HEIGHT grid scaled to fit the view.
 */
class HeartRateBodyView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

	/**
	 * Starts at notKnown, which has no dot, so only the label is drawn until a location is set.
	 */
	private var location: BodySensorLocation = BodySensorLocation.notKnown

	private val density = resources.displayMetrics.density

	private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = ContextCompat.getColor(context, R.color.etna_gray)
		strokeCap = Paint.Cap.ROUND
	}

	private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = ContextCompat.getColor(context, R.color.etna_red)
	}

	private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = ContextCompat.getColor(context, R.color.etna_gray)
		textAlign = Paint.Align.CENTER
		// 14sp is converted to pixels, so the label follows the user's font scale.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
	}

	// Other and notKnown have no place on the body, so they get no dot.
	private val markers = mapOf(
		BodySensorLocation.chest to PointF(50f, 55f),
		BodySensorLocation.wrist to PointF(19f, 95f),
		BodySensorLocation.hand to PointF(15f, 105f),
		BodySensorLocation.finger to PointF(13f, 114f),
		BodySensorLocation.earLobe to PointF(64f, 22f),
		BodySensorLocation.foot to PointF(62f, 190f)
	)

	fun setBodySensorLocation(location: BodySensorLocation) {
		this.location = location
		contentDescription = context.getString(location.labelRes)
		invalidate()
	}

	private fun labelHeight() = labelPaint.fontSpacing

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// With density 2 the request is 200 x 400 pixels, plus the label line and padding.
		// resolveSize keeps this under an at-most limit, or takes an exact size instead.
		val width = (FIGURE_WIDTH * density).toInt() + paddingLeft + paddingRight
		val height = (FIGURE_HEIGHT * density + labelHeight()).toInt() + paddingTop + paddingBottom
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val availableWidth = (width - paddingLeft - paddingRight).toFloat()
		val availableHeight = height - paddingTop - paddingBottom - labelHeight()
		// The scale is uniform, so the figure keeps its 1:2 shape. For example, a 300 x 420 area
		// with a 20-pixel label gives min(300/100, 400/200) = 2.
		val scale = minOf(availableWidth / FIGURE_WIDTH, availableHeight / FIGURE_HEIGHT)
		// When the view is too small for any figure, the figure is skipped but the label is still
		// drawn.
		if (scale > 0) {
			canvas.save()
			// In that example the figure is 200 wide, so it is shifted (300 - 200) / 2 = 50 pixels
			// right of the left padding to center it.
			canvas.translate(paddingLeft + (availableWidth - FIGURE_WIDTH * scale) / 2, paddingTop.toFloat())
			canvas.scale(scale, scale)
			drawBody(canvas)
			// The dot is drawn inside the scaled canvas in grid units, so its radius of 6 grows
			// with the figure.
			markers[location]?.let { canvas.drawCircle(it.x, it.y, 6f, markerPaint) }
			canvas.restore()
		}
		// The label is drawn after restore, in unscaled pixels. Its baseline sits one descent
		// above the bottom padding so descenders stay inside the view.
		canvas.drawText(
			context.getString(location.labelRes),
			paddingLeft + availableWidth / 2,
			height - paddingBottom - labelPaint.descent(),
			labelPaint)
	}

	private fun drawBody(canvas: Canvas) {
		// drawBody leaves the paint in stroke style, so fill has to be set again on every draw
		// before the head and torso.
		bodyPaint.style = Paint.Style.FILL
		canvas.drawCircle(50f, 20f, 14f, bodyPaint)
		canvas.drawRoundRect(35f, 38f, 65f, 110f, 8f, 8f, bodyPaint)
		bodyPaint.style = Paint.Style.STROKE
		// The stroke width is in grid units too, so the limbs thicken with the scale.
		bodyPaint.strokeWidth = 8f
		// Arms from the shoulders down to the hands, then legs from the hips down to the feet.
		canvas.drawLine(36f, 44f, 15f, 105f, bodyPaint)
		canvas.drawLine(64f, 44f, 85f, 105f, bodyPaint)
		canvas.drawLine(43f, 106f, 38f, 190f, bodyPaint)
		canvas.drawLine(57f, 106f, 62f, 190f, bodyPaint)
	}

	companion object {
		private const val FIGURE_WIDTH = 100f
		private const val FIGURE_HEIGHT = 200f
	}
}
