/*
 * Titled section container that inflates its layout into itself and fills the title and
 * empty-state text from XML attributes. It exposes body for callers to add child views.
 */
package com.st.dit.etnamodule.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.st.dit.etnamodule.R

class EtnaSectionView(context: Context, attrs: AttributeSet)
    : LinearLayoutCompat(context, attrs) {

    val titleTextView:AppCompatTextView
    val body:ViewGroup
    val noItemPlaceholder:AppCompatTextView

    init {
        // Inflating with this as root attaches the layout now, so the lookups below search inside
        // it.
        val v = inflate(context, R.layout.etna_section_layout, this)

        titleTextView = v.findViewById(R.id.section_title)
        body = v.findViewById<ViewGroup>(R.id.section_body)
        noItemPlaceholder = v.findViewById(R.id.etna_section_no_items_placeholder)

        var attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.EtnaSectionView, 0, 0)

        titleTextView.text = attributes.getString(R.styleable.EtnaSectionView_sectionTitle)
        noItemPlaceholder.text = attributes.getString(R.styleable.EtnaSectionView_noItemText)

        attributes.recycle()

        orientation = VERTICAL
    }

    /**
     * Re-evaluated on every layout pass: the placeholder shows only while body has no children and
     * a non-empty noItemText was given, otherwise it is hidden.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if(!(body.childCount == 0 && noItemPlaceholder.text != null && noItemPlaceholder.text.isNotEmpty())) {
            noItemPlaceholder.visibility = GONE
        }
        else {
            noItemPlaceholder.visibility = VISIBLE
        }
    }
}
