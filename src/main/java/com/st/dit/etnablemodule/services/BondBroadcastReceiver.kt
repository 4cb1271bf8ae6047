/*
 * Turns a bond-state broadcast for a Bluetooth device into a publisher event keyed by the device
 * address and its new bond state.
 */
package com.st.dit.etnablemodule.services

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import com.st.dit.etnamodule.pubsub.EtnaPublisher

class BondBroadcastReceiver(private val publisher: EtnaPublisher) : BroadcastReceiver() {

    private val logTag = BondBroadcastReceiver::class.simpleName!!

    override fun onReceive(context: Context, intent: Intent) {
        val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice
        val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)

        Log.d(logTag, "Received bond updated for peripheral ${device.address} with new state as $state")

        // -1 is the default for a missing bond-state extra, so intents without one are logged but
        // not published.
        if (state != -1) {
            publisher.notify(PublishTopics.bondStateChanged(device.address, state), null)
        }
    }
}
