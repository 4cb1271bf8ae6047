/*
 * Keeps one BluetoothGatt per peripheral MAC address and turns requests on the app's own
 * Characteristic, Descriptor and Peripheral objects into Android GATT calls. A connection must be
 * passed to registerGatt before any other method can reach it, and a MAC with no registered gatt
 * makes each public method do nothing. Characteristic and descriptor requests first find the
 * platform object by matching UUID strings against the gatt's discovered services, so service
 * discovery must have finished before then. Lookup failures raise a private
 * EntityNotFoundException, which the public methods catch and log, and most of them also report it
 * to bleEventTracer when one is set.
 */
package com.st.dit.etnablemodule.services

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.ConnectionPriority
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnamodule.pubsub.EtnaPublisher

import java.util.UUID

/**
 * Built only through getInstance, so one manager and one publisher thread serve the whole process.
 */
class GattManager private constructor(context: Context) {
    private val logTag = GattManager::class.simpleName!!
    private val publisher: EtnaPublisher
    /**
     * Keyed by BluetoothDevice address, so registering a second gatt for the same device replaces
     * the first. No method here removes an entry, and close leaves the closed gatt in the map.
     */
    private val gattsMap = HashMap<String, BluetoothGatt>()
    var bleAnalytics: BLEAnalytics? = null
    var bleEventTracer: BLEEventTracer? = null


    companion object {
        private var instance: GattManager? = null
        /**
         * This is the standard Client Characteristic Configuration descriptor (0x2902) written in
         * full Bluetooth base UUID form. setNotificationState writes it to turn notifications and
         * indications on or off.
         */
        var CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"
            private set

        /**
         * Only the first call's context is used to build the instance. Later calls ignore their
         * argument and return the same object.
         */
        fun getInstance(context: Context): GattManager {
            if (instance == null)
                instance = this.run {
                    GattManager(context)
                }
            return instance!!
        }
    }

    init {
        // The thread is started before its looper is read, because a thread that has not started
        // has no looper. The publisher's handler then runs on this background thread, not on the
        // caller's.
        val handlerThread = HandlerThread("BLEServiceHandlerThread")
        handlerThread.start()
        val handler = Handler(handlerThread.looper)
        this.publisher = EtnaPublisher(context, handler)

    }

    fun registerGatt(gatt: BluetoothGatt) {
        gattsMap[gatt.device.address] = gatt
    }

    /**
     * disconnect drops the link but keeps the gatt usable for a reconnect. close releases it, so
     * after close the stored gatt should not be used again.
     */
    fun disconnect(macAddress: String) {
        val gatt = gattsMap[macAddress]
        if (gatt != null) {
            gatt.disconnect()
        }
    }

    fun close(macAddress: String) {
        val gatt = gattsMap[macAddress]
        if (gatt != null) {
            gatt.close()
        }
    }


    fun discoverServices(macAddress: String) {
        try {

            val gatt = gattsMap[macAddress]
            // When no gatt is registered, the safe call skips discovery without any log or tracer
            // report.
            gatt?.discoverServices()

        } catch (ex: EntityNotFoundException) {
            Log.e(logTag, ex.localizedMessage!!)
            bleEventTracer?.peripheralError("Failed to discover services",
                macAddress, ex.localizedMessage)
        }
    }

    fun readRSSI(macAddress: String) {
        try {
            val gatt = gattsMap[macAddress]
            gatt?.readRemoteRssi()
        } catch (ex: EntityNotFoundException) {
            Log.e(logTag, ex.localizedMessage!!)

            bleEventTracer?.peripheralError("Failed to read RSSI",
                macAddress, ex.localizedMessage)
        }
    }

    fun refreshPHY(macAddress: String) {
        val gatt = gattsMap[macAddress]
        // readPhy exists only from API 26 (O). On older devices, or with no registered gatt, the
        // call is skipped without any report.
        if (gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gatt.readPhy()
        }
    }


    fun readCharacteristicValue(characteristic: Characteristic) {
        try {
            val bleCharacteristic: BluetoothGattCharacteristic =
                retrieveBLECharacteristic(characteristic)
            val gatt = gattsMap[characteristic.service.peripheral.macAddress]
            gatt?.readCharacteristic(bleCharacteristic)
        } catch (ex: EntityNotFoundException) {
            Log.e(logTag, "Exception in readCharacteristicValue: ${ex.message}")

            bleEventTracer?.characteristicError("Failed to read characteristic",
                characteristic.service.peripheral.macAddress,
                characteristic, ex.localizedMessage)

        }
    }

    fun writeCharacteristicValue(
        characteristic: Characteristic,
        value: ByteArray,
        writeType: Int
    ) {
        try {
            val bleCharacteristic: BluetoothGattCharacteristic =
                retrieveBLECharacteristic(characteristic)
            // The value and write type are set on the platform characteristic object itself before
            // the write is queued. Whatever was set there before is overwritten.
            bleCharacteristic.value = value
            bleCharacteristic.writeType = writeType
            val gatt = gattsMap[characteristic.service.peripheral.macAddress]
            gatt?.writeCharacteristic(bleCharacteristic)

        } catch (ex: EntityNotFoundException) {
            Log.e(logTag, ex.localizedMessage!!)

            bleEventTracer?.characteristicError("Failed to write value",
                characteristic.service.peripheral.macAddress,
                characteristic, ex.localizedMessage)

        }
    }

