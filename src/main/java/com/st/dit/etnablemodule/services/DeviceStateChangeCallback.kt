/*
 * Turns Android GATT callbacks into mapped entities and publishes them on per-device topics
 * through EtnaPublisher, and drives follow-up work on GattManager. A connection change registers
 * the gatt and publishes the new status. It then dispatches on the new state: a connect starts
 * service discovery, whose callback publishes each service and then a completion topic, and a
 * disconnect closes the gatt. Read, write, RSSI and MTU results are published only when the status
 * is GATT_SUCCESS. Failed characteristic and descriptor reads and failed characteristic writes go
 * to the optional event tracer instead. A successful write to the client characteristic
 * configuration descriptor is routed to a handler that publishes the characteristic's notification
 * state.
 */
package com.st.dit.etnablemodule.services

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.extensions.baseUUID
import com.st.dit.etnablemodule.extensions.compareComponents
import com.st.dit.etnablemodule.mappers.EntitiesMapper
import com.st.dit.etnamodule.pubsub.EtnaPublisher
import java.util.UUID

/**
 * Receives gatt callbacks and publishes them on the matching topics
 */
class DeviceStateChangeCallback(private val publisher: EtnaPublisher, private val gattManager: GattManager) : BluetoothGattCallback() {
    private val logTag = DeviceStateChangeCallback::class.simpleName
    /**
     * Optional listener, invoked once per successful characteristic write and before that write's
     * topic is published; it stays silent while null.
     */
    var characteristicWrittenCallback: ((Characteristic) -> Unit)? = null

    private val entitiesMapper = EntitiesMapper()

    /**
     * Keyed by the newState value of a connection change. Other states, such as connecting or
     * disconnecting, have no entry, so for them only the status topic is published.
     */
    private val callbacks = mapOf<Int, (BluetoothDevice) -> Unit>(
            Pair(BluetoothProfile.STATE_CONNECTED, { device -> onPeripheralConnected(device) }),
            Pair(BluetoothProfile.STATE_DISCONNECTED, { device -> onPeripheralDisconnected(device) })
    )

    /**
     * Looked up with descriptor.uuid.toString(), which gives lowercase hex, so the key must use
     * that exact textual form to match. Descriptors with no entry are ignored after a successful
     * write.
     */
    private val descriptorsCallbacks = mapOf<String, (BluetoothGatt, BluetoothGattDescriptor) -> Unit>(
            Pair(GattManager.CLIENT_CHARACTERISTIC_CONFIG, { gatt, descriptor -> onCharacteristicNotificationStatusChanged(gatt,descriptor) })
    )

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        Log.i(logTag, "Device with mac ${gatt.device.address} changes its status in $status and newState $newState")

