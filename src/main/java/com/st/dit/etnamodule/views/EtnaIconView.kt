/*
 * Wraps a single ImageView whose picture, padding and colours come from EtnaIconView XML
 * attributes. The iconType attribute's integer is matched to an IconType ordinal: 0 draws the
 * image over a flat background colour, 1 over a 1 px oval outline, and 2 over a filled oval.
 * Without imgSrc the inner ImageView is never added, so the view stays empty.
 */
package com.st.dit.etnamodule.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.st.dit.etnamodule.R

class EtnaIconView(context: Context, attrs: AttributeSet?)
    : RelativeLayout(context, attrs) {

    private val imageView = ImageView(context)
    private val iconType : IconType
    private val imgSrc: Drawable?

    fun setImageSrc(src: Int) {
        // Only visible when init added the ImageView, that is when the imgSrc attribute was set;
        // the padding and colour filter set in init are kept.
        imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, src, null))
    }

    private fun setColorFilterToImageView(value: Int) {
            // SRC_IN keeps the image's alpha shape and paints every visible pixel in the given
            // colour, so the foreground attribute recolours the whole icon.
            val filter = PorterDuffColorFilter(value, PorterDuff.Mode.SRC_IN)
            imageView.colorFilter = filter
    }

    private fun buildDrawable(colorValue: Int) : GradientDrawable {
        val shape = GradientDrawable()
        shape.setStroke(1, colorValue)

        shape.shape = GradientDrawable.OVAL

        return shape
    }

    private enum class IconType {
        Normal, Circled, FilledCircle
    }

    init {
        val array: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.EtnaIconView, 0, 0)

        val type = array.getInt(R.styleable.EtnaIconView_iconType, 0)

        // A type with no matching ordinal makes first throw NoSuchElementException.
        iconType = IconType.values().first {  it.ordinal == type }

        imgSrc = array.getDrawable(R.styleable.EtnaIconView_imgSrc)

        if (imgSrc != null) {
            imageView.setImageDrawable(imgSrc)
            addView(imageView)

            // Setta il padding dell'immagine
            val imgPadding =  array.getDimension(R.styleable.EtnaIconView_imgPadding, 0F).toInt()
            imageView.setPadding( imgPadding, imgPadding, imgPadding, imgPadding)
            imageView.requestLayout()
            // The layout params exist only because addView above assigned defaults; here they are
            // set to fill the icon view.
            imageView.layoutParams.height = LayoutParams.MATCH_PARENT
            imageView.layoutParams.width = LayoutParams.MATCH_PARENT


            val borderOrBackgroundColor = array.getInt(R.styleable.EtnaIconView_imgBackgroundOrBorderColor, ContextCompat.getColor(context, R.color.colorAccent))
            // For Circled and FilledCircle this flat colour is replaced below by the oval
            // drawable.
            imageView.setBackgroundColor(borderOrBackgroundColor)

            val fgColor = array.getInt(R.styleable.EtnaIconView_imgForegroundColor, ContextCompat.getColor(context, R.color.colorAccent))

            setColorFilterToImageView(fgColor)

            // Circled and FilledCircle replace the flat background color with a 1 px oval stroke;
            // FilledCircle also fills the oval and gets a SRC_IN filter in the same color.
            if(iconType != IconType.Normal) {
                val drawable = buildDrawable(borderOrBackgroundColor)
                if(iconType == IconType.FilledCircle) {
                    drawable.setColor(borderOrBackgroundColor)
                    drawable.colorFilter = PorterDuffColorFilter(borderOrBackgroundColor, PorterDuff.Mode.SRC_IN)
                }
                imageView.background = drawable
            }
        }
        array.recycle()
    }
}
