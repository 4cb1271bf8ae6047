/*
 * Measures data throughput from characteristic updates. Download packets are timed on a shared
 * background looper and turned into a bytes-per-second figure about once a second, while upload
 * results are written straight into uploadData. Download bytes build up in bytesPerSecond until at
 * least a second has passed since the window's first packet. The rate is computed either when a
 * new packet arrives or when the delayed BandwidthChecker fires. Both stores keep their own
 * maximum and average through BandwidthData.
 */
package com.st.dit.etnablemodule.profiles.bandwidth

import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.extensions.customReducer
import com.st.dit.etnablemodule.profiles.EtnaBLEBaseProfile
import java.util.Date
import kotlin.math.ceil

/**
 * Etna Bandwidth Profile
 *
 */
class EtnaBandwidthProfile() : EtnaBLEBaseProfile() {

    private val logTag: String = EtnaBandwidthProfile::class.simpleName.toString()

    /**
     * Holds the bytes received in the current download window, not a rate, and is reset after each
     * calculation.
     */
    var bytesPerSecond = 0

    var downloadData: BandwidthData = BandwidthData()
    var uploadData: BandwidthData = BandwidthData()

    private val bandwidthChecker = BandwidthChecker()

    /**
     * True while a download window holds bytes that have not yet been turned into a rate.
     */
    var receivedDownloadData = false

    companion object CREATOR : Parcelable.Creator<EtnaBandwidthProfile> {
        // One looper thread for every profile, created and unparcelled ones alike.
        private val thread = HandlerThread("EtnaBandwidthProfile").apply { start() }

        override fun createFromParcel(parcel: Parcel): EtnaBandwidthProfile {
            return EtnaBandwidthProfile(parcel)
        }

        override fun newArray(size: Int): Array<EtnaBandwidthProfile?> {
            return arrayOfNulls(size)
        }
    }

    private val handler: Handler

    /**
     * Download packets and the delayed checker run one after another on the shared looper thread.
     */
    init {
        handler = Handler(thread.looper)
    }

    /**
     * The field order must match writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        bytesPerSecond = parcel.readInt()
        downloadData = parcel.readParcelable(BandwidthData::class.java.classLoader)!!
        uploadData = parcel.readParcelable(BandwidthData::class.java.classLoader)!!
        receivedDownloadData = parcel.readByte() != 0.toByte()
    }

    override fun updateFrom(characteristic: Characteristic) {
        // Updates with a null value are ignored, and characteristic ids are compared without
        // regard to case.
        characteristic.value?.let { values ->
            when {

                characteristic.shortId.equals(
                    Characteristic.CType.DataDownload.id,
                    true
                ) -> computeDownloadBandwidth(values)

                characteristic.shortId.equals(
                    Characteristic.CType.UploadResult.id,
                    true
                ) -> computeUploadBandwidth(values)

                else -> {
                    //do nothing
                }
            }
        }
    }

    private fun computeUploadBandwidth(values: ByteArray) {
        // The upload figure comes from the characteristic's payload rather than from local timing.
        uploadData.current = values.customReducer().toInt()
    }

    private fun computeDownloadBandwidth(values: ByteArray) {
        // Running this on the looper thread means packets and the checker never run at the same
        // time.
        handler.post(object : Runnable {
            override fun run() {

                // Drops any pending checker so that the window is judged from this packet's
                // arrival time.
                handler.removeCallbacks(bandwidthChecker)

                val currentTimestamp = Date().time

                receivedDownloadData = true

                // The first packet of a measurement window sets its starting time.
                downloadData.startingTime = if (downloadData.startingTime == 0L) {
                    currentTimestamp
                } else {
                    downloadData.startingTime
                }
                downloadData.lastPacketSize = values.size
                bytesPerSecond += values.size

                val elapsedTime = currentTimestamp - downloadData.startingTime

                // For example, a packet 1200 ms after the window opened computes the rate at once.
                // One arriving at 300 ms schedules the checker 700 ms later, which covers the case
                // where no further packet arrives.
                if (elapsedTime >= 1000L) {
                    calculateDownloadBandwidth(elapsedTime)
                    receivedDownloadData = false
                } else {
                    handler.postDelayed(bandwidthChecker, 1000 - elapsedTime)
                }
            }
        })
    }

    private fun calculateDownloadBandwidth(elapsedTime: Long) {
        // This does nothing once the packet path has already reported the window's rate and
        // cleared the flag.
        if (receivedDownloadData) {
            // A zero start time makes the next packet open a new window.
            downloadData.startingTime = 0L

            // For example, 2500 bytes over 1200 ms gives ceil(2083.3) = 2084.
            downloadData.current = elapsedTime.takeIf { it > 0 }
                ?.let { ceil(1000.0 * bytesPerSecond / it).toInt() }
                ?: 0

            bytesPerSecond = 0
        }
    }


    override fun clear() {
        // Cancels the checker first so that it cannot compute a rate from the fields being
        // cleared.
        handler.removeCallbacks(bandwidthChecker)
        downloadData.clear()
        uploadData.clear()
        receivedDownloadData = false
        bytesPerSecond = 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(bytesPerSecond)
        dest.writeParcelable(downloadData, flags)
        dest.writeParcelable(uploadData, flags)
        dest.writeByte(if (receivedDownloadData) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    inner class BandwidthChecker : Runnable {
        override fun run() {
            // Elapsed time runs up to now, which can exceed one second if packets stopped
            // arriving.
            calculateDownloadBandwidth(Date().time - downloadData.startingTime)
        }
    }
}
