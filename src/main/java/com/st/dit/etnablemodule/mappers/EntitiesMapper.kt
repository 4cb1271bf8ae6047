/*
 * Converts Android Bluetooth scan results, devices and GATT objects into the module's Peripheral,
 * Service, Characteristic and Descriptor entities. A scan result is first turned into
 * AdvertisementData, which holds tx power, periodic interval, data status, flags, each
 * manufacturer payload and, when the raw record parses, the ST-specific info. That data then
 * decides whether the manufacturer list is just the STM id or the hex keys of the
 * manufacturer-specific data. GATT services are mapped top down: each service gets its
 * characteristics, and each characteristic gets its descriptors. One parser instance is shared by
 * every scan-result mapping.
 */
package com.st.dit.etnablemodule.mappers

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Build
import android.util.Log

import com.st.dit.etnablemodule.RSSI
import com.st.dit.etnablemodule.entities.AdvertisementData
import com.st.dit.etnablemodule.entities.AdvertisementManufacturerData
import com.st.dit.etnablemodule.entities.BleAdvertiseInfo
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Manufacturer
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.extensions.baseUUID
import com.st.dit.etnablemodule.utils.BLEAdvertiseParser

class EntitiesMapper {

    private val logTag = EntitiesMapper::class.simpleName

    /**
     * Bit mask tested against the advertise flags, and only on API levels below 26.
     */
    private val ADVERTISEMENT_FLAG_CONNECTABLE: Int = 0x02 // Defines Scan Record Advertisement Flag "connectable" to check it in advertisement parsing

    private val advParser = BLEAdvertiseParser()

    fun toPeripheral(scanResult: ScanResult): Peripheral {
        // The advertisement is parsed once and used twice: to choose the manufacturer list and to
        // be stored on the peripheral.
        val advertisementData = parseAdvertisement(scanResult)
        // The name comes from the scan record when present, otherwise from the device. Status
        // always starts disconnected. Advertised service UUIDs are attached, or an empty list when
        // the record or its UUID list is missing.
        return Peripheral( scanResult.device.address,
                            scanResult.scanRecord?.deviceName ?: scanResult.device.name,
                            scanResult.rssi,
                            Peripheral.Status(isConnectable = verifyConnectable(scanResult), state = BluetoothProfile.STATE_DISCONNECTED, bond = scanResult.device.bondState ),
                            if(advertisementData.isST()) listOf( Manufacturer.Manufacturers.STM.id ) else parseManufacturers(scanResult) ,
                            advertisementData = advertisementData
        ).addServicesFrom( scanResult.scanRecord?.serviceUuids?.map { it.toString() } ?: ArrayList() )
    }

    /** Map BluetoothDevice and connection state to Peripheral object */
    fun toPeripheral(device: BluetoothDevice, state: Int): Peripheral {
        // Without scan data the RSSI is set to the UNUSABLE upper bound, and the peripheral is not
        // connectable and is treated as unbonded whatever the device's real bond state.
        return Peripheral( device.address, device.name, rssiValue = RSSI.RSSILevel.UNUSABLE.upperBound, status = Peripheral.Status(isConnectable = false, state = state, bond = BluetoothDevice.BOND_NONE), manufacturersIDs = ArrayList(), advertisementData = null )
    }

    /** Map BluetoothDevice and RSSI value to Peripheral object */
    fun toPeripheralWithRSSI(device: BluetoothDevice, rssi: Int): Peripheral {
        // The state is passed positionally as 0, the value of BluetoothProfile.STATE_DISCONNECTED.
        return Peripheral( device.address, device.name, rssiValue = rssi, status = Peripheral.Status(false, 0, BluetoothDevice.BOND_NONE), manufacturersIDs = ArrayList(), advertisementData = null )
    }

    /** Map list of BluetoothGattServices to list of Services object */
    fun toServices(bluetoothGattServices: List<BluetoothGattService>): ArrayList<Service> {
        val services = ArrayList<Service>()
        bluetoothGattServices.forEach {
            val service = Service.createServiceFrom(it)

            // Map characteristics for services
            it.characteristics.forEach { bluetoothGattCharacteristic ->
                service.addCharacteristic(
                        toCharacteristic(bluetoothGattCharacteristic)
                )
            }

            services.add(service)
        }

        return services
    }

