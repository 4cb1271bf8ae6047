/*
 * Holds board details taken from an advertisement (name, address, feature map, protocol version,
 * board type and two status flags) and flattens them into a Parcel. Parcel has no direct writer
 * for enums or Booleans, so the board type is stored as an int ordinal and each flag as one byte.
 * The reading constructor decodes the fields in exactly the order writeToParcel writes them.
 */
package com.st.dit.etnablemodule.entities

import android.os.Parcel
import android.os.Parcelable

data class BleAdvertiseInfo(val name: String?,
                            val txPower: Byte,
                            val address: String?,
                            val featureMap: Long,
                            val deviceId: Byte,
                            val protocolVersion: Short,
                            val boardType: NodeType?,
                            val isBoardSleeping: Boolean,
                            val isHasGeneralPurpose: Boolean): Parcelable {

    /**
     * Constants are parcelled by ordinal, so reordering or inserting constants changes which type
     * a stored number maps to.
     */
    enum class NodeType {
        GENERIC,
        STEVAL_WESU1,
        SENSOR_TILE,
        BLUE_COIN,
        STEVAL_IDB008VX,
        STEVAL_BCN002V1,
        SENSOR_TILE_BOX,
        DISCOVERY_IOT01A,
        NUCLEO;
    }

    /**
     * An ordinal that matches no constant yields a null board type instead of throwing. The Short
     * version is widened to an Int for storage and narrowed back here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readByte(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readByte(),
        parcel.readInt().toShort(),
        // -1 marks a missing board type
        parcel.readInt().takeIf { it != -1 }?.let { ordinal -> NodeType.values().firstOrNull { it.ordinal == ordinal } },
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeByte(txPower)
        parcel.writeString(address)
        parcel.writeLong(featureMap)
        parcel.writeByte(deviceId)
        parcel.writeInt(protocolVersion.toInt())
        parcel.writeInt(boardType?.ordinal ?: -1)
        parcel.writeByte(if (isBoardSleeping) 1 else 0)
        parcel.writeByte(if (isHasGeneralPurpose) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BleAdvertiseInfo> {
        override fun createFromParcel(parcel: Parcel): BleAdvertiseInfo {
            return BleAdvertiseInfo(parcel)
        }

        override fun newArray(size: Int): Array<BleAdvertiseInfo?> {
            return arrayOfNulls(size)
        }
    }
}
