/*
 * A simulated Bluetooth LE backend that implements BLEService against an in-memory list of
 * MockPeripheral objects instead of a radio. Most operations return an EtnaPromise built in three
 * steps: subscribe to a publisher topic, trigger the matching mock peripheral, then publish that
 * same topic after a delay on operationHandler so the subscription resolves the promise. A finally
 * block then drops the subscription. The peripheral list is filled at construction and rebuilt by
 * every startScan, and getPeripheral finds entries by MAC address. onCreate must run before
 * notification toggling or stopScan, because it creates the scheduler that drives the periodic
 * characteristic updates.
 */
package com.st.dit.etnablemodule.services.mock

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.util.Log
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.ConnectionPriority
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.services.BLEAnalytics
import com.st.dit.etnablemodule.services.BLEEventTracer
import com.st.dit.etnablemodule.services.BLEService
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.etnablemodule.utils.EventScheduler
import com.st.dit.etnamodule.common.EtnaPromise
import java.util.UUID
import kotlin.random.Random

class MockBLEService : BLEService() {

    /**
     * Only ever set to true, in the init block, so Bluetooth is reported enabled from construction
     * on.
     */
    private var isBluetoothEnabled = false
    private var isScanning = false
    /**
     * Timeout passed to every EtnaPromise this class creates.
     */
    private val timeout = 10000L
    /**
     * Backing store for getPeripheral; startScan clears and refills it with fresh instances.
     */
    private val peripherals: ArrayList<MockPeripheral> = ArrayList()
    /**
     * Assigned in onCreate; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var scheduler: EventScheduler
    /**
     * Invoked only on the with-response write path, just before the written event is published;
     * null means no callback.
     */
    private var characteristicWriteCallback: ((Characteristic) -> Unit)? = null

    override fun isBluetoothEnabled(): Boolean {
        return isBluetoothEnabled
    }

    override fun isScanning(): Boolean {
        return isScanning
    }

    /**
     * Filling the list here lets getPeripheral answer before any scan has run.
     */
    init {
        initPeripherals()
        isBluetoothEnabled = true
    }

    override fun onCreate() {
        super.onCreate()
        // Built on operationHandler, so periodic updates run on the same handler as the promise
        // callbacks and delayed events.
        scheduler = EventScheduler(operationHandler)
    }

    override fun connectPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        // Declared outside the promise body so the finally block can reach the subscription id.
        var connectSubId: UUID? = null
        // The peripheral is marked connecting synchronously, before the promise body runs.
        peripheral.status.state = BluetoothProfile.STATE_CONNECTING

