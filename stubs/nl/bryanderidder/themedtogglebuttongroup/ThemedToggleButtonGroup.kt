// Stand-in for the ThemedToggleButtonGroup of themed-toggle-button-group: a row of ThemedButtons, one selected at a time.
package nl.bryanderidder.themedtogglebuttongroup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class ThemedToggleButtonGroup(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var selectListener: ((ThemedButton) -> Unit)? = null

    private val buttons: List<ThemedButton>
        get() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<ThemedButton>()

    val selectedButtons: List<ThemedButton>
        get() = buttons.filter { it.isSelected }

    fun setOnSelectListener(listener: (ThemedButton) -> Unit) {
        selectListener = listener
    }

    fun selectButton(id: Int) {
        buttons.firstOrNull { it.id == id }?.let { select(it) }
    }

    /** Selects [button], unselects the others and tells the listener. */
    private fun select(button: ThemedButton) {
        // Always a single choice, with no selectable-amount setting and no selection animation,
        // unlike the library's group.
        buttons.forEach { it.isSelected = it === button }
        selectListener?.invoke(button)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is ThemedButton)
            child.setOnClickListener { if (isEnabled) select(child) }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        buttons.forEach { it.isEnabled = enabled }
    }
}
