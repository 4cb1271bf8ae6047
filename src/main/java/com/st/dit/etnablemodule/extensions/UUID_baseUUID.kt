package com.st.dit.etnablemodule.extensions

import java.util.UUID

/**
 * Short id of a service, characteristic or descriptor: the 16-bit part of the UUID as four
 * upper-case hex digits, e.g. 0000180d-0000-1000-8000-00805f9b34fb gives "180D". A vendor UUID
 * gives the same digits: 0000fe41-8e22-4541-9d4c-21edae82ed19 gives "FE41".
 */
fun UUID.baseUUID(): String = String.format("%04X", (mostSignificantBits shr 32) and 0xFFFF)