        return EtnaPromise<Peripheral>(timeout, operationHandler, { resolve, reject ->
            bleEventTracer?.peripheralConnection("Connecting to peripheral", peripheral)
            bleAnalytics?.trackConnection(peripheral)

            // Subscribing before posting the delayed notify means the connected event cannot fire
            // before a listener exists; the handler sets CONNECTED and resolves.
            connectSubId = publisher.subscribe(
                PublishTopics.singleDeviceConnected(peripheral.macAddress)
            ) { _, _ ->
                peripheral.status.state = BluetoothProfile.STATE_CONNECTED
                resolve(peripheral)
            }

            // Throws NoSuchElementException if no mock peripheral has this address.
            val mockedPeripheral = this.getPeripheral(peripheral.macAddress)

            mockedPeripheral.connect()
            // After 2000 the connected event resolves the promise through the subscription above,
            // and then a status-changed event follows for other listeners.
            operationHandler.postDelayed({
                publisher.notify(
                    PublishTopics.singleDeviceConnected(mockedPeripheral.macAddress),
                    mockedPeripheral
                )
                publisher.notify(
                    PublishTopics.singleDeviceStatusChanged(mockedPeripheral.macAddress),
                    mockedPeripheral
                )
            }, 2000)
        }).finally {
            // Removes the subscription once the promise settles, so later connected events for
            // this address do not reach this resolve again.
            connectSubId?.let {
                publisher.unsubscribe(it)
            }
        }
    }

    override fun disconnectPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        // No delay and no subscription: the disconnected and status events are published and the
        // promise resolves in the same pass.
        return EtnaPromise<Peripheral>(timeout, operationHandler, { resolve, reject ->
            bleEventTracer?.peripheralDisconnection("Disconnecting to peripheral", peripheral)
            val mockPeripheral: MockPeripheral = getPeripheral(peripheral.macAddress)
            mockPeripheral.disconnect()
            peripheral.status.state = BluetoothProfile.STATE_DISCONNECTED
            publisher.notify(
                PublishTopics.singleDeviceDisconnected(peripheral.macAddress),
                mockPeripheral
            )
            publisher.notify(
                PublishTopics.singleDeviceStatusChanged(mockPeripheral.macAddress),
                mockPeripheral
            )
            // Resolves with the mock instance from the list rather than the peripheral passed in.
            resolve(mockPeripheral)
        })
    }

    override fun readCharacteristicValue(characteristic: Characteristic): EtnaPromise<Characteristic> {
        var readSubId: UUID? = null
        return EtnaPromise<Characteristic>(timeout, operationHandler, { resolve, reject ->
            bleEventTracer?.updateValueForCharacteristic(
                "Reading characteristic value",
                characteristic
            )
            val service = characteristic.service

            // Resolution waits for the characteristic-updated topic, which the post below fires
            // one second later.
            readSubId = publisher.subscribe(
                PublishTopics.singleCharacteristicUpdated(
                    service.peripheral.macAddress,
                    service.shortId,
                    characteristic.shortId
                )
            ) { _, _ ->
                resolve(characteristic)
            }

            val mockPeripheral: MockPeripheral = getPeripheral(characteristic.service.peripheral.macAddress)
            // The mock peripheral produces the characteristic's new value before the update event
            // goes out.
            mockPeripheral.updateValue(characteristic)
            operationHandler.postDelayed({
                publisher.notify(
                    PublishTopics.singleCharacteristicUpdated(
                        mockPeripheral.macAddress,
                        service.shortId,
                        characteristic.shortId
                    ),
                    characteristic
                )
            }, 1000)
        }).finally {
            readSubId?.let {
                publisher.unsubscribe(it)
            }
        }
    }

    override fun setCharacteristicNotificationState(
        characteristic: Characteristic,
        enabled: Boolean
    ): EtnaPromise<Characteristic> {
        // The flag is changed before the promise body runs, so it keeps the new value even if the
        // promise later fails.
        characteristic.isNotifying = enabled
        var notificationStateSubId: UUID? = null
        return EtnaPromise<Characteristic>(timeout, operationHandler, { resolve, reject ->
            bleEventTracer?.updateNotificationState("Updating notification state", characteristic)
            val service = characteristic.service
            val mockPeripheral = this.getPeripheral(service.peripheral.macAddress)

            notificationStateSubId = publisher.subscribe(
                PublishTopics.singleCharacteristicNotificationChanged(
                    service.peripheral.macAddress,
                    service.shortId,
                    characteristic.shortId
                )
            ) { _, _ ->
                resolve(characteristic)
            }

            if (enabled) {
                // The job is keyed by the characteristic's shortId, so a later stop with that
                // shortId cancels it; each tick refreshes the value, traces it and publishes an
                // updated event at the peripheral's own interval.
                scheduler.start(
                    characteristic.shortId,
                    mockPeripheral.getScheduleTimeInterval(characteristic)
                ) {
                    mockPeripheral.updateValue(characteristic)
                    bleEventTracer?.updateValueForCharacteristic(
                        "Updated value for characteristic",
                        characteristic
                    )
                    publisher.notify(
                        PublishTopics.singleCharacteristicUpdated(
                            mockPeripheral.macAddress,
                            characteristic.service.shortId,
                            characteristic.shortId
                        ),
                        characteristic
                    )
                }
            } else {
                scheduler.stop(characteristic.shortId)
            }

            // Subscribers to the notification-changed topic hear of the change one second later.
            operationHandler.postDelayed({
                publisher.notify(
                    PublishTopics.singleCharacteristicNotificationChanged(
                        mockPeripheral.macAddress,
                        service.shortId,
                        characteristic.shortId
                    ),
                    characteristic
                )
            }, 1000)

            // Resolves at once, without waiting for the delayed notification-changed event.
            resolve(characteristic)
        }).finally {
            notificationStateSubId?.let {
                publisher.unsubscribe(it)
            }
        }
    }

    override fun writeCharacteristicValueWithResponse(
        characteristic: Characteristic,
        value: ByteArray
    ): EtnaPromise<Characteristic> {
        var writeResponseSubId: UUID? = null
        return EtnaPromise<Characteristic>(timeout, operationHandler, { resolve ,reject ->
            bleEventTracer?.writeValueForCharacteristic(
                "Writing value with response",
                characteristic
            )
            val service = characteristic.service
            val mockPeripheral: MockPeripheral = getPeripheral(service.peripheral.macAddress)
            // The value is stored before the written event, so subscribers see the new bytes.
            characteristic.value = value
            val topic = PublishTopics.singleCharacteristicWritten(
                service.peripheral.macAddress,
                service.shortId,
                characteristic.shortId
            )
            writeResponseSubId = publisher.subscribe(topic) { _, _ ->
                resolve(characteristic)
            }
            // Then, after 100, the write callback runs and the written topic is published, which
            // resolves the promise through the subscription.
            mockPeripheral.willWriting(characteristic)
            operationHandler.postDelayed({
                characteristicWriteCallback?.invoke(characteristic)
                publisher.notify(topic, characteristic)
            }, 100)
        }).finally {
            writeResponseSubId?.let {
                publisher.unsubscribe(it)
            }
        }
    }

    override fun writeCharacteristicValueWithoutResponse(
        characteristic: Characteristic,
        value: ByteArray
    ): EtnaPromise<Characteristic> {
        // Resolves immediately, with no delay, callback or written event; unlike the with-response
        // path, willWriting runs before the value is assigned.
        return EtnaPromise<Characteristic>(timeout, operationHandler, { resolve, reject ->
            bleEventTracer?.writeValueForCharacteristic(
                "Writing value without response",
                characteristic
            )
            val service = characteristic.service
            val mockPeripheral: MockPeripheral = getPeripheral(service.peripheral.macAddress)
            mockPeripheral.willWriting(characteristic)
            characteristic.value = value
            resolve(characteristic)
        })
    }

    override fun writeValue(
        characteristic: Characteristic,
        value: ByteArray
    ): EtnaPromise<Characteristic> {
        // canWrite selects the with-response path; any other characteristic goes through the
        // without-response path.
        return if (characteristic.canWrite) {
            writeCharacteristicValueWithResponse(characteristic, value)
        } else {
            writeCharacteristicValueWithoutResponse(characteristic, value)
        }
    }

    override fun readDescriptorValue(descriptor: Descriptor): EtnaPromise<Descriptor> {
        var subId: UUID? = null
        // The topic is built once, outside the promise, because both the subscription and the
        // delayed notify use it.
        val topic = PublishTopics.singleDescriptorRead(
            descriptor.characteristic.service.peripheral.macAddress,
            descriptor.characteristic.service.shortId,
            descriptor.characteristic.shortId,
            descriptor.shortID
        )
        return EtnaPromise<Descriptor>(timeout, operationHandler, { resolve, reject ->
            bleEventTracer?.readValueForDescriptor(descriptor)

            subId = publisher.subscribe(topic) { _, _ ->
                resolve(descriptor)
            }

            val mockPeripheral: MockPeripheral = getPeripheral(
                descriptor.characteristic.service.peripheral.macAddress
            )
            // The descriptor overload of updateValue fills in its value before the read event is
            // published one second later.
            mockPeripheral.updateValue(descriptor)
            operationHandler.postDelayed({
                publisher.notify(topic, descriptor)
            }, 1000)
        }).finally {
            subId?.let {
                publisher.unsubscribe(it)
            }
        }
    }

    override fun refreshPeripheral(peripheral: Peripheral): Boolean {
        // Random.nextInt excludes its upper bound, so the RSSI lies between -90 and -2 inclusive;
        // the method always returns true.
        peripheral.updateRSSI(Random.nextInt(-90, -1))
        publisher.notify(PublishTopics.singleDeviceRSSIUpdated(peripheral.macAddress), peripheral)
        return true
    }

    override fun bondPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        // Publishes a bonded state with a null payload and resolves at once; the peripheral object
        // itself is not changed.
        return EtnaPromise<Peripheral>(timeout, operationHandler, { resolve, reject ->
            publisher.notify(
                PublishTopics.bondStateChanged(
                    peripheral.macAddress,
                    BluetoothDevice.BOND_BONDED
                ),
                null
            )
            resolve(peripheral)
        })
    }

    override fun unbondPeripheral(peripheral: Peripheral): EtnaPromise<Peripheral> {
        // Same as bonding, but it publishes BOND_NONE.
        return EtnaPromise<Peripheral>(timeout, operationHandler, { resolve, reject ->
            publisher.notify(
                PublishTopics.bondStateChanged(
                    peripheral.macAddress,
                    BluetoothDevice.BOND_NONE
                ),
                null
            )
            resolve(peripheral)
        })
    }

    override fun setConnectionPriority(
        peripheral: Peripheral,
        connectionPriority: ConnectionPriority
    ) {
        // The priority is only logged; nothing else changes.
        Log.d(logTag, "New connection priority $connectionPriority")
    }

    override fun isPHY2supported(): Boolean = true

    override fun requestMtu(peripheral: Peripheral, mtu: Int): EtnaPromise<Int> {
        // Accepts any requested MTU: it publishes that value and resolves with it unchanged.
        return EtnaPromise(timeout, operationHandler, { resolve, reject ->
            publisher.notify(PublishTopics.mtuUpdated(peripheral.macAddress, mtu), null)
            resolve(mtu)
        })
    }

    override fun setCharacteristicWriteCallback(callback: ((Characteristic) -> Unit)?) {
        // Passing null removes the callback.
        characteristicWriteCallback = callback
    }

    override fun startScan() {
        isScanning = true
        super.startScan()
        // Clearing before initPeripherals keeps each address once in the list; MockPeripheral
        // objects fetched before the scan are no longer found by getPeripheral.
        peripherals.clear()
        initPeripherals()
        // Every rebuilt peripheral is announced as discovered synchronously, inside this call.
        peripherals.forEach { peripheral ->
            publisher.notify(PublishTopics.ACTION_DEVICE_DISCOVERED, peripheral)
        }
    }

    override fun stopScan() {
        isScanning = false
        // Stops every scheduled characteristic job, so active notifications stop producing updates
        // even though their isNotifying flags are left unchanged.
        scheduler.stopAll()
        super.stopScan()
    }

    /**
     * Holds the simple class name, used as the tag by setConnectionPriority's log call.
     */
    val logTag = MockBLEService::class.simpleName

    private fun initPeripherals() {
        // Appends 14 peripherals without clearing, so callers must clear the list first, as
        // startScan does; only the last entry gets its address here.
        peripherals.addAll(
            listOf(
                GlucosePeripheral(),
                HealthThermometerPeripheral(),
                BatteryLevelPeripheral(),
                ImmediateAlertPeripheral(),
                LinkLossPeripheral(),
                HeartRatePeripheral(),
                DeviceInformationPeripheral(),
                BandwidthPeripheral(),
                BloodPressurePeripheral(),
                P2PServerPeripheral(),
                CableReplacementServerPeripheral(),
                EndDeviceMgtServerPeripheral(),
                OverTheAirUpdateServerPeripheral(),
                STPeripheral("e3:da:ca:38:f2:a9")
            )
        )
    }

    fun getPeripheral(address: String): MockPeripheral {
        // first throws NoSuchElementException when no address matches, so every operation above
        // fails for unknown peripherals.
        return peripherals.first { peripheral ->
            peripheral.macAddress == address
        }
    }

    /**
     * Both hooks do nothing in this class.
     */
    override fun onEventTracer(bleEventTracer: BLEEventTracer?) = Unit
    override fun onSetAnalytics(bleAnalytics: BLEAnalytics?) = Unit
}
