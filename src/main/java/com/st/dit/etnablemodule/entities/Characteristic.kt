/*
 * Models one GATT characteristic as a Parcelable object holding its full and short ids, an
 * optional display name, the last value with its update time, capability flags and its
 * descriptors. The companion builds instances either from Android BluetoothGattCharacteristic
 * objects or from a bare id, looking the name up through MapUtilsFactory by the prepared short id.
 * Parcelling writes and reads fields in one fixed order, and both the parcel constructor and
 * addDescriptors point each descriptor back at this characteristic. The service back-reference is
 * never parcelled, so it must be assigned after any construction before it is read.
 */
package com.st.dit.etnablemodule.entities

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.extensions.appendOrReplace
import com.st.dit.etnablemodule.extensions.baseUUID
import com.st.dit.etnablemodule.utils.MapTypes
import com.st.dit.etnablemodule.utils.MapUtilsFactory
import java.util.Date
import java.util.UUID

/**
 * The constructor parameter value goes straight into the backing field, so lastValueUpdated keeps
 * the timestamp passed in; only later assignments through the setter restamp it.
 */
class Characteristic(
    val id: String,
    val shortId: String,
    val name: String?,
    var isNotifying: Boolean,
    var lastValueUpdated: Long,
    value: ByteArray?,
    var canRead: Boolean = false,
    var canWrite: Boolean = false,
    var canWriteWithoutResponse: Boolean = false,
    var canNotify: Boolean = false,
    var canIndicate: Boolean = false,
    val descriptors: ArrayList<Descriptor> = ArrayList<Descriptor>()
) : Parcelable {

    var value = value
        set(value) {
            field = value
            // Stamps wall-clock epoch milliseconds on every assignment, including assigning null
            // or the same array again.
            lastValueUpdated = Date().time
        }

    /**
     * Reads exactly in writeToParcel's order: id, shortId, name, isNotifying byte, timestamp,
     * value, five capability bytes, then the descriptor list; reordering either side corrupts
     * every later field. The !! on the first two reads throws if a null string was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        readByteArray(parcel),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        ArrayList<Descriptor>().also { parcel.readList(it, Descriptor::class.java.classLoader) }) {
        // Descriptors come out of the parcel with their lateinit characteristic unset, so each is
        // linked back here before anything reads it.
        this.descriptors.forEach { d ->
            d.characteristic = this
        }
    }

    /**
     * Not parcelled and not set by any constructor here; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var service: Service

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(shortId)
        parcel.writeString(name)
        // Booleans travel as one byte each, 1 or 0, and the parcel constructor treats any nonzero
        // byte as true.
        parcel.writeByte(if (isNotifying) 1 else 0)
        parcel.writeLong(lastValueUpdated)
        writeValue(parcel)
        parcel.writeByte(if (canRead) 1 else 0)
        parcel.writeByte(if (canWrite) 1 else 0)
        parcel.writeByte(if (canWriteWithoutResponse) 1 else 0)
        parcel.writeByte(if (canNotify) 1 else 0)
        parcel.writeByte(if (canIndicate) 1 else 0)
        parcel.writeList(descriptors)
    }

    /**
     * A null value is written as a length marker that createByteArray turns back into null on
     * reading.
     */
    private fun writeValue(parcel: Parcel) {
        parcel.writeByteArray(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each incoming descriptor is linked to this characteristic and handed to appendOrReplace with
     * a predicate matching an existing entry of the same id.
     */
    fun addDescriptors(descriptors: List<Descriptor>) {
        descriptors.forEach { d ->
            d.characteristic = this
            this.descriptors.appendOrReplace(d, { it.id == d.id })
        }
    }

    enum class CType(val id: String) {
        HeartRateMeasurement("2A37"),
        BodySensorLocation("2A38"),
        HeartRateControlPoint("2A39"),
        AlertLevel("2A06"),

        // Device Information
        ManufacturerName("2A29"),
        SystemID("2A23"),
        ModelNumber("2A24"),
        SerialNumber("2A25"),
        FirmwareRevision("2A26"),
        HardwareRevision("2A27"),
        SoftwareRevision("2A28"),
        RegulatoryCertificationDataList("2A2A"),
        PnpID("2A50"),

        // Battery
        BatteryLevel("2A19"),

        // Blood Pressure
        BloodPressureMeasurement("2A35"),
        IntermediateCuffPressure("2A36"),
        BloodPressureFeature("2A49"),
        DateTime("2A08"),

        // Health Thermometer
        TemperatureMeasurement("2A1C"),
        TemperatureType("2A1D"),
        IntermediateTemperature("2A1E"),
        MeasurementInterval("2A21"),

        // Glucose
        GlucoseMeasurement("2A18"),
        GlucoseMeasurementContext("2A34"),
        GlucoseFeature("2A51"),
        RecordAccessControlPoint("2A52"),

        DataDownload("FE81"),
        DataUpload("FE82"),
        UploadResult("FE83"),

        // P2P service
        P2PWrite("FE41"),
        P2PNotify("FE42"),

        CRRead("FE61"),
        CRNotify("FE62"),
        EndDeviceInfo("FE51"),

        // Upload
        BaseAddress("FE22"),
        UploadConfirmation("FE23"),
        OTARawData("FE24"),
        OTARebootRequest("FE11");
    }

    companion object CREATOR : Parcelable.Creator<Characteristic> {

        /**
         * Maps each platform characteristic in list order; isNotifying starts false and the update
         * time is now. Capability flags test single property bits, e.g. properties 0x12 sets
         * canRead (0x02) and canNotify (0x10) and leaves write, write-without-response and
         * indicate false.
         */
        fun createCharacteristics(bleCharacteristics: List<BluetoothGattCharacteristic>): List<Characteristic> =
            bleCharacteristics.map { bleCharacteristic ->
                val rawUuid = bleCharacteristic.uuid.toString()
                // If parsing or baseUUID throws, the short id falls back to the unmodified raw
                // UUID string.
                val preparedUuid = try {
                    bleCharacteristic.uuid.toString()
                        .let { UUID.fromString(it) }
                        .baseUUID().lowercase()
                } catch (ex: Exception) {
                    rawUuid
                }
                // The name comes from the map item; the lambda passed to getItem supplies a
                // CharacteristicForMap built with null.
                val characteristicMapItem = MapUtilsFactory.instance.characteristicMapUtils.getItem(preparedUuid) {
                    MapTypes.CharacteristicForMap(null)
                }

                Characteristic(
                    bleCharacteristic.uuid.toString(),
                    preparedUuid,
                    characteristicMapItem.name,
                    false,
                    Date().time,
                    bleCharacteristic.value,
                    bleCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0,
                    bleCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0,
                    bleCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0,
                    bleCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0,
                    bleCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                )
            }

        /**
         * Builds a placeholder from an id alone, with value null, every capability false and no
         * descriptors; id keeps the caller's casing while shortId is lowercased.
         */
        fun createCharacteristic(characteristicId: String): Characteristic {
            val preparedUuid = try {
                // Lowercased like the map's keys and createCharacteristics' short ids.
                UUID.fromString(characteristicId.lowercase()).baseUUID().lowercase()
            } catch (ex: Exception) {
                characteristicId.lowercase()
            }
            val characteristicMapItem = MapUtilsFactory.instance.characteristicMapUtils.getItem(
                preparedUuid
            ) { MapTypes.CharacteristicForMap(null) }

            return Characteristic(
                characteristicId,
                preparedUuid,
                characteristicMapItem.name,
                false,
                Date().time,
                null,
                false,
                false,
                false,
                false,
                false
            )
        }

        /**
         * Returns null when writeValue wrote a null array.
         */
        private fun readByteArray(parcel: Parcel): ByteArray? {
            return parcel.createByteArray()
        }

        override fun createFromParcel(parcel: Parcel): Characteristic {
            return Characteristic(parcel)
        }

        override fun newArray(size: Int): Array<Characteristic?> {
            return arrayOfNulls(size)
        }
    }
}