        // Runs on every state change, disconnects included, and before the per-state handler, so
        // close() in onPeripheralDisconnected acts on a gatt the manager has registered.
        gattManager.registerGatt(gatt)
        // Published for every state change whatever the status, ahead of the connected or
        // disconnected topic.
        publisher.notify(PublishTopics.singleDeviceStatusChanged(gatt.device.address), entitiesMapper.toPeripheral(gatt.device, newState))
        callbacks[newState]?.invoke(gatt.device)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)
        Log.d(logTag, "For peripheral ${gatt.device.address} found ${gatt.services.size} services")
        // Mapped once and reused for the tracer, analytics and the per-service topics, so all
        // three see the same list.
        var services = entitiesMapper.toServices(gatt.services)
        gattManager.bleEventTracer?.discoverServices(gatt.device.address, services)
        gattManager.bleAnalytics?.trackServicesDiscover(entitiesMapper.toPeripheral(gatt.device, BluetoothProfile.STATE_CONNECTED), services)
        services.forEach {
            publisher.notify(PublishTopics.singleDeviceServiceDiscovered(gatt.device.address, it.shortId), it)
        }
        // Sent with a null payload only after every service topic, so subscribers can use it to
        // know the service list is complete.
        publisher.notify(PublishTopics.singleDeviceServiceDiscoveredCompleted(gatt.device.address),null)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, bleCharacteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicRead(gatt, bleCharacteristic, status)

        // Mapped before the status check so the tracer still receives the characteristic when the
        // read fails.
        val characteristic = entitiesMapper.toCharacteristic(bleCharacteristic)
        if(status != BluetoothGatt.GATT_SUCCESS ){
            Log.e(logTag,"onCharacteristicRead manager error result")
            gattManager.bleEventTracer?.characteristicError("Failed to read characteristic",gatt.device.address,characteristic, null)
            return
        }
        // The mapper gets a one-element list and first() takes its result; first() throws
        // NoSuchElementException if the mapper returns an empty list.
        val service = entitiesMapper.toServices(listOf(bleCharacteristic.service)).first()

        Log.d(logTag, "onCharacteristicRead characteristic ${characteristic.shortId}")
        publisher.notify(PublishTopics.singleCharacteristicUpdated(gatt.device.address, service.shortId,characteristic.shortId), characteristic)
    }

    override fun onDescriptorRead(gatt: BluetoothGatt, bleDescriptor: BluetoothGattDescriptor, status: Int) {
        super.onDescriptorRead(gatt, bleDescriptor, status)
        val descriptor = entitiesMapper.toDescriptor(bleDescriptor)
        if(status != BluetoothGatt.GATT_SUCCESS ){
            Log.e(logTag,"onCharacteristicRead manager error result")
            gattManager.bleEventTracer?.descriptorError("Failed to read descriptor",gatt.device.address,descriptor, null)
            return
        }
        val characteristic = entitiesMapper.toCharacteristic(bleDescriptor.characteristic)
        val service = entitiesMapper.toServices(listOf(bleDescriptor.characteristic.service)).first()
        // The topic is built from four parts (device address, service, characteristic and
        // descriptor ids), so subscribers can listen to a single descriptor.
        publisher.notify(PublishTopics.singleDescriptorRead(gatt.device.address, service.shortId,characteristic.shortId,descriptor.shortID),descriptor)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)
        // A failed descriptor write is only logged; no tracer event or topic is produced.
        if(status != BluetoothGatt.GATT_SUCCESS){
            Log.w(logTag,"Error while writing descriptor: ${descriptor.uuid.baseUUID()}")
            return
        }

        descriptorsCallbacks[descriptor.uuid.toString()]?.invoke(gatt, descriptor)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, bleCharacteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(gatt, bleCharacteristic, status)
        val characteristic = entitiesMapper.toCharacteristic(bleCharacteristic)
        if(status != BluetoothGatt.GATT_SUCCESS){
            Log.e(logTag,"onCharacteristicWrite operation failed")
            gattManager.bleEventTracer?.characteristicError("Failed to write value with response", gatt.device.address,characteristic, null)
            return
        }
        characteristicWrittenCallback?.invoke(characteristic)
        // Here the service segment of the topic comes from the service UUID through baseUUID
        // rather than from a mapped service entity.
        publisher.notify(PublishTopics.singleCharacteristicWritten(gatt.device.address, bleCharacteristic.service.uuid.baseUUID(), characteristic.shortId), characteristic)
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        if(status != BluetoothGatt.GATT_SUCCESS){
            Log.e(logTag,"onReadRemoteRssi manager error result")
            return
        }

        // The RSSI travels inside the peripheral payload, not in the topic.
        publisher.notify(PublishTopics.singleDeviceRSSIUpdated(gatt.device.address), entitiesMapper.toPeripheralWithRSSI(gatt.device, rssi))
    }

    private fun onPeripheralConnected(device: BluetoothDevice) {
        val peripheral = entitiesMapper.toPeripheral(device, BluetoothProfile.STATE_CONNECTED)
        publisher.notify(PublishTopics.singleDeviceConnected(peripheral.macAddress), peripheral)
        // Service discovery is started only from a connected state, and its results arrive later
        // in onServicesDiscovered.
        gattManager.discoverServices(device.address)
    }

    private fun onPeripheralDisconnected(device: BluetoothDevice) {
        val peripheral = entitiesMapper.toPeripheral(device, BluetoothProfile.STATE_DISCONNECTED)
        publisher.notify(PublishTopics.singleDeviceDisconnected(peripheral.macAddress), peripheral)
        // The disconnected topic is published before close(), so subscribers are told before the
        // manager releases the gatt.
        gattManager.close(device.address)
    }

    private fun onCharacteristicNotificationStatusChanged(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor) {
        val characteristic = entitiesMapper.toCharacteristic(descriptor.characteristic)
        // The flag is derived from the value just written to the configuration descriptor, so
        // enabling and disabling both produce a publication.
        characteristic.isNotifying = evaluateDescriptor(descriptor)
        publisher.notify(PublishTopics.singleCharacteristicNotificationChanged(gatt.device.address, descriptor.characteristic.service.uuid.baseUUID(), characteristic.shortId), characteristic)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, bleCharacteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicChanged(gatt, bleCharacteristic)
        val characteristic = entitiesMapper.toCharacteristic(bleCharacteristic)
        val serviceUUID = bleCharacteristic.service.uuid.baseUUID()

        // Notification state on each incoming value is taken from the configuration descriptor
        // cached on the characteristic, if it has one.
        val descriptor = bleCharacteristic.descriptors.firstOrNull {
            it.uuid == UUID.fromString(GattManager.CLIENT_CHARACTERISTIC_CONFIG)
        }

        // For example, a cached value equal to ENABLE_NOTIFICATION_VALUE gives true,
        // DISABLE_NOTIFICATION_VALUE gives false, and a characteristic with no configuration
        // descriptor gives false.
        characteristic.isNotifying = descriptor?.let { evaluateDescriptor(it) } ?: false

        publisher.notify(PublishTopics.singleCharacteristicUpdated(gatt.device.address, serviceUUID, characteristic.shortId), characteristic)
    }

    /**
     * Returns true when the descriptor's value matches, as judged by compareComponents, either the
     * indication-enable value or the notification-enable value, so indications and notifications
     * both count as notifying.
     */
    private fun evaluateDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        return if (descriptor.value.compareComponents(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) ||
                descriptor.value.compareComponents(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            true
        } else {
            false
        }
    }

    /**
     * The status is only logged, so the PHY values are published even when the read did not
     * succeed.
     */
    override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyRead(gatt, txPhy, rxPhy, status)
        Log.d(logTag, "onPhyRead txPhy: $txPhy, rxPhy: $rxPhy, status: $status")
        notifyPhy(gatt, txPhy, rxPhy)
    }

    /**
     * As with onPhyRead, the PHY values are published whatever the status.
     */
    override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status)
        Log.d(logTag, "onPhyUpdate txPhy: $txPhy, rxPhy: $rxPhy, status: $status")
        notifyPhy(gatt, txPhy, rxPhy)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        if(status != BluetoothGatt.GATT_SUCCESS){
            Log.e(logTag,"onMtuChanged error result")
            return
        }

        Log.d(logTag, "onMtuChanged mtu: $mtu")
        // The MTU is carried in the topic itself, and the payload is null.
        publisher.notify(PublishTopics.mtuUpdated(gatt.device.address, mtu), null)
    }

    /**
     * Shared by the PHY read and update callbacks; both PHY values are encoded in the topic, and
     * the payload is null.
     */
    private fun notifyPhy(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int) {
        publisher.notify(PublishTopics.phyUpdated(gatt.device.address, txPhy, rxPhy), null)
    }
}
