package com.st.dit.etnablemodule.profiles.glucose

enum class MedicationId {
    /**
     * Fast acting insulin
     */
    rapidActingInsulin,

    /**
     * Short acting insulin
     */
    shortActingInsulin,

    /**
     * Intermediate acting insulin
     */
    intermediateActingInsulin,

    /**
     * Long acting insulin
     */
    longActingInsulin,

    /**
     * Pre-mixed insulin
     */
    premixedInsulin;

    /**
     * This relies on declaration order and never yields 0. For example, rapidActingInsulin maps to
     * 1 and premixedInsulin to 5.
     */
    fun toByte(): Byte {
        return (this.ordinal + 1).toByte()
    }
}
