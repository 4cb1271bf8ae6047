/*
 * Handles the scan start, scan end and device-discovered events that BLEService subscribes it to,
 * only by logging.
 */
package com.st.dit.etnablemodule.services

import android.os.Parcelable
import android.util.Log

class BLEEventReceiver {

    private val logTag = BLEEventReceiver::class.simpleName

    fun onStartScan(data: Parcelable?) {
        Log.i(logTag, "Received onStartScan callback")
    }

    fun onEndScan(data: Parcelable?) {
        Log.i(logTag, "Received onEndScan callback")
    }

    fun onDeviceFound(data: Parcelable?) {
        // Non-null discovery data is accepted without any logging.
        if (data == null) {
            Log.e(logTag, "In onDeviceFound received data as NULL")
        }
    }
}
