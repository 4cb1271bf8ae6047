/*
 * Upload side of the bandwidth screen, driven by the switch button. Turning the switch on records
 * a start time and requests a 500-byte MTU, and settling that request calls sendData. Each call of
 * the registered write callback calls sendData again, so packets keep going out while the switch
 * stays checked. Every resolved write feeds updateOutputRate, which shares startTime and sentBytes
 * with the switch listener and resetAction. onStart prepares the packet source before onResume
 * wires the callbacks, and onPause removes the write callback and connection subscription.
 */
package com.st.dit.stbletoolbox.fragments.bandwidth

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Phy
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.profiles.bandwidth.BandwidthData
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.utilis.DataThroughputUploadSupport
import java.util.UUID

class UploadBandwidthDataFragment( service: Service) : BandwidthDataFragment(service){
    /**
     * MTU size passed to requestMtu in updateMtu.
     */
    private val MTU = 500

    private val logTag = UploadBandwidthDataFragment::class.simpleName!!
    private val dataThroughputUploadSupport = DataThroughputUploadSupport()
    private var connectionChangedSubscriptionIdentifier: UUID? = null

    private val operationInProgress: Boolean
        get() = rootView.findViewById<SwitchCompat>(R.id.switch_button).isChecked

    private val uploadResultCharacteristic: Characteristic?
        get() = service.characteristics.firstOrNull {
            it.shortId.equals(Characteristic.CType.UploadResult.id, true)
        }

    private val uploadDataCharacteristic: Characteristic?
        get() = service.characteristics.firstOrNull {
            it.shortId.equals(Characteristic.CType.DataUpload.id, true)
        }

    /**
     * Upload needs both the result and data characteristics; either missing makes the operation
     * unavailable.
     */
    override fun isOperationAvailable(): Boolean = uploadResultCharacteristic != null && uploadDataCharacteristic!= null

    override fun isOperationInProgress(): Boolean { return operationInProgress }

    override val bandwidthData: BandwidthData? get() = profile?.uploadData

    override val phy: Phy.Value? get() = this.service.peripheral.phy?.tx

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView.findViewById<LinearLayoutCompat>(R.id.phy_output_rate_row).visibility = View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        dataThroughputUploadSupport.initialize()
    }

    override fun onResume() {
        super.onResume()

        // Each connection event for this peripheral's MAC address requests the MTU again, and that
        // request ends by calling sendData.
        connectionChangedSubscriptionIdentifier = publisher.subscribe(PublishTopics.singleDeviceConnected(service.peripheral.macAddress)) {_, _->
            updateMtu()
        }

        // Off clears the rate window; on stamps the start time and calls updateMtu, whose finally
        // step sends the first packet.
        rootView.findViewById<SwitchCompat>(R.id.switch_button).setOnCheckedChangeListener { buttonView, isChecked ->
            if(!isChecked){
                sentBytes = 0L
                startTime = 0L
            }else{
                startTime = System.currentTimeMillis()
                updateMtu()
            }
        }

        // Once result notifications are enabled, updateMtu runs and its finally step calls
        // sendData.
        uploadResultCharacteristic?.let {
            bleManager?.setCharacteristicNotificationState(it, true)?.finally {
                updateMtu()
            }
        }
        // Each write callback calls sendData, which checks the switch first, so clearing the
        // switch stops the chain.
        bleManager?.setCharacteristicWriteCallback {
           sendData()
        }
    }

    override fun onPause() {
        super.onPause()
        // With the callback removed, no further packets are sent while paused.
        bleManager?.setCharacteristicWriteCallback(null)

        connectionChangedSubscriptionIdentifier?.let {
            publisher.unsubscribe(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        publisher.clean()
    }

    private fun sendData(){
        // Nothing is written unless the switch is checked.
        if (operationInProgress) {
            uploadDataCharacteristic?.let {
                val packet = dataThroughputUploadSupport.next()
                // Only resolved writes count toward the profile's last packet size and the output
                // rate.
                bleManager?.writeValue(it, packet)?.onResolved {
                    profile?.uploadData?.lastPacketSize = packet.size

                    updateOutputRate(packet.size.toLong())
                }
            }
        }
    }

    private fun updateMtu() {
        // The UI refresh is posted to the main thread only when the MTU request resolves. sendData
        // in finally runs however the request settles.
        bleManager?.requestMtu(service.peripheral, MTU)?.onResolved {
            mainThreadHandler.post{
                updateUI()
            }
        }?.finally {
            sendData()
        }
    }

    internal var startTime: Long = 0
    internal var sentBytes: Long = 0
    /**
     * Bytes add up over a window that starts at the first call. Once at least 1000 ms have passed,
     * the rate is 1000 * sentBytes / diffTime. For example, 250,000 bytes over 1250 ms gives
     * 200,000 bytes per second. Shorter windows display nothing.
     */
    internal fun updateOutputRate(bytesCount: Long){
        // The counters change only inside this posted block, on the main thread.
        mainThreadHandler.post {
            if (startTime == 0L) {
                startTime = System.currentTimeMillis()
            }
            sentBytes += bytesCount

            val diffTime = System.currentTimeMillis() - startTime
            if (diffTime == 0L) {
                Log.w(logTag, "Time Interval for output rate calculation is 0")

            } else if (diffTime >= 1000) {
                val value = 1000 * sentBytes / diffTime

                // Both counters reset, so each shown rate covers a new window of about one second.
                startTime = 0
                sentBytes = 0

                // A fragment detached meanwhile has no views to update.
                val representation = ValueRepresentation(context ?: return@post, value)

                actualPHYSection?.let {
                    mainThreadHandler.post {
                        it.outputRateValueView.text = representation.valueString
                        it.outputRateUnitView.text = representation.getUnitString(context?.getString(R.string.per_second))
                    }
                }
            }
        }
    }
    /**
     * Reset also discards the partial rate window.
     */
    override fun resetAction(v: View) {
        super.resetAction(v)
        startTime = 0
        sentBytes = 0
    }
}
