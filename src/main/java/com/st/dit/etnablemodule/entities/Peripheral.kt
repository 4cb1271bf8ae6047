/*
 * Holds a Bluetooth LE device's address, name, signal strength, connection and bond status,
 * manufacturers, services, PHY and MTU, and carries it between Android components as a Parcelable.
 * Services are merged by id through addServices, which also sets each service's peripheral
 * back-link; the parcel constructor sets that link again after reading. writeToParcel and the
 * parcel constructor must keep exactly the same field order and types.
 */
package com.st.dit.etnablemodule.entities

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.R
import com.st.dit.etnablemodule.RSSI
import com.st.dit.etnablemodule.extensions.appendOrUpdate
import com.st.dit.etnablemodule.utils.MapTypes
import com.st.dit.etnablemodule.utils.MapUtilsFactory
import java.util.Date

/**
 * The private primary constructor takes fully built values; the public constructor and the parcel
 * constructor both delegate to it.
 */
@SuppressLint("ParcelCreator")
open class Peripheral private constructor(
    val macAddress: String,
    val name: String?,
    var rssi: RSSI,
    var status: Status,
    val manufacturers: List<Manufacturer>,
    val services: ArrayList<Service>,
    val advertisementData: AdvertisementData?,
    val lastUpdate: Date,
    var isExpired: Boolean,
    var phy: Phy?,
    var mtu: Int?
) : Parcelable {
    /**
     * state is compared with the BluetoothGatt STATE_* constants and bond with the BluetoothDevice
     * BOND_* constants by the getters below.
     */
    class Status(var isConnectable: Boolean, var state: Int, var bond: Int) : Parcelable {
        /**
         * Reads in the order writeToParcel writes: a byte for isConnectable (any non-zero byte is
         * true), then state, then bond.
         */
        constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readInt(),
            parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeByte(if (isConnectable) 1 else 0)
            parcel.writeInt(state)
            parcel.writeInt(bond)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Status> {
            override fun createFromParcel(parcel: Parcel): Status {
                return Status(parcel)
            }

            override fun newArray(size: Int): Array<Status?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Builds a freshly seen device with an empty service list, the current time as lastUpdate and
     * isExpired false. Manufacturer ids are resolved to names through createManufacturers.
     */
    constructor(
        macAddress: String,
        name: String?,
        rssiValue: Int,
        status: Status,
        manufacturersIDs: List<String>,
        advertisementData: AdvertisementData?,
        phy: Phy? = null,
        mtu: Int? = null
    ) : this(
        macAddress,
        name,
        RSSI(rssiValue),
        status,
        manufacturersIDs.createManufacturers(),
        arrayListOf<Service>(),
        advertisementData,
        Date(),
        false,
        phy = phy,
        mtu = mtu
    )

    /**
     * Picks the first service with a logo. If none has one, it takes the first manufacturer icon,
     * and otherwise the default Bluetooth drawable. Example: no service logos and manufacturer
     * icons [null, X] give X.
     */
    val logo: Int
        get() = services
            .mapNotNull { it.logo }.firstOrNull()
            ?: manufacturers
                .mapNotNull { it.icon }
                .takeIf { it.isNotEmpty() }
                ?.first()
            ?: R.drawable.ic_baseline_bluetooth_24

    val isConnected: Boolean
        get() = status.state == BluetoothGatt.STATE_CONNECTED

    val isDisconnected: Boolean
        get() = status.state == BluetoothGatt.STATE_DISCONNECTED

    val isConnecting: Boolean
        get() = status.state == BluetoothGatt.STATE_CONNECTING

    val isDisconnecting: Boolean
        get() = status.state == BluetoothGatt.STATE_DISCONNECTING

    val isBonded: Boolean
        get() = status.bond == BluetoothDevice.BOND_BONDED

    val isBonding: Boolean
        get() = status.bond == BluetoothDevice.BOND_BONDING

    /**
     * Falls back to the MAC address when the device advertised no name.
     */
    val displayName
        get() = name ?: macAddress


    /**
     * Each read must match a write in writeToParcel. The MTU sentinel -1 turns back into null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readParcelable<RSSI>(RSSI::class.java.classLoader)!!,
        parcel.readParcelable<Status>(Status::class.java.classLoader)!!,
        ArrayList<Manufacturer>().apply { parcel.readList(this, Manufacturer::class.java.classLoader) },
        ArrayList<Service>().apply { parcel.readList(this, Service::class.java.classLoader) },
        parcel.readParcelable(AdvertisementData::class.java.classLoader),
        Date(parcel.readLong()),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(Phy::class.java.classLoader),
        parcel.readInt().takeIf { it != -1 }
    ) {
        // Each restored service is pointed back at this new instance.
        services.forEach { it.peripheral = this }
    }

    /**
     * Returns a new list, so callers cannot add or remove entries in the internal list.
     */
    fun getServices(): List<Service> = services.map { it }

    /**
     * For each incoming service, the back-link is set first. A service whose id is already present
     * has its isPrimary and characteristics merged into the existing entry instead of being added
     * twice.
     */
    fun addServices(services: List<Service>) = apply {
        services.forEach { service ->
            service.peripheral = this
            this.services.appendOrUpdate(
                service,
                { it.id == service.id },
                { it, service ->
                    it.isPrimary = service.isPrimary
                    it.addCharacteristics(service.characteristics)
                }
            )
        }
    }

    fun updateRSSI(rssiValue: Int) {
        rssi = RSSI(rssiValue)
    }

    fun addServicesFrom(serviceIds: List<String>) =
        addServices(Service.createServices(serviceIds))

    /**
     * Empties the list itself, unlike clear(), which keeps the services and calls clear() on each.
     */
    fun clearServices() = apply { services.clear() }

    fun clear() {
        services.forEach { it.clear() }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(macAddress)
        parcel.writeString(name)
        parcel.writeParcelable(rssi, flags)
        parcel.writeParcelable(status, flags)
        parcel.writeList(manufacturers)
        parcel.writeList(services)
        parcel.writeParcelable(advertisementData, flags)
        parcel.writeLong(lastUpdate.time)
        parcel.writeByte(if (isExpired) 1 else 0)
        parcel.writeParcelable(this.phy, flags)
        // -1 stands for an unknown MTU
        parcel.writeInt(mtu ?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Peripheral> {
        override fun createFromParcel(parcel: Parcel): Peripheral {
            return Peripheral(parcel)
        }

        override fun newArray(size: Int): Array<Peripheral?> {
            return arrayOfNulls(size)
        }

        /**
         * Without manufacturer map utils, each id becomes its own name and is marked defined. With
         * them, ids are looked up, and a nameless entry marked undefined is supplied as the
         * fallback.
         */
        private fun List<String>.createManufacturers() = MapUtilsFactory
            .instance
            .manufacturerMapUtils
            ?.let { manufacturerNameUtils ->
                map { id ->
                    manufacturerNameUtils.getItem(id) { MapTypes.ManufacturerForMap(null, true) }
                        .let { Manufacturer(id, it.name, it.isUndefined) }
                }
            } ?: map { id -> Manufacturer(id, id, false) }

    }
}
