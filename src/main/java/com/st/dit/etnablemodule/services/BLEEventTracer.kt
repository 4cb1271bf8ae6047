/*
 * Receives trace calls for the steps of Bluetooth work: scanning, connection, service and
 * characteristic discovery, reads, writes, notifications, bonding and errors. BLEService calls
 * startScan and stopScan after publishing the matching scan event, and a subclass receives the
 * tracer through onEventTracer.
 */
package com.st.dit.etnablemodule.services

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.entities.Service

interface BLEEventTracer {
    fun startScan()
    fun stopScan()
    fun peripheralDiscovered(peripheral: Peripheral)
    fun peripheralConnection(msg: String, peripheral: Peripheral)
    fun peripheralDisconnection(msg: String, peripheral: Peripheral)
    fun discoverCharacteristics(service: Service)
    fun writeValueForCharacteristic(msg: String, characteristic: Characteristic)
    fun discoverServices(peripheralAddress: String, services: List<Service>)
    fun updateNotificationState(msg: String, characteristic: Characteristic)
    fun updateValueForCharacteristic(msg: String, characteristic: Characteristic)
    fun readValueForCharacteristic(peripheralAddress: String, characteristic: Characteristic)
    fun refreshPeripheral(peripheral: Peripheral)
    fun peripheralBonded(peripheral: Peripheral)
    fun peripheralUnbonded(peripheral: Peripheral)
    /**
     * Two overloads let an error be traced with the full peripheral or with just its address, when
     * only that is at hand.
     */
    fun peripheralError(message: String, peripheral: Peripheral, error: String?)
    fun peripheralError(message: String, peripheralAddress: String, error: String?)
    /**
     * The error argument is nullable, so a failure can be reported without any error text.
     */
    fun characteristicError(message: String, peripheralAddress: String, characteristic: Characteristic, error: String?)
    fun descriptorError(message: String, peripheralAddress: String, descriptor: Descriptor, error: String?)
    fun peripheralBondingError(peripheral: Peripheral, error: String?)
    fun peripheralUnbondingError(peripheral: Peripheral, error: String?)
    fun readValueForDescriptor(descriptor: Descriptor)
}
