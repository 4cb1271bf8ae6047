/*
 * Contract for a feature table: belongTo claims a characteristic, and getFeature decodes it.
 */
package com.st.dit.etnablemodule.nodes

import com.st.dit.etnablemodule.entities.Peripheral
import java.util.UUID

interface FeatureProvider {
    fun belongTo(uuid: UUID, peripheral: Peripheral): Boolean

    fun getFeature(uuid: UUID): Feature?
}
