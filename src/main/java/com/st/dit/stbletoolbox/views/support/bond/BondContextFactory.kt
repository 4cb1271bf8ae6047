/*
 * Picks the bond control's state from the peripheral's flags. isBonded is checked first, so a
 * peripheral flagged both bonded and bonding gets DeleteBondContext, and a peripheral with neither
 * flag gets BondPeripheralContext.
 */
package com.st.dit.stbletoolbox.views.support.bond

import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.stbletoolbox.activities.BLEActivity

class BondContextFactory {
    companion object {
        fun getContext(bleActivity: BLEActivity, peripheral: Peripheral): BondContext {
            return when {
                peripheral.isBonded -> DeleteBondContext(bleActivity, peripheral)
                peripheral.isBonding -> BondingContext(bleActivity)
                else -> BondPeripheralContext(bleActivity, peripheral)
            }
        }
    }
}