    /** Map BluetoothGattCharacteristic to Characteristic object */
    fun toCharacteristic(bluetoothGattCharacteristic: BluetoothGattCharacteristic): Characteristic {
        // The single GATT characteristic is wrapped in a list for the factory, and the first
        // result is taken; first() throws if that result is empty.
        val characteristic = Characteristic
                .createCharacteristics(arrayListOf(bluetoothGattCharacteristic))
                .first()

        // Map descriptors for characteristic
        bluetoothGattCharacteristic.descriptors.forEach { descriptor ->
            characteristic.addDescriptors(
                            listOf(toDescriptor(descriptor))
            )
        }

        return characteristic
    }

    /** Map BluetoothGattDescriptor to Descriptor object */
    fun toDescriptor(gattDescriptor: BluetoothGattDescriptor): Descriptor {
        return Descriptor(gattDescriptor.uuid.toString(), gattDescriptor.uuid.baseUUID(), gattDescriptor.value)
    }

    /** Check if the advertisement is connectable */
    private fun verifyConnectable(scanResult: ScanResult): Boolean {
        // From API 26 the scan result reports connectability itself. Below that, bit 0x02 of the
        // flags decides: 0x06 and 0x02 gives 0x02, so connectable; 0x04 gives 0, so not. A missing
        // record or missing flags become -1, which never equals 0x02.
        return if (Build.VERSION.SDK_INT >= 26) scanResult.isConnectable
        else {
            (scanResult.scanRecord?.advertiseFlags?.and(ADVERTISEMENT_FLAG_CONNECTABLE)
                    ?: run { -1 }) == ADVERTISEMENT_FLAG_CONNECTABLE
        }
    }

    private fun parseBlueSTData(scanResult: ScanResult): BleAdvertiseInfo?{
        return try {
            // With no raw bytes the function returns null from inside the try. Parser exceptions
            // are logged as warnings and turned into null, so a malformed record never stops the
            // peripheral mapping.
            advParser.parse(scanResult.scanRecord?.bytes ?: return null )
        }catch (e: Exception){
            Log.w(logTag, "Exception while parsing ST Data: " + e.message)
            null
        }
    }

    /** Parse list of manufacturers from BLE scan result */
    private fun parseManufacturers(scanResult: ScanResult): List<String> {
        val manufacturers = ArrayList<String>()

        // Get all manufacturers
        val array = scanResult.scanRecord?.manufacturerSpecificData
        // A null SparseArray gives size 0, so the range is empty and the !! below is never reached
        // with null.
        val arraySize = array?.size() ?: 0

        // Build manufacturer list
        (0 until arraySize).mapTo(manufacturers) {
            // The company id is formatted as four uppercase hex digits, for example 0x30 becomes
            // "0030".
            String.format("%04X", array!!.keyAt(it))
        }

        return manufacturers
    }

    private fun parseAdvertisement(scanResult: ScanResult): AdvertisementData {
        val periodicAdvertisementInterval: Int
        val dataStatus: Int
        // Below API 26 the fallbacks are an interval of 0 and a data status of Integer.MIN_VALUE.
        if(Build.VERSION.SDK_INT >= 26) {
            periodicAdvertisementInterval = scanResult.periodicAdvertisingInterval
            dataStatus = scanResult.dataStatus
        }else{
            periodicAdvertisementInterval = 0
            dataStatus = Integer.MIN_VALUE
        }

        val manufacturerData = ArrayList<AdvertisementManufacturerData>()
        // Get all manufacturers
        val array = scanResult.scanRecord?.manufacturerSpecificData
        val arraySize = array?.size() ?: 0

        // Build manufacturer list
        (0 until arraySize).forEach {
            val key = array!!.keyAt(it)
            val manufacturerKey = String.format("%04X", key)
            val advManData = array.get(key)

            manufacturerData.add(AdvertisementManufacturerData(id = manufacturerKey, data = advManData))
        }

        // Missing values fall back to Integer.MIN_VALUE for tx power and -1 for flags; the last
        // argument is null when ST parsing fails.
        return AdvertisementData(
                scanResult.scanRecord?.txPowerLevel ?: Integer.MIN_VALUE,
                periodicAdvertisementInterval,
                dataStatus,
                scanResult.scanRecord?.advertiseFlags ?: -1,
                manufacturerData,
                parseBlueSTData(scanResult)
        )
    }
}
