/*
 * Wraps an AppCompatButton and switches it between an enabled and a disabled look through a small
 * state pattern. setNewState records the state and then runs the matching handler, which sets
 * isEnabled and the background tint colour. Click listeners set on this wrapper are forwarded to
 * the wrapped button.
 */
package com.st.dit.stbletoolbox.views.adapters

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.st.dit.stbletoolbox.R

import java.util.HashMap

class AdvertisementButton(context: Context, private val button: AppCompatButton) : View(context) {

    interface AdvertisementButtonContext {
        fun update(b: AppCompatButton)
    }

    inner class Enabled : AdvertisementButtonContext {
        override fun update(b: AppCompatButton) {
            b.isEnabled = true
            b.backgroundTintList = ContextCompat.getColorStateList(context, R.color.colorAccent)
        }
    }

    inner class Disabled : AdvertisementButtonContext {
        override fun update(b: AppCompatButton) {
            b.isEnabled = false
            b.backgroundTintList = ContextCompat.getColorStateList(context, R.color.etna_gray)
        }
    }

    enum class State {
        DISABLED,
        ENABLED
    }

    private val stateMap: HashMap<State, AdvertisementButtonContext> = hashMapOf(
        Pair(State.ENABLED, Enabled()),
        Pair(State.DISABLED, Disabled())
    )
    /**
     * Starts as ENABLED, but no handler runs until setNewState is called, so the button keeps its
     * layout look until then.
     */
    var state = State.ENABLED
        private set

    fun setNewState(newState: State) {
        this.state = newState
        // The map holds a handler for both enum values, so this lookup finds one for any state.
        stateMap[newState]?.update(button)
    }

    override fun setOnClickListener(l: OnClickListener?) {
        button.setOnClickListener(l)
    }
}