    fun setNotificationState(characteristic: Characteristic, enable: Boolean) {
        try {
            val bleCharacteristic: BluetoothGattCharacteristic =
                retrieveBLECharacteristic(characteristic)
            val gatt = gattsMap[characteristic.service.peripheral.macAddress]
            if (gatt != null) {

                // With enable true and canIndicate true the indication value is chosen. With
                // enable true on a characteristic that cannot indicate, the notification value is
                // chosen. With enable false the disable value is used either way.
                val value =
                    if (enable) {
                        if (characteristic.canIndicate)
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        else
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

                    } else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                // A characteristic without a 0x2902 descriptor throws here. The exception is
                // caught below and reported as a failed notification-state update, and nothing is
                // written.
                val descriptor = bleCharacteristic
                    .getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))
                    ?: throw EntityNotFoundException("Client configuration descriptor not found for characteristic id ${characteristic.id}")
                try {
                    descriptor.value = value
                } catch (ex: Exception)
                {
                    Log.e(logTag, "Exception while writing descriptor")
                }
                // The descriptor write asks the remote device to start or stop sending.
                // setCharacteristicNotification then turns local delivery of those updates on or
                // off.
                gatt.writeDescriptor(descriptor)

                // isNotifying changes only when the local call returns true. The topic built here
                // is only logged, not published.
                if (gatt.setCharacteristicNotification(bleCharacteristic, enable)) {
                    val topic = PublishTopics.singleCharacteristicNotificationChanged(
                        characteristic.service.peripheral.macAddress,
                        descriptor.characteristic.service.uuid.toString(), characteristic.shortId
                    )

                    characteristic.isNotifying = enable

                    Log.d(logTag, "Notify topic $topic")
                }
            }
        } catch (ex: EntityNotFoundException) {
            Log.e(logTag, ex.localizedMessage!!)

            bleEventTracer?.characteristicError("Failed to update notification state",
                characteristic.service.peripheral.macAddress,
                characteristic, ex.localizedMessage)

        }
    }

    /**
     * Unlike the characteristic methods, a failed lookup here is only logged and never reaches
     * bleEventTracer.
     */
    fun readDescriptorValue(descriptor: Descriptor) {
        val gatt = gattsMap[descriptor.characteristic.service.peripheral.macAddress]
        if (gatt != null) {
            try {
                val bleDescriptor = retrieveBLEDescriptor(descriptor)
                gatt.readDescriptor(bleDescriptor)
            } catch (ex: EntityNotFoundException) {
                Log.e(logTag, ex.message)
            }
        }
    }


    /**
     * createBond starts pairing; how it ends is reported by the platform, not here.
     */
    fun bondPeripheral(peripheral: Peripheral) {
        val gatt = gattsMap[peripheral.macAddress]
        if (gatt != null) {
            gatt.device.createBond()
        }
    }

    fun unbondPeripheral(peripheral: Peripheral) {
        val gatt = gattsMap[peripheral.macAddress]
        if (gatt != null) {
            try {
                val device = gatt.device
                // removeBond is not public API, so it is called via reflection
                device::class.java.getMethod("removeBond").invoke(device)
            } catch (ex: Exception) {
                Log.e(logTag, "Exception while unbonding  ${ex.message}")

            }
        }
    }

    fun setConnectionPriority(peripheral: Peripheral, priority: ConnectionPriority) {
        val gatt = gattsMap[peripheral.macAddress]
        if (gatt != null) {
            gatt.requestConnectionPriority(priority.getBlePriority())
        }
    }

    fun setNewMtu(peripheral: Peripheral, mtu: Int) {
        val gatt = gattsMap[peripheral.macAddress]
        if (gatt != null) {
            // The mtu is only requested; the size actually agreed is reported through the gatt
            // callback.
            gatt.requestMtu(mtu)
        }
    }


    /**
     * Looks up the gatt, then the service, then the characteristic, throwing at the first miss.
     * Service and characteristic ids must equal UUID.toString() exactly, which is lowercase, so an
     * uppercase id like "0000180F-…" would not match.
     */
    @Throws(EntityNotFoundException::class)
    private fun retrieveBLECharacteristic(characteristic: Characteristic): BluetoothGattCharacteristic {

        val gatt = gattsMap[characteristic.service.peripheral.macAddress]

        gatt ?: throw EntityNotFoundException("Device not found for macAddress ${characteristic.service.peripheral.macAddress}")

        val bleService =
            gatt.services
                .find { s -> s.uuid.toString() == characteristic.service.id }
                ?: throw EntityNotFoundException("Service not found for  peripheral  with macAddress ${characteristic.service.peripheral.macAddress}, and " + "service id ${characteristic.service.id}")

        return bleService.characteristics
            .find { s -> s.uuid.toString() == characteristic.id }
            ?: throw EntityNotFoundException("Characteristic not found for  peripheral  with macAddress ${characteristic.service.peripheral.macAddress}, " + "service id ${characteristic.service.id},and characteristic id ${characteristic.id}")
    }

    @Throws(EntityNotFoundException::class)
    private fun retrieveBLEDescriptor(descriptor: Descriptor): BluetoothGattDescriptor {

        val bleCharacteristic = retrieveBLECharacteristic(descriptor.characteristic)

        // Descriptor ids are compared ignoring case, unlike the service and characteristic ids
        // above.
        val bleDescriptor = bleCharacteristic.descriptors.firstOrNull { it.uuid.toString().equals(descriptor.id, true) }

        bleDescriptor ?: throw EntityNotFoundException("Descriptor not found for  peripheral with macAddress ${descriptor.characteristic.service.peripheral.macAddress}, " + "service id ${descriptor.characteristic.service.id}, characteristic id ${descriptor.characteristic.id} " + "and descriptor id ${descriptor.id}")

        return bleDescriptor
    }

    /**
     * Thrown only by the two lookup helpers and by setNotificationState, and never leaves this
     * class.
     */
    private class EntityNotFoundException(message: String) : Exception(message)
}
