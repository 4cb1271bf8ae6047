/*
 * Abstract screen that shows a BLE bandwidth test for one service: average, max, last packet size
 * and MTU for the active PHY, plus a live chart. Subclasses supply the BandwidthData, the current
 * PHY and whether an operation is running. Each value reported through
 * BandwidthData.updateCallback is posted to the main thread and queued in UIRefresher. The
 * refresher is posted in onResume and removed in onPause, and every 500 ms it rewrites the labels
 * and sends the queued values to the chart. onViewCreated must bind the sections and chart before
 * the refresher runs, and onStart creates the publisher.
 */
package com.st.dit.stbletoolbox.fragments.bandwidth

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import com.st.dit.etnablemodule.BLEManager
import com.st.dit.etnablemodule.entities.Phy
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.profiles.bandwidth.BandwidthData
import com.st.dit.etnablemodule.profiles.bandwidth.EtnaBandwidthProfile
import com.st.dit.etnamodule.pubsub.EtnaPublisher
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.activities.BLEActivity
import com.st.dit.stbletoolbox.views.ChartLayout

abstract class BandwidthDataFragment(service: Service) : Fragment() {

    private val logTag = BandwidthDataFragment::class.simpleName!!

    protected lateinit var publisher: EtnaPublisher

    protected lateinit var rootView: View

    /**
     * Both stay null until onViewCreated binds them, so updateUI and updatePHY2Visibility reach
     * them only through safe calls.
     */
    private var ph1Section : PHYSectionContainer? = null
    private var ph2Section : PHYSectionContainer? = null

    /**
     * May be null, so every use goes through ?. and a null value leaves the statistics labels
     * unchanged.
     */
    protected abstract val bandwidthData: BandwidthData?

    var service: Service = service
        set(value) {
            field = value
            // bandwidthData is read again after the service changes, so the callback goes to
            // whatever data object the new service yields.
            bandwidthData?.updateCallback = { onValueUpdated(it) }
        }

    protected val profile: EtnaBandwidthProfile
        get() {
            // Unchecked cast: throws ClassCastException if the service's profile is not an
            // EtnaBandwidthProfile.
            return service.profile as EtnaBandwidthProfile
        }

    protected val bleManager : BLEManager?
        get() {
            // Null when the host activity is not a BLEActivity or the fragment is detached, so
            // callers must handle a missing manager.
            return (activity as? BLEActivity)?.mBLEService
        }

    /**
     * Both the value queue and the refresher run on this main-thread handler, so
     * UIRefresher.values is only touched from one thread and needs no locking.
     */
    protected val mainThreadHandler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds, the unit postDelayed takes.
     */
    private val refreshUIInterval = 500L
    private val uiRefresher = UIRefresher()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.bandwidth_data_fragment_layout, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //initialize UI

        //initialize phy1 section
        ph1Section = PHYSectionContainer(
                rootView.findViewById(R.id.ph1_average_value),
                rootView.findViewById(R.id.ph1_average_unit),
                rootView.findViewById(R.id.ph1_max_value),
                rootView.findViewById(R.id.ph1_max_unit),
                rootView.findViewById(R.id.ph1_last_packet_size_value),
                rootView.findViewById(R.id.ph1_last_packet_size_unit),
                rootView.findViewById(R.id.ph1_mtu_value),
                rootView.findViewById(R.id.ph1_mtu_unit),
                rootView.findViewById(R.id.ph1_output_rate_value),
                rootView.findViewById(R.id.ph1_output_rate_unit)
        )

        //initialize phy2 section
        ph2Section = PHYSectionContainer(
                rootView.findViewById(R.id.ph2_average_value),
                rootView.findViewById(R.id.ph2_average_unit),
                rootView.findViewById(R.id.ph2_max_value),
                rootView.findViewById(R.id.ph2_max_unit),
                rootView.findViewById(R.id.ph2_last_packet_size_value),
                rootView.findViewById(R.id.ph2_last_packet_size_unit),
                rootView.findViewById(R.id.ph2_mtu_value),
                rootView.findViewById(R.id.ph2_mtu_unit),
                rootView.findViewById(R.id.ph2_output_rate_value),
                rootView.findViewById(R.id.ph2_output_rate_unit)
        )

        //initialize chart
        bandwidthChart = rootView.findViewById(R.id.bandwidth_chart)

        //hide output rate
        rootView.findViewById<LinearLayoutCompat>(R.id.phy_output_rate_row).visibility = View.GONE

        //initialize reset button
        rootView.findViewById<AppCompatButton>(R.id.bandwidth_reset_button).setOnClickListener { resetAction(it) }

