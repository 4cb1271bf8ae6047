package com.st.dit.etnablemodule.nodes

import android.util.SparseArray
import java.util.UUID

abstract class BaseFeatureProvider : FeatureProvider {
    protected val features = SparseArray<Feature>()

    /**
     * Runs inside the superclass constructor, so initFeatures may touch only features, never
     * subclass fields.
     */
    init {
        initFeatures()
    }

    // the feature mask is stored in the upper 32 bits of the characteristic UUID
    private fun extractFeatureMask(uuid: UUID): Int {
        return (uuid.mostSignificantBits shr 32).toInt()
    }

    protected abstract fun initFeatures()

    override fun getFeature(uuid: UUID): Feature? = features[extractFeatureMask(uuid)]
}
