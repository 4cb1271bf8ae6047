/*
 * Holds the Device Information values read from a BLE device and carries them across Android
 * Parcels. Each incoming characteristic goes through updateFrom, which upper-cases its short id
 * and runs the matching decoder lambda from updateFunctionsMap. Text characteristics become UTF-8
 * strings, while System ID and PnP ID bytes are cut into fixed ranges, each range is turned into a
 * Long by customReducer, and the results are wrapped in the nested data classes. The nine fields
 * are written to a Parcel in a fixed order and read back in that same order, so writeToParcel and
 * the Parcel constructor must change together.
 */
package com.st.dit.etnablemodule.profiles.deviceinfo

import android.os.Parcel
import android.os.Parcelable

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.extensions.customReducer
import com.st.dit.etnablemodule.profiles.EtnaBLEBaseProfile
import com.st.dit.etnablemodule.utils.MapTypes
import com.st.dit.etnablemodule.utils.MapUtilsFactory

class DeviceInfoProfile() : EtnaBLEBaseProfile() {

    var manufacturerName: String? = null
        private set

    var modelNumber: String? = null
        private set

    var serialNumber: String? = null
        private set

    var hardwareRevision: String? = null
        private set

    var firmwareRevision: String? = null
        private set

    var softwareRevision: String? = null
        private set

    var systemID: SystemID? = null

    var pnpID: PnPID? = null