        // Must follow the section setup because it hides ph2Section and widens ph1Section; with no
        // BLE manager nothing is hidden.
        updatePHY2Visibility()

    }

    override fun onStart()  {
        super.onStart()

        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // in onStart.
        val publisherHandler = Handler()
        publisher = EtnaPublisher(context!!, publisherHandler)

    }

    override fun onResume() {
        super.onResume()

        //every refreshUIInterval redraw the UI
        mainThreadHandler.post(uiRefresher)

        // Reattached on every resume, so the callback follows the bandwidthData instance current
        // at that moment.
        bandwidthData?.updateCallback = { onValueUpdated(it) }

    }

    override fun onPause() {
        super.onPause()

        //remove the ui refresher timer
        mainThreadHandler.removeCallbacks(uiRefresher)

    }

    /**
     * Chooses which section updateUI writes to; see actualPHYSection.
     */
    protected abstract val phy: Phy.Value?

    protected fun updateUI() {


        //get the current phy value section
        val currentPHYSection = actualPHYSection


        // Nothing is written when the sections do not exist yet.
        currentPHYSection?.let { section ->

            //update average data
            bandwidthData?.let {
                // The average is truncated to Long before formatting, and its unit is suffixed
                // with the per-second string, e.g. a unit plus "/s".
                val averageRepresentation = ValueRepresentation(context!!, it.average.toLong())
                section.averageValueView.text = averageRepresentation.valueString
                section.averageUnitView.text = averageRepresentation.getUnitString(context?.getString(R.string.per_second))
            }

            //update max data
            bandwidthData?.let {
                val maxRepresentation = ValueRepresentation(context!!, it.max.toLong())
                section.maxValueView.text = maxRepresentation.valueString
                section.maxUnitView.text = maxRepresentation.getUnitString(context?.getString(R.string.per_second))
            }


            //update last packet size
            bandwidthData?.let {
                val lastPacketRepresentation = ValueRepresentation(context!!, it.lastPacketSize.toLong())
                section.packetSizeValueView.text = lastPacketRepresentation.valueString
                // Packet size is a size, not a rate, so its unit has no per-second suffix.
                section.packetUnitView.text = lastPacketRepresentation.getUnitString()
            }

            val mtu = service.peripheral.mtu

            // A missing MTU shows "--" in both the value and the unit column.
            section.mtuValueView.text = mtu?.toString() ?: "--"

            section.mtuUnitView.text = mtu?.let {
                context!!.getString(R.string.bytes)
            } ?: "--"

        }

    }

    private fun updatePHY2Visibility() {

        bleManager?.let {

            // Without PHY2 support the header and the PHY2 value and unit columns are hidden, and
            // the PHY1 columns take the freed width.
            if (!it.isPHY2supported()) {
                rootView.findViewById<LinearLayoutCompat>(R.id.phy_section_header).visibility = View.GONE
                ph2Section?.visibility = View.GONE
                // Each ph1 value column gets weight 2 × value weight + unit weight, e.g. 2 × 2 + 2
                // = 6.
                ph1Section?.fillParent()
            }

        }

    }

    /**
     * Uses PHY2 only when phy is PHY2 and its section exists; a null phy or a missing section
     * falls back to PHY1.
     */
    protected val actualPHYSection: PHYSectionContainer?
        get() = if (this.phy == Phy.Value.PHY2 && ph2Section != null) ph2Section else ph1Section

    private fun onValueUpdated(value: Int) {

        // The callback may arrive on any thread; posting keeps every access to the queue on the
        // main thread.
        mainThreadHandler.post({

            uiRefresher.values.add(value)

        })

    }

    /**
     * Gates UIRefresher: while false, labels and chart are not refreshed.
     */
    protected abstract fun isOperationInProgress(): Boolean
    abstract fun isOperationAvailable(): Boolean

    /**
     * Assigned in onViewCreated; the refresher reads it only after onResume, which follows view
     * creation.
     */
    private lateinit var bandwidthChart: ChartLayout

    protected open fun resetAction(v: View) {
        // Open so subclasses can add to the reset; the base only clears the collected data.
        bandwidthData?.clear()
    }

    /**
     * class with the bandwidth test displaying section containing all the fields
     * to display average, max, packet and to attach the view visibility
     */
    protected inner class PHYSectionContainer (
            var averageValueView: AppCompatTextView,
            var averageUnitView: AppCompatTextView,
            var maxValueView: AppCompatTextView,
            var maxUnitView: AppCompatTextView,
            var packetSizeValueView: AppCompatTextView,
            var packetUnitView: AppCompatTextView,
            var mtuValueView: AppCompatTextView,
            var mtuUnitView: AppCompatTextView,
            var outputRateValueView: AppCompatTextView,
            var outputRateUnitView: AppCompatTextView
    ) {

        /**
         * The MTU and output-rate views are not in these lists, so fillParent and visibility leave
         * them untouched.
         */
        private val valuesFields = listOf(averageValueView, maxValueView, packetSizeValueView)
        private val unitsFields = listOf(averageUnitView, maxUnitView, packetUnitView)

        fun fillParent() {
            valuesFields.forEach {
                // Zero width with a weight lets the parent LinearLayout give the width by weight.
                it.layoutParams = LinearLayoutCompat.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                        2f * context!!.resources.getInteger(R.integer.phy_section_value_weight)
                                + context!!.resources.getInteger(R.integer.phy_section_unit_weight))
            }
        }

        /**
         * Starts at 0, the value of View.VISIBLE; each assignment applies to all six value and
         * unit views.
         */
        var visibility: Int = 0
            set(newValue) {
                field = newValue

                valuesFields.forEach {
                    it.visibility = field
                }

                unitsFields.forEach {
                    it.visibility = field
                }

            }

    }

    private inner class UIRefresher : Runnable {

        val values = ArrayList<Int>()

        override fun run() {

            // While no operation runs, queued values are kept and drawn on the first tick when one
            // is running.
            if (isOperationInProgress()) {

                updateUI()

                //for each value add to the chart
                values.forEach {

                    //update bandwidth chart
                    bandwidthChart.addValue(it)

                    //update bandwidth description value
                    val currentValueRepresentation = ValueRepresentation(context!!, it.toLong())

                    // Every pass overwrites this label, so after the loop it shows the last value
                    // of the batch, with two decimals.
                    bandwidthChart.chartValue.text = String.format("%.2f", currentValueRepresentation.value)
                    bandwidthChart.chartValueUnit.text = currentValueRepresentation.unit + context!!.getString(R.string.per_second)

                }

                // Emptied only after all queued values reach the chart, so each value is drawn
                // once.
                values.clear()

            }

            // Reschedules on every run, whether or not it drew anything, so the loop continues
            // until onPause removes it.
            mainThreadHandler.postDelayed(this, refreshUIInterval)
        }

    }

}
