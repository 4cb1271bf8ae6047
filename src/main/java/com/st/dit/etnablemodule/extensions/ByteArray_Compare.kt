package com.st.dit.etnablemodule.extensions

/**
 * Compare the two byte arrays and return true if they are equal component by component
 *
 * @param other Other byte array to be compared against
 */
fun ByteArray.compareComponents(other:ByteArray): Boolean{
    // Checking size first keeps idx inside this array's bounds.
    if(this.size != other.size) return false

    var idx = 0
    return other.all {
        this[idx++] == it
    }
}
