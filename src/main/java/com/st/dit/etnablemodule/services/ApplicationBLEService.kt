/*
 * Wraps Android BLE calls so that most peripheral operations return an EtnaPromise. Each promise
 * subscribes to a publisher topic for one device, characteristic or descriptor, sends the request
 * through GattManager, and resolves with the object carried by the matching event. The promises
 * run on operationHandler and time out after promiseTimeout, except requestMtu, which uses 1000.
 * Most of them report rejections to bleEventTracer, and every subscribing promise drops its
 * subscription in finally. onCreate must run before any operation, because it builds the shared
 * DeviceStateChangeCallback and the bond receiver, both given the same publisher the promises
 * listen on.
 */
package com.st.dit.etnablemodule.services

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.ConnectionPriority
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.mappers.EntitiesMapper
import com.st.dit.etnamodule.common.EtnaPromise
import com.st.dit.etnamodule.common.EtnaPromiseTimeoutException

import java.util.UUID

class ApplicationBLEService : BLEService() {

    private val logTag = ApplicationBLEService::class.simpleName
    /**
     * One instance is shared by startScan and stopScan, so stopScan unregisters exactly the
     * callback that startScan registered.
     */
    private val scanCallback: ScanCallback = BLEScanCallback()
    /**
     * This flag is only written inside posted tasks, so isScanning reports the last request that
     * ran, not the scanner's state. It becomes true even when bluetoothScanner is null and nothing
     * is scanning.
     */
    private var scanning: Boolean = false

    /**
     * Both lateinit fields are set in onCreate. Calling setCharacteristicWriteCallback or
     * connectPeripheral before then throws UninitializedPropertyAccessException.
     */
    private lateinit var deviceStateChangeCallback: DeviceStateChangeCallback
    private lateinit var bondBroadcastReceiver: BondBroadcastReceiver

    private val entitiesMapper: EntitiesMapper = EntitiesMapper()
    /**
     * Timeout handed to every EtnaPromise built here except the one in requestMtu.
     */
    private val promiseTimeout: Long = 10000
    private val gattManager = GattManager.getInstance(this)
    /**
     * Built on first use without synchronization (NONE). It stays null on hardware without
     * Bluetooth, and every caller below treats null as unavailable.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager =
            getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }
    /**
     * The scanner is looked up again on each access, because Android returns null while Bluetooth
     * is off. A scan requested then does nothing and raises no error.
     */
    private val bluetoothScanner: BluetoothLeScanner?
        get() {
            return bluetoothAdapter?.bluetoothLeScanner
        }

    override fun isBluetoothEnabled() = bluetoothAdapter?.isEnabled ?: false

    override fun isScanning(): Boolean
        = scanning

    override fun onCreate() {
        super.onCreate()
        deviceStateChangeCallback = DeviceStateChangeCallback(publisher, gattManager)
        bondBroadcastReceiver = BondBroadcastReceiver(publisher)
        // The receiver is registered in onCreate and unregistered in onDestroy, so bond events
        // only reach the publisher while the service exists.
        registerReceiver(
            bondBroadcastReceiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        )
        Log.i(logTag, "On creating service")
    }

    override fun onDestroy() {
        Log.i(logTag, "On destroying service")
        unregisterReceiver(bondBroadcastReceiver)
        super.onDestroy()
    }

    override fun onEventTracer(bleEventTracer: BLEEventTracer?) {
        gattManager.bleEventTracer = bleEventTracer
    }

    override fun onSetAnalytics(bleAnalytics: BLEAnalytics?) {
        gattManager.bleAnalytics = bleAnalytics
    }

    override fun startScan() {
        // Posting keeps scan start and stop in order with the GATT operations on operationHandler.
        // The scanning flag therefore changes after this method has already returned.
        operationHandler.post {
            Log.i(logTag, "Starting peripherals scan ")
            scanning = true
            bluetoothScanner?.startScan(scanCallback)
            super.startScan()
        }
    }

