/*
 * Download side of the bandwidth screen. It reads the profile's download data and the peripheral's
 * receive PHY, and hides the start switch and the PHY/MTU row. On every resume it turns on
 * notifications for the characteristic whose short id matches DataDownload, ignoring case.
 */
package com.st.dit.stbletoolbox.fragments.bandwidth

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Phy
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.profiles.bandwidth.BandwidthData
import com.st.dit.stbletoolbox.R

class DownloadBandwidthDataFragment(service: Service) : BandwidthDataFragment(service){
    /**
     * With no profile this is false; otherwise the profile's receivedDownloadData flag decides.
     */
    override fun isOperationInProgress(): Boolean = profile?.receivedDownloadData ?: false

    override val bandwidthData: BandwidthData? get() = profile?.downloadData

    override val phy: Phy.Value? get() = service.peripheral.phy?.rx

    private fun getDownloadDataCharacteristic() =
        service.characteristics.firstOrNull {
            it.shortId.equals(Characteristic.CType.DataDownload.id,true)}

    /**
     * Reports available even when no DataDownload characteristic exists; onResume then just skips
     * enabling notifications.
     */
    override fun isOperationAvailable(): Boolean  = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView.findViewById<LinearLayoutCompat>(R.id.switch_button_container).visibility = View.GONE
        rootView.findViewById<LinearLayoutCompat>(R.id.phy_mtu_row).visibility = View.GONE
    }


    override fun onResume() {
        super.onResume()
        getDownloadDataCharacteristic()?.let {
            bleManager?.setCharacteristicNotificationState(
                it,
                true
            )
        }
    }
}
