/*
 * Bond control state while bonding is under way: it shows the bonding label with a closed-lock
 * icon, and a tap does nothing.
 */
package com.st.dit.stbletoolbox.views.support.bond

import android.content.Context
import android.view.View

import androidx.annotation.DrawableRes

import com.st.dit.stbletoolbox.R

class BondingContext(context: Context) : BondContext(context) {

    override val label: String
        get() = context.getString(R.string.bonding)

    override fun bleClick(v: View) {
        // Peripheral is in bonding, do nothing
    }

    @get: DrawableRes
    override val iconRes: Int
        get() = R.drawable.ic_outline_lock_24
}