    override fun stopScan() {
        operationHandler.post {
            Log.i(logTag, "Stopping discovery")
            scanning = false
            bluetoothScanner?.stopScan(scanCallback)
            super.stopScan()
        }
    }

    override fun connectPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        // Set inside the executor and read in finally. If the executor throws before subscribing,
        // it stays null and finally has nothing to remove.
        var subscriptionIdentifier: UUID? = null

        return EtnaPromise<Peripheral>(promiseTimeout, operationHandler,
            { resolve, _ ->
                Log.i(logTag, "Connecting to peripheral with macAddress ${peripheral.macAddress}")

                // getRemoteDevice needs a valid MAC string. A missing adapter throws
                // NullPointerException here, before any subscription exists.
                val bluetoothDevice =
                    bluetoothAdapter?.getRemoteDevice(peripheral.macAddress)
                        ?: throw NullPointerException()

                bleEventTracer?.peripheralConnection("Connecting to peripheral", peripheral)

                // The subscription is made before connectGatt so that a fast connection event
                // cannot arrive before anyone is listening. The payload is resolved in place of
                // the argument peripheral.
                subscriptionIdentifier = publisher.subscribe(
                    PublishTopics.singleDeviceConnected(peripheral.macAddress), { _, parcelable ->
                        val connectedPeripheral: Peripheral = parcelable as Peripheral
                        bleAnalytics?.trackConnection(peripheral)
                        resolve(connectedPeripheral)
                    }
                )
                // autoConnect is false, so this is a direct connection attempt. The single
                // deviceStateChangeCallback receives the GATT events of every connected device.
                bluetoothDevice.connectGatt(this, false, deviceStateChangeCallback)
            }).onRejected {
            // Only a timeout gets the reason text "Operation timeout". Every other rejection is
            // traced with a null reason.
            bleEventTracer?.peripheralError(
                "Connection to peripheral failed", peripheral.macAddress,
                when (it) {
                    is EtnaPromiseTimeoutException -> "Operation timeout"
                    else -> null
                }
            )
        }.finally {
            // Runs on success, rejection or timeout, so a late event cannot reach a promise that
            // is already settled and listeners do not pile up.
            subscriptionIdentifier?.let { this.publisher.unsubscribe(it) }
        }
    }

    override fun disconnectPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        var subscriptionIdentifier: UUID? = null

        return EtnaPromise<Peripheral>(promiseTimeout, operationHandler,
            { resolve, _ ->
                Log.i(
                    logTag,
                    "Disconnecting from peripheral with macAddress ${peripheral.macAddress}"
                )

                bleEventTracer?.peripheralDisconnection("Disconnecting to peripheral", peripheral)

                val bluetoothDevice =
                    bluetoothAdapter?.getRemoteDevice(peripheral.macAddress)
                        ?: throw NullPointerException()

                subscriptionIdentifier = publisher.subscribe(
                    PublishTopics.singleDeviceDisconnected(peripheral.macAddress),
                    { _, parcelable ->
                        resolve(parcelable as Peripheral)
                    }
                )

                // Disconnects by address through gattManager. The promise resolves only when the
                // disconnected topic for this MAC fires.
                gattManager.disconnect(bluetoothDevice.address)
            }).onRejected {
            bleEventTracer?.peripheralError(
                "Disconnection from peripheral failed", peripheral.macAddress,
                when (it) {
                    is EtnaPromiseTimeoutException -> "Operation timeout"
                    else -> null
                }
            )
        }.finally {
            subscriptionIdentifier?.let { this.publisher.unsubscribe(it) }
        }
    }

    override fun readCharacteristicValue(characteristic: Characteristic): EtnaPromise<Characteristic> {
        var subscriptionIdentifier: UUID? = null

        return EtnaPromise<Characteristic>(promiseTimeout, operationHandler,
            { resolve, _ ->
                Log.i(logTag, "Reading characteristic value for: " + characteristic.id)

                bleEventTracer?.updateValueForCharacteristic(
                    "Reading characteristic value",
                    characteristic
                )

                // The topic is keyed by peripheral MAC, service shortId and characteristic
                // shortId. Any value update for that characteristic, including a notification,
                // resolves this read.
                subscriptionIdentifier = publisher.subscribe(
                    PublishTopics.singleCharacteristicUpdated(
                        characteristic.service.peripheral.macAddress,
                        characteristic.service.shortId,
                        characteristic.shortId
                    ), { _, parcelable ->
                        run {
                            // Resolves with the Characteristic carried by the event, which holds
                            // the freshly read value, not the one passed in.
                            resolve(parcelable as Characteristic)
                        }
                    })

                gattManager.readCharacteristicValue(characteristic)
            }).onRejected {
            bleEventTracer?.characteristicError(
                "Read characteristic value failed", characteristic.service.peripheral.macAddress,
                characteristic, when (it) {
                    is EtnaPromiseTimeoutException -> "Operation timeout"
                    else -> null
                }
            )
        }.finally {
            subscriptionIdentifier?.let { this.publisher.unsubscribe(it) }
        }
    }

    override fun setCharacteristicNotificationState(
        characteristic: Characteristic,
        enabled: Boolean
    ): EtnaPromise<Characteristic> {
        var subscriptionIdentifier: UUID? = null

        return EtnaPromise<Characteristic>(promiseTimeout, operationHandler,
            { resolve, _ ->
                Log.i(
                    logTag,
                    "Setting notification state as " + enabled + " for characteristic value for: " +
                            characteristic.shortId
                )

                bleEventTracer?.updateNotificationState(
                    "Updating notification state", characteristic
                )

                // Same three-part key as the read topic, but this topic fires only when the
                // notification state has changed.
                val topic = PublishTopics.singleCharacteristicNotificationChanged(
                    characteristic.service.peripheral.macAddress,
                    characteristic.service.shortId,
                    characteristic.shortId
                )

                subscriptionIdentifier = publisher.subscribe(
                    topic,
                    { _, parcelable -> resolve(parcelable as Characteristic) })

                // The state is changed only after the subscription exists. The resolved
                // Characteristic comes from the event.
                gattManager.setNotificationState(characteristic, enabled)
            }).onRejected {
            bleEventTracer?.characteristicError(
                "Change notification state failed", characteristic.service.peripheral.macAddress,
                characteristic, when (it) {
                    is EtnaPromiseTimeoutException -> "Operation timeout"
                    else -> null
                }
            )
        }.finally {
            subscriptionIdentifier?.let { this.publisher.unsubscribe(it) }
        }
    }

    override fun writeCharacteristicValueWithResponse(
        characteristic: Characteristic,
        value: ByteArray
    ): EtnaPromise<Characteristic> {
        var subscriptionIdentifier: UUID? = null

        return EtnaPromise<Characteristic>(promiseTimeout, operationHandler,
            { resolve, _ ->
                bleEventTracer?.writeValueForCharacteristic(
                    "Writing value with response",
                    characteristic
                )

                subscriptionIdentifier = publisher.subscribe(
                    PublishTopics.singleCharacteristicWritten(
                        characteristic.service.peripheral.macAddress,
                        characteristic.service.shortId,
                        characteristic.shortId
                    ), { _, parcelable ->
                        resolve(parcelable as Characteristic)
                    })

                // WRITE_TYPE_DEFAULT asks the peripheral to acknowledge. The promise resolves when
                // the written topic fires or times out after promiseTimeout.
                gattManager.writeCharacteristicValue(
                    characteristic,
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                )
            }).onRejected {
            bleEventTracer?.characteristicError(
                "Write characteristic value with response failed",
                characteristic.service.peripheral.macAddress,
                characteristic, when (it) {
                    is EtnaPromiseTimeoutException -> "Operation timeout"
                    else -> null
                }
            )
        }.finally {
            subscriptionIdentifier?.let { this.publisher.unsubscribe(it) }
        }
    }

    override fun writeCharacteristicValueWithoutResponse(
        characteristic: Characteristic,
        value: ByteArray
    ): EtnaPromise<Characteristic> {
        return EtnaPromise<Characteristic>(promiseTimeout, operationHandler,
            { resolve, _ ->
                bleEventTracer?.writeValueForCharacteristic(
                    "Writing value without response", characteristic
                )

                // No subscription is made: the promise resolves right after the write is handed to
                // gattManager. There is no onRejected tracing or cleanup.
                gattManager.writeCharacteristicValue(
                    characteristic,
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )
                // The local value is updated before the peripheral confirms anything, since a
                // no-response write has no confirmation.
                characteristic.value = value
                resolve(characteristic)
            })
    }

    override fun writeValue(
        characteristic: Characteristic,
        value: ByteArray
    ): EtnaPromise<Characteristic> {
        // canWrite chooses the path. For example, canWrite true gives an acknowledged write
        // bounded by promiseTimeout, while false gives a no-response write that resolves at once.
        return if (characteristic.canWrite) {
            writeCharacteristicValueWithResponse(characteristic, value)
        } else {
            writeCharacteristicValueWithoutResponse(characteristic, value)
        }
    }

    override fun readDescriptorValue(descriptor: Descriptor): EtnaPromise<Descriptor> {
        var subscriptionIdentifier: UUID? = null

        // Taken outside the executor so that onRejected can build the MAC and ids for tracing.
        val characteristic = descriptor.characteristic

        // The topic adds the descriptor shortID to the peripheral, service and characteristic key,
        // so reads of sibling descriptors resolve separately.
        return EtnaPromise<Descriptor>(promiseTimeout, operationHandler, { resolve, _ ->
            Log.i(logTag, "Reading descriptor value for: " + descriptor.shortID)

            bleEventTracer?.readValueForDescriptor(descriptor)

            subscriptionIdentifier = publisher.subscribe(
                PublishTopics.singleDescriptorRead(
                    characteristic.service.peripheral.macAddress,
                    characteristic.service.shortId,
                    characteristic.shortId,
                    descriptor.shortID
                ), { _, parcelable ->
                    resolve(parcelable as Descriptor)
                })

            gattManager.readDescriptorValue(descriptor)

        }).onRejected {
            bleEventTracer?.descriptorError(
                "Descriptor value read failed",
                characteristic.service.peripheral.macAddress,
                descriptor, when (it) {
                    is EtnaPromiseTimeoutException -> "Operation timeout"
                    else -> null
                }
            )
        }.finally {
            subscriptionIdentifier?.let { this.publisher.unsubscribe(it) }
        }
    }

    /**
     * Returns false on any exception, including a missing adapter. True only means the RSSI read,
     * service discovery and PHY refresh were issued in that order, not that they finished.
     */
    override fun refreshPeripheral(peripheral: Peripheral) = try {
        val bluetoothDevice =
            bluetoothAdapter?.getRemoteDevice(peripheral.macAddress) ?: throw NullPointerException()
        bleEventTracer?.refreshPeripheral(peripheral)
        gattManager.readRSSI(bluetoothDevice.address)
        gattManager.discoverServices(bluetoothDevice.address)
        gattManager.refreshPHY(bluetoothDevice.address)
        true
    } catch (e: Exception) {
        false
    }

    override fun bondPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        // BOND_BONDED is part of the topic, so only a change into the bonded state resolves the
        // promise. Other bond changes are ignored until the timeout.
        return changeBondStatus(
            peripheral,
            BluetoothDevice.BOND_BONDED
        ) { gattManager.bondPeripheral(it) }.onResolved {
            bleEventTracer?.peripheralBonded(peripheral)
        }.onRejected {
            bleEventTracer?.peripheralBondingError(
                peripheral,
                it?.message
            )
        }
    }

    override fun unbondPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        // Same as bondPeripheral, but it waits for BOND_NONE and sends the unbond request instead.
        return changeBondStatus(peripheral, BluetoothDevice.BOND_NONE) {
            gattManager.unbondPeripheral(
                it
            )
        }
            .onResolved {
                bleEventTracer?.peripheralUnbonded(peripheral)
            }.onRejected {
                bleEventTracer?.peripheralUnbondingError(
                    peripheral,
                    it?.message
                )
            }
    }

    /**
     * Not wrapped in a promise, so the caller gets no completion or failure signal.
     */
    override fun setConnectionPriority(peripheral: Peripheral, connectionPriority: ConnectionPriority) {
        gattManager.setConnectionPriority(peripheral, connectionPriority)
    }

    override fun isPHY2supported(): Boolean {
        // isLe2MPhySupported exists only from API 26 (O). Older devices always report false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bluetoothAdapter?.isLe2MPhySupported ?: false
        } else {
            false
        }
    }

    override fun requestMtu(peripheral: Peripheral, mtu: Int): EtnaPromise<Int> {
        var subscriptionIdentifier: UUID? = null

        // Uses its own 1000 timeout and has no onRejected, so timeouts are not traced. The event
        // payload is ignored and the requested mtu is resolved, not a negotiated one.
        return EtnaPromise<Int>(1000, operationHandler, { resolve, _ ->
            subscriptionIdentifier = publisher.subscribe(
                PublishTopics.mtuUpdated(peripheral.macAddress),
                { _, _ ->
                    resolve(mtu)
                })

            gattManager.setNewMtu(peripheral, mtu)
        }).finally {
            subscriptionIdentifier?.let { this.publisher.unsubscribe(it) }
        }
    }

    override fun setCharacteristicWriteCallback(callback: ((characteristic: Characteristic) -> Unit)?) {
        // Replaces any earlier callback, and null clears it. The callback lives on the shared
        // deviceStateChangeCallback, so it applies to writes on every device.
        deviceStateChangeCallback.characteristicWrittenCallback = callback
    }

    /**
     * Shared flow for bond and unbond: subscribe to the bond-state topic for the expected state,
     * run the action, then resolve with the same peripheral updated in place.
     */
    private fun changeBondStatus(
        peripheral: Peripheral,
        expectedBondState: Int,
        action: (Peripheral) -> Unit
    ): EtnaPromise<Peripheral> {
        var subscriptionIdentifier: UUID? = null

        return EtnaPromise<Peripheral>(promiseTimeout, operationHandler,
            { resolve, _ ->
                Log.i(
                    logTag, "Changing bond status for peripheral " + peripheral.macAddress
                            + " in " + expectedBondState
                )

                subscriptionIdentifier = publisher.subscribe(
                    PublishTopics.bondStateChanged(
                        peripheral.macAddress,
                        expectedBondState
                    ), { _, parcelable ->
                        run {
                            // A payload that is not an Int keeps the previous bond value. The
                            // peripheral passed in is changed in place and resolved, not copied.
                            peripheral.status.bond =
                                (parcelable as? Int) ?: peripheral.status.bond
                            resolve(peripheral)
                        }
                    })

                // The action runs only after the subscription exists, so a bond change that
                // completes at once is still caught.
                action(peripheral)

            }).finally {
            subscriptionIdentifier?.let { this.publisher.unsubscribe(it) }
        }
    }

    inner class BLEScanCallback : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Mapping and publishing are posted to operationHandler so they stay in order with
            // other operations. Every callback publishes, so repeated advertisements from one
            // device give repeated discovered events.
            operationHandler.post {
                super.onScanResult(callbackType, result)
                val peripheral = entitiesMapper.toPeripheral(result)
                publisher.notify(PublishTopics.ACTION_DEVICE_DISCOVERED, peripheral)
            }
        }
    }
}
