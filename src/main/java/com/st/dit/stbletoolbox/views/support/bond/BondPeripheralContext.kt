/*
 * Bond control state for a peripheral that is neither bonded nor bonding, showing the bond label
 * and an open-lock icon.
 */
package com.st.dit.stbletoolbox.views.support.bond

import android.view.View

import androidx.annotation.DrawableRes

import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.activities.BLEActivity

class BondPeripheralContext(private val activity: BLEActivity, private val peripheral: Peripheral) : BondContext(activity) {

    override val label: String
        get() = activity.getString(R.string.bond)

    override fun bleClick(v: View) {
        // Nothing happens when the activity has no BLE service, because mBLEService is null.
        activity.mBLEService?.bondPeripheral(peripheral)
    }

    @get: DrawableRes
    override val iconRes: Int
        get() = R.drawable.ic_outline_lock_open_24
}
