package com.st.dit.etnablemodule.entities

import android.bluetooth.BluetoothGatt

/**
 * Each level maps to the BluetoothGatt priority constant returned by getBlePriority.
 */
enum class ConnectionPriority(private val blePriority: Int) {

    Low(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER),  //longer connection intervals
    Balanced(BluetoothGatt.CONNECTION_PRIORITY_BALANCED), //standard connection interval
    Hight(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

    fun getBlePriority() = blePriority
}
