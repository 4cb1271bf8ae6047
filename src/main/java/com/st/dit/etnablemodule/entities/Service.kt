/*
 * Models a Bluetooth GATT service: its full id, short id, display name, primary flag, child
 * characteristics and an optional profile picked from the short id. Companion factories build
 * services from raw UUID strings or from a BluetoothGattService and look names up in the service
 * map. Characteristics added through the add or update methods get their service reference set to
 * this instance and are passed to the profile. Parcel writing and the parcel constructor must keep
 * the same field order.
 */
package com.st.dit.etnablemodule.entities

import android.bluetooth.BluetoothGattService
import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.R
import com.st.dit.etnablemodule.extensions.appendOrReplace
import com.st.dit.etnablemodule.extensions.appendOrUpdate
import com.st.dit.etnablemodule.extensions.baseUUID
import com.st.dit.etnablemodule.profiles.EtnaBLEProfile
import com.st.dit.etnablemodule.profiles.EtnaBLEProfileFactory
import com.st.dit.etnablemodule.utils.MapTypes
import com.st.dit.etnablemodule.utils.MapUtilsFactory
import java.util.UUID
import kotlin.LazyThreadSafetyMode

class Service private constructor(
    val id: String,
    val shortId: String,
    val name: String?,
    var isPrimary: Boolean,
    var characteristics: ArrayList<Characteristic>,
    profile: EtnaBLEProfile?
) : Parcelable {

    /**
     * Starts with an empty characteristic list and asks the profile factory for a profile matching
     * shortId.
     */
    constructor(id: String, shortId: String, name: String?, isPrimary: Boolean = false) : this(id, shortId, name, isPrimary, arrayListOf(), EtnaBLEProfileFactory.create(shortId))

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        arrayListOf<Characteristic>().apply { parcel.readList(this, Characteristic::class.java.classLoader) },
        null
    ) {
        // The profile is read last, after the primary constructor has run, because its class
        // loader depends on shortId, which is read earlier.
        profile = parcel.readParcelable(EtnaBLEProfileFactory.getClassLoader(shortId))
        // Points each characteristic read from the parcel back at this service instance.
        characteristics.forEach {
            it.service = this
        }
    }

    var profile: EtnaBLEProfile? = profile
        private set

    /**
     * Not assigned in this class, so reading it before a caller sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var peripheral: Peripheral

    /**
     * The order (id, shortId, name, primary byte, characteristic list, profile) must match the
     * reads in the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(shortId)
        parcel.writeString(name)
        parcel.writeByte(if (isPrimary) 1 else 0)
        parcel.writeList(characteristics)
        parcel.writeParcelable(profile, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun addCharacteristic(characteristic: Characteristic): Service {
        characteristic.service = this
        // Entries are matched by shortId, so a second characteristic with the same shortId is
        // handled by appendOrReplace rather than treated as new.
        characteristics.appendOrReplace(characteristic) {
            it.shortId == characteristic.shortId
        }
        profile?.updateFrom(characteristic)
        return this
    }

    fun updateCharacteristic(
        characteristic: Characteristic, updateProfile: Boolean = true,
        updater: (past: Characteristic, new: Characteristic) -> Unit
    ): Service {
        characteristic.service = this
        // Matching is by shortId; updater receives the stored characteristic and the incoming one.
        characteristics.appendOrUpdate(characteristic,
            condition =  {
                it.shortId == characteristic.shortId
            }, updateFunction = updater)
        // Passing false lets a caller change the list without refreshing the profile.
        if (updateProfile) profile?.updateFrom(characteristic)
        return this
    }

    fun addCharacteristics(characteristics: List<Characteristic>): Service {
        characteristics.forEach { addCharacteristic(characteristic = it) }
        return this
    }

    /**
     * Only resets the profile; the characteristics list is left as is.
     */
    fun clear() {
        profile?.clear()
    }

    enum class SType(val id: String, val iconRes: Int) {
        HeartRate("180D", R.drawable.ic_heart_rate_24),
        ImmediateAlert("1802", R.drawable.ic_alert_24),
        LinkLoss("1803", R.drawable.ic_link_24),
        DeviceInformation("180A", R.drawable.ic_baseline_info_24),
        BatteryLevel("180F", R.drawable.ic_battery_24),
        BloodPressure("1810", R.drawable.ic_blood_pressure),
        HealthThermometer("1809", R.drawable.ic_temperature),
        Glucose("1808", R.drawable.ic_glucose_meter),
        Bandwidth("FE80", R.drawable.ic_speed_24),
        P2PServer("FE40", R.drawable.ic_p2p_server),
        CableReplacementServer("FE60", R.drawable.ic_cable_replacement_server),
        /**
         * An iconRes of 0 is skipped by logo, so this service type yields a null logo.
         */
        EndDeviceMgtServer("FE50", 0),
        OverTheAirUpdateServer("FE20", R.drawable.ic_over_the_air_update_server),
    }

    /**
     * Computed once, on first access, with no locking. For example, shortId "180F" gives the
     * battery icon, while "FE50" or an unknown id gives null.
     */
    val logo: Int? by lazy(LazyThreadSafetyMode.NONE) {
        SType.values().firstOrNull {
            it.id == shortId && it.iconRes != 0
        }?.iconRes
    }

    companion object CREATOR : Parcelable.Creator<Service> {
        override fun createFromParcel(parcel: Parcel): Service {
            return Service(parcel)
        }

        override fun newArray(size: Int): Array<Service?> {
            return arrayOfNulls(size)
        }

        fun createServices(serviceIds: List<String>): ArrayList<Service> {
            val arr = arrayListOf<Service>()
            arr.addAll(serviceIds.map { rawUUID ->
                val shortId = try {
                    // UUID.fromString throws on strings that are not full UUIDs, such as "180D",
                    // so those are used unchanged as the short id.
                    UUID.fromString(rawUUID).baseUUID()
                } catch (e: Exception) {
                    rawUUID
                }
                // The lambda supplies a fallback item with a null name when the map has no entry.
                val serviceMapItem = MapUtilsFactory
                    .instance
                    .serviceMapUtils
                    .getItem(shortId) { MapTypes.ServiceForMap(null) }
                Service(id = rawUUID, shortId = shortId, name = serviceMapItem.name)
            })
            return arr
        }

        fun createServiceFrom(bluetoothService: BluetoothGattService): Service {
            val shortId = bluetoothService.uuid.baseUUID()
            val serviceMapItem = MapUtilsFactory
                .instance
                .serviceMapUtils
                .getItem(shortId) { MapTypes.ServiceForMap(null) }

            val service = Service(
                id = bluetoothService.uuid.toString(),
                shortId = shortId,
                name = serviceMapItem.name
            )
            // Any type other than SERVICE_TYPE_PRIMARY leaves isPrimary false.
            service.isPrimary = bluetoothService.type == BluetoothGattService.SERVICE_TYPE_PRIMARY
            return service
        }
    }
}
