/*
 * Simulates a throughput-test peripheral with one Bandwidth service holding a notify-only download
 * characteristic, a write-only upload characteristic and a notify-only result characteristic. Each
 * write passes through willWriting, which opens a timing window and counts bytes. Each scheduled
 * UploadResult update turns that count into bytes per second and closes the window, while
 * DataDownload gets a fixed block on a fast schedule.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Service
import kotlin.math.ceil
import kotlin.random.Random

internal class BandwidthPeripheral : MockPeripheral("B3:G1:Q7:G9",
        "Bandwidth",
        Random.nextInt(-90, -1),
        true,
        listOf("0446")) {

    /**
     * Zero means no write window is open; the first write after a reset stamps the current time
     * here.
     */
    private var startingTime = 0L
    private var writtenBytes = 0

    init {
        addServicesFrom(listOf(Service.SType.Bandwidth.id))
        services.first().addCharacteristics(generateCharacteristics(Service.SType.Bandwidth.id))
    }

    override fun generateCharacteristics(serviceId: String): List<Characteristic> {
        val download = Characteristic.CREATOR.createCharacteristic(Characteristic.CType.DataDownload.id).apply {
            canNotify = true
        }

        val dataUpload = Characteristic.CREATOR.createCharacteristic(Characteristic.CType.DataUpload.id).apply {
            canWrite = true
        }

        val result = Characteristic.CREATOR.createCharacteristic(Characteristic.CType.UploadResult.id).apply {
            canNotify = true
        }

        return listOf(download, dataUpload, result)
    }

    override fun updateValue(characteristic: Characteristic) {
        if (characteristic.shortId.equals(Characteristic.CType.DataDownload.id, ignoreCase = true)) {
            characteristic.value = ByteArray(10000)
        } else if (characteristic.shortId.equals(Characteristic.CType.UploadResult.id, ignoreCase = true)) {
            // Elapsed seconds are rounded up, so 5000 bytes written over 1500 ms gives delta 2 and
            // 2500 bytes per second; the zero check covers the case where no time has passed.
            val delta = ceil((System.currentTimeMillis() - startingTime) / 1000f).toLong()
            val bytePerSecond = if (delta != 0L) writtenBytes / delta else 0L
            // The rate goes out as four bytes, least significant first, so 2500 becomes C4 09 00
            // 00.
            characteristic.value = byteArrayOf(
                    (bytePerSecond and 0xFF).toByte(),
                    (bytePerSecond and 0xFF00 shr 8).toByte(),
                    (bytePerSecond and 0xFF0000 shr 16).toByte(),
                    (bytePerSecond and 0xFF000000 shr 24).toByte())
            // Resetting both fields makes the next write start a fresh measurement window.
            writtenBytes = 0
            startingTime = 0
        }
    }

    override fun willWriting(characteristic: Characteristic) {
        startingTime = if (startingTime != 0L) startingTime else System.currentTimeMillis()
        writtenBytes += characteristic.value?.size ?: 0
        super.willWriting(characteristic)
    }

    override fun getScheduleTimeIntervalRange(characteristic: Characteristic): IntRange {
        return when {
            // Single-value ranges fix the timing: a 10000-byte download block every 100 ms and a
            // rate report every 2000 ms.
            characteristic.shortId.equals(Characteristic.CType.DataDownload.id, ignoreCase = true) ->(100..100)
            characteristic.shortId.equals(Characteristic.CType.UploadResult.id, ignoreCase = true) -> (2000..2000)

            else -> super.getScheduleTimeIntervalRange(characteristic)
        }
    }
}
