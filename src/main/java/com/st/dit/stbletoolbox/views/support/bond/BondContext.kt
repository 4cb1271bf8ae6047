/*
 * Base for the bond control's states: subclasses supply the label and icon, and bind puts the
 * label on a text view and makes this object its click listener.
 */
package com.st.dit.stbletoolbox.views.support.bond

import android.content.Context

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView

import com.st.dit.stbletoolbox.utilis.BLEClickListener

abstract class BondContext(context: Context) : BLEClickListener(context) {

    fun bind(textView: AppCompatTextView) {
        textView.text = label
        textView.setOnClickListener(this)
    }

    @get: DrawableRes
    protected abstract val iconRes: Int

    protected abstract val label: String

}
