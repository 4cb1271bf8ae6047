/*
 * Parses hex text, spaces removed, two digits per byte, e.g. "0A FF" gives 10 and -1; an odd last
 * digit is dropped.
 */
package com.st.dit.stbletoolbox.extensions

fun String.hexStringToByteArray(): ByteArray {
    val hexString = this.replace(" ", "")
    val len = hexString.length / 2
    val data = ByteArray(len)
    for (i in 0 until len) {
        data[i] = hexString.substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
    return data
}
