// Stand-in for the ThemedButton of themed-toggle-button-group: a button that a ThemedToggleButtonGroup selects.
package nl.bryanderidder.themedtogglebuttongroup

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class ThemedButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    init {
        isSelected = false
    }

    // An unselected button is drawn faded.
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        alpha = if (selected) 1f else 0.5f
    }
}