    var certificationDataList: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        manufacturerName = parcel.readString()
        modelNumber = parcel.readString()
        serialNumber = parcel.readString()
        hardwareRevision = parcel.readString()
        firmwareRevision = parcel.readString()
        softwareRevision = parcel.readString()
        // The nested class's loader is passed so the Parcel can find the SystemID and PnPID
        // creators when it rebuilds them.
        systemID = parcel.readParcelable(SystemID::class.java.classLoader)
        pnpID = parcel.readParcelable(PnPID::class.java.classLoader)
        certificationDataList = parcel.readString()
    }

    /**
     * Keys are compared against the upper-cased short id from updateFrom, so a key only matches if
     * CType stores it in that form.
     */
    private val updateFunctionsMap = hashMapOf(
            CType.ManufacturerName.id to { v: ByteArray -> manufacturerName = v.toString(Charsets.UTF_8) },
            CType.ModelNumber.id to { v: ByteArray -> modelNumber = v.toString(Charsets.UTF_8) },
            CType.SerialNumber.id to { v: ByteArray -> serialNumber = v.toString(Charsets.UTF_8)},
            CType.HardwareRevision.id to { v: ByteArray -> hardwareRevision = v.toString(Charsets.UTF_8) },
            CType.FirmwareRevision.id to { v: ByteArray -> firmwareRevision = v.toString(Charsets.UTF_8) },
            CType.SoftwareRevision.id to { v: ByteArray -> softwareRevision = v.toString(Charsets.UTF_8) },
            CType.SystemID.id to { v: ByteArray -> updateSystemId(v) },
            CType.PnpID.id to { v:ByteArray -> updatePnpID(v)  },
            CType.RegulatoryCertificationDataList.id to { v:ByteArray -> updateCertificationDataList(v) }
    )

    private fun updateSystemId(value: ByteArray) {
        // Fewer than 8 bytes leaves the current systemID unchanged, and any bytes after the eighth
        // are ignored.
        if(value.size < 8) {
            return
        }
        // bytes 0..4: manufacturer identifier, bytes 5..7: organization identifier
        val manufacturerArray  = value.copyOfRange(0,5);
        val organizationIdArray = value.copyOfRange(5,8);
        val manufacturer = manufacturerArray.customReducer()
        val organization = organizationIdArray.customReducer()
        this.systemID= SystemID(manufacturer, organization)
    }

    private fun updatePnpID(value: ByteArray) {
        // The layout needs 7 bytes: one source byte, then three 2-byte fields at 1..2, 3..4 and
        // 5..6; shorter input leaves pnpID unchanged.
        if(value.size  < 7) {
            return
        }
        // Going through toUByte keeps the source unsigned, so a raw byte of -1 becomes 255 rather
        // than -1.
        val vendorIdSource = value[0].toUByte().toLong()
        val vendorID = value.copyOfRange(1, 3).customReducer()
        val productId = value.copyOfRange(3, 5).customReducer()
        val productVersion = value.copyOfRange(5, 7).customReducer()
        val vendorName = readVendorName(vendorIdSource, vendorID)
        this.pnpID = PnPID(vendorIdSource, vendorID, vendorName, productId, productVersion)
    }

    // source 1: Bluetooth company identifier, source 2: USB vendor identifier
    private fun readVendorName(vendorIdSource: Long,vendorId:Long) = when(vendorIdSource) {
        // The Bluetooth company map is keyed by the decimal id, so vendor 13 looks up "13".
        1L -> MapUtilsFactory.instance.bleCompaniesMapUtils.getItem(vendorId.toString(), {MapTypes.CompanyForMap(null)}).name
        // The USB vendor map is keyed by the upper-case hex id padded to at least two digits, so
        // vendor 10 looks up "0A" and 4660 looks up "1234".
        2L -> MapUtilsFactory.instance.usbVendorsMapUtils.getItem( "%02X".format(vendorId), {MapTypes.CompanyForMap(null) }).name
        else -> null
    }


    private fun updateCertificationDataList(value: ByteArray) {
        this.certificationDataList = null
    }

    /**
     * A characteristic with no value changes nothing. Ids with no entry in the map are ignored.
     */
    override fun updateFrom(characteristic: Characteristic) {
        val value = characteristic.value ?: return
        // Upper-casing makes the lookup independent of the case of shortId; a characteristic whose
        // id has no entry has no effect.
        updateFunctionsMap[characteristic.shortId.toUpperCase()]?.invoke(value)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(manufacturerName)
        parcel.writeString(modelNumber)
        parcel.writeString(serialNumber)
        parcel.writeString(hardwareRevision)
        parcel.writeString(firmwareRevision)
        parcel.writeString(softwareRevision)
        // A null systemID or pnpID is written as a null Parcelable, and readParcelable in the
        // constructor gives null back.
        parcel.writeParcelable(systemID, flags)
        parcel.writeParcelable(pnpID, flags)
        parcel.writeString(certificationDataList)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun clear() {
    }

    /**
     * Written and read as two longs, manufacturer first, so both sides must keep that order.
     */
    data class SystemID(val manufacturer:Long, val organization:Long) : Parcelable {
        constructor(parcel: Parcel) : this(
                parcel.readLong(),
                parcel.readLong()) {
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(this.manufacturer)
            dest.writeLong(this.organization)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<SystemID> {
            override fun createFromParcel(parcel: Parcel): SystemID {
                return SystemID(parcel)
            }

            override fun newArray(size: Int): Array<SystemID?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The Parcel order is long, long, string, long, long, and the constructor below must read it
     * in exactly that order, with vendorName being the only nullable field.
     */
    data class PnPID(val vendorIdSource : Long, val vendorId: Long, val vendorName: String?, val productId: Long, val productVersion: Long) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(vendorIdSource)
            parcel.writeLong(vendorId)
            parcel.writeString(vendorName)
            parcel.writeLong(productId)
            parcel.writeLong(productVersion)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PnPID> {
            override fun createFromParcel(parcel: Parcel): PnPID {
                return PnPID(parcel)
            }

            override fun newArray(size: Int): Array<PnPID?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Android rebuilds a DeviceInfoProfile through this creator, which hands the Parcel to the
     * Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<DeviceInfoProfile> {
        override fun createFromParcel(parcel: Parcel): DeviceInfoProfile {
            return DeviceInfoProfile(parcel)
        }

        override fun newArray(size: Int): Array<DeviceInfoProfile?> {
            return arrayOfNulls(size)
        }
    }
}
