package com.st.dit.etnablemodule

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.ConnectionPriority
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnamodule.common.EtnaPromise

/**
 * Contract for the BLE operations used by this module. Calls returning an EtnaPromise complete
 * asynchronously with the affected characteristic, descriptor, peripheral or MTU, while the
 * Boolean queries answer synchronously. startScan, stopScan, setConnectionPriority and
 * setCharacteristicWriteCallback return nothing, so their outcome is not reported through their
 * return value.
 */
interface BLEManager {

    /**
     * Read the data from given characteristic.
     * @param characteristic characteristic from which read data
     * @returns a promise with the characteristic with updated value
     */
    fun readCharacteristicValue(characteristic: Characteristic): EtnaPromise<Characteristic>

    /**
     * Check if bluetooth is enabled on the device
     * @returns true if bluetooth is enabled, false otherwise
     */
    fun isBluetoothEnabled(): Boolean

    /**
     * Allows you to set a method that's called when something has been written to a BLE characteristic.
     * @param characteristicWriteCallback The callback to be called after your call to the writing methods.
     */
    fun setCharacteristicWriteCallback(characteristicWriteCallback: ((Characteristic) -> Unit)?)

    /**
     * Check if PHY 2M is supported.
     * @return true if supported
     */
    fun isPHY2supported(): Boolean

    /**
     * Write data to given characteristic.
     * @param characteristic characteristic on which write data is needed
     * @param value value to write
     * @return a promise with the written characteristic
     */
    fun writeCharacteristicValueWithResponse(characteristic: Characteristic, value: ByteArray): EtnaPromise<Characteristic>

    /**
     * Same parameters and promise type as writeCharacteristicValueWithResponse, so callers can
     * switch between the two write modes without changing how they consume the result.
     */
    fun writeCharacteristicValueWithoutResponse(characteristic: Characteristic, value: ByteArray): EtnaPromise<Characteristic>

    /**
     * Takes no write-mode argument, so the mode used is decided by the implementation. Callers
     * that depend on a specific mode use one of the two explicit methods above.
     */
    fun writeValue(characteristic: Characteristic, value: ByteArray): EtnaPromise<Characteristic>

    /**
     * Set the notifications state to the given characteristic.
     *
     * @param characteristic The characteristic to enable/disable notification
     * @param enabled `true` to enable notifications, `false` to disable notifications
     * @return a promise with the characteristic
     */
    fun setCharacteristicNotificationState(characteristic: Characteristic, enabled: Boolean): EtnaPromise<Characteristic>

    /**
     * Read the content of given descriptor
     * @param descriptor descriptor to read
     * @return a promise with the descriptor itself
     */
    fun readDescriptorValue(descriptor: Descriptor): EtnaPromise<Descriptor>

    /**
     * Start perform a BLE scan
     */
    fun startScan()

    /**
     * Stop BLE scan
     */
    fun stopScan()

    /**
     * Check if this device is scanning for devices
     * @return true if a scan is running, false otherwise
     */
    fun isScanning(): Boolean

    /**
     * Asynchronous connection method.
     * @param peripheral which device must be connected
     * @return a promise with the peripheral
     */
    fun connectPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral>

    /**
     * Remove the bond with a currently bonded peripheral.
     * @param peripheral device to unbond
     * @return a promise with the peripheral
     */
    fun unbondPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral>

    /**
     * Perform the bond procedure on given device.
     * @param peripheral peripheral to bond
     * @return a promise with the peripheral
     */
    fun bondPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral>

    /**
     * Disconnect the bluetooth device.
     * @param peripheral device to disconnect
     * @return a promise with the peripheral
     */
    fun disconnectPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral>

    /**
     * Refresh the given peripheral.
     */
    fun refreshPeripheral(peripheral: Peripheral): Boolean

    /**
     * Ask to change the current connection MTU.
     * @param peripheral peripheral
     * @param mtu new MTU
     * @return mtu requested
     */
    fun requestMtu(peripheral: Peripheral, mtu: Int): EtnaPromise<Int>

    /**
     * Updates the connection priority with the connected [Peripheral].
     *
     * @param connectionPriority The connection speed that the developer wants
     */
    fun setConnectionPriority(peripheral: Peripheral, connectionPriority: ConnectionPriority)
}
