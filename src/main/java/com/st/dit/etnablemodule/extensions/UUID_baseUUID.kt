package com.st.dit.etnablemodule.extensions

import java.util.UUID

/**
 * Short id of a service, characteristic or descriptor: the UUID's first 32 bits in upper-case hex,
 * at least four digits, e.g. 0000180d-0000-1000-8000-00805f9b34fb gives "180D" and the vendor UUID
 * 0000fe41-8e22-4541-9d4c-21edae82ed19 gives "FE41", while the ST feature characteristic
 * 00800000-0001-11e1-ac36-0002a5d5c51b gives "800000".
 */
fun UUID.baseUUID(): String = String.format("%04X", mostSignificantBits ushr 32)
