/*
 * Bond control state for a bonded peripheral, showing the delete-bond label with a closed-lock
 * icon.
 */
package com.st.dit.stbletoolbox.views.support.bond

import android.view.View

import androidx.annotation.DrawableRes

import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.activities.BLEActivity

class DeleteBondContext(private val activity: BLEActivity, private val peripheral: Peripheral) : BondContext(activity) {

    override val label: String
        get() = context.getString(R.string.delete_bond)

    override fun bleClick(v: View) {
        // This asks the activity's BLE service to remove the bond and is skipped with no message
        // when mBLEService is null.
        activity.mBLEService?.unbondPeripheral(peripheral)
    }

    @get: DrawableRes
    override val iconRes: Int
        get() = R.drawable.ic_outline_lock_24
}
