/*
 * Shows a list of peripherals in a RecyclerView and lets the user expand a row, open its
 * advertisement details or connect to it. The list can be narrowed by a search query and ordered
 * by an optional comparator. updateFilter rebuilds the shown list from the full list whenever the
 * comparator is set or the Filter publishes a query, then refreshes the view and the activity's
 * device count. Binding reads each row's own peripheral and also the application store's
 * peripheral list, so one busy peripheral can disable the buttons on other rows. A connection
 * error sets an adapter-wide inError flag for a fixed timeout.
 */
package com.st.dit.stbletoolbox.views.adapters

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnamodule.utils.EtnaClickListener
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.activities.AdvertisementActivity
import com.st.dit.stbletoolbox.activities.MainActivity
import com.st.dit.stbletoolbox.views.adapters.filters.MacAddressPeripheralFilter
import com.st.dit.stbletoolbox.views.adapters.filters.ManufacturerPeripheralFilter
import com.st.dit.stbletoolbox.views.adapters.filters.NamePeripheralFilter
import com.st.dit.stbletoolbox.views.adapters.filters.PeripheralFilter
import com.st.dit.stbletoolbox.views.adapters.filters.SortFilter
import com.st.dit.stbletoolbox.views.support.ConnectButtonContextSelector

/**
 * allPeripherals is the source list and is never changed here. The rows show the peripherals list
 * derived from it.
 */
class PeripheralsAdapter(private val activity: MainActivity, private val allPeripherals : List<Peripheral>) : RecyclerView.Adapter<PeripheralsAdapter.PeripheralViewHolder>(), Filterable {

    private val logTag = PeripheralsAdapter::class.simpleName!!

    /** Current list of displayed peripherals. */
    private var peripherals : List<Peripheral> = allPeripherals

    /** Current filter specification. */
    private var peripheralsFilter = PeripheralFilter.TRUE

    /** Query string for filtering. */
    private var queryString : String? = null

    /** Current sorting comparator. */
    var comparator : Comparator<Peripheral>? = null
    set(value) {
        // Setting the comparator rebuilds the shown list at once, and setting it to null drops the
        // sort step.
        field = value
        updateFilter()
    }

    /**
     * The filter is rebuilt from PeripheralFilter.TRUE on every call, so an earlier query or sort
     * never carries over. For example, the query "st" with comparator c gives (MAC or manufacturer
     * or name) and SortFilter(c). A null or blank query adds no query step.
     */
    fun updateFilter() {
        peripheralsFilter = PeripheralFilter.TRUE

        queryString
                ?.takeIf { !it.isBlank() }
                ?.also {
                    // A query matches when the MAC address, the manufacturer or the name matches.
                    val deviceFilter = MacAddressPeripheralFilter(it) or ManufacturerPeripheralFilter(activity, it) or NamePeripheralFilter(it)
                    peripheralsFilter = peripheralsFilter and deviceFilter
        }

        comparator?.let {
            // The sort step is joined after any query step.
            peripheralsFilter = peripheralsFilter and SortFilter(it)
        }

        // The displayed list is always derived from allPeripherals, not from the list shown
        // before.
        peripherals = peripheralsFilter.filter(allPeripherals)
        notifyDataSetChanged()
        activity.updateDevicesCount()
    }

    /**
     * Holds the MAC address of the last clicked row. Null means no row was expanded by a click.
     */
    private var expandedPeripheral : String? = null

    inner class PeripheralViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val peripheralRootView: View = itemView.findViewById(R.id.peripheral_row_root_view)
        val peripheralTopRow: View = itemView.findViewById(R.id.peripheral_top_row)
        val peripheralName: AppCompatTextView = itemView.findViewById(R.id.peripheral_row_name)
        val manufacturer: AppCompatTextView = itemView.findViewById(R.id.peripheral_row_manufacturer)
        val peripheralIcon: AppCompatImageView = itemView.findViewById(R.id.peripheral_row_icon)
        val signalIcon: AppCompatImageView = itemView.findViewById(R.id.peripheral_row_signal_icon)
        val signalValue: AppCompatTextView = itemView.findViewById(R.id.peripheral_row_signal_value)
        val rowExtension: View = itemView.findViewById(R.id.peripheral_row_extension)
        val advButton: AdvertisementButton = AdvertisementButton(itemView.context, itemView.findViewById(R.id.peripheral_row_button_advertisement))
        val connectButton: AppCompatButton = itemView.findViewById(R.id.peripheral_row_button_connect)
        val progressBar : ProgressBar = itemView.findViewById(R.id.peripheral_row_extension_connect_button_progress_bar)
        val connectionErrorMessage : AppCompatTextView = itemView.findViewById(R.id.connection_error_message)
        val macAddress : AppCompatTextView = itemView.findViewById(R.id.peripheral_row_mac_address)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeripheralViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.peripheral_row_layout, parent, false)
        return PeripheralViewHolder(view)
    }

    override fun getItemCount(): Int {
        return peripherals.size
    }

    private fun getItem(position: Int) : Peripheral {
        return peripherals[position]
    }

    override fun onBindViewHolder(holder: PeripheralViewHolder, position: Int) {
        val peripheral = getItem(position)

        // An empty display name shows the unknown string instead.
        holder.peripheralName.text = peripheral.displayName.takeIf { it.isNotEmpty() } ?: activity.getString(R.string.unknown)

        holder.macAddress.visibility = View.GONE
        if (BLEApplication.instance.applicationSettings.showMacAddress) {
            holder.macAddress.visibility = View.VISIBLE
            holder.macAddress.text = activity.getString(R.string.mac_address, peripheral.macAddress)
        }

        // Only the first manufacturer is shown. An empty list or a null first name both fall back
        // to the unknown string.
        holder.manufacturer.text = peripheral.manufacturers.takeIf { it.isNotEmpty() }
                ?.let {
                    it.map { manufacturer -> manufacturer.name }.first() ?: activity.getString(R.string.unknown)
                } ?: activity.getString(R.string.unknown)

        // Uses the default locale, so an RSSI of -60 shows as "-60 dB".
        holder.signalValue.text = String.format("%d dB", peripheral.rssi.value)
        holder.peripheralIcon.setImageResource(peripheral.logo)
        holder.signalIcon.setColorFilter(ContextCompat.getColor(activity, peripheral.rssi.colorRes))

        holder.rowExtension.visibility = when {
            // A row stays expanded while its peripheral is connecting, connected or disconnecting,
            // even if another row was clicked later.
            expandedPeripheral == peripheral.macAddress || peripheral.isConnecting || peripheral.isConnected || peripheral.isDisconnecting -> View.VISIBLE
            else -> View.GONE
        }

        // A new listener is attached on each bind, so a recycled holder never keeps the earlier
        // peripheral.
        holder.peripheralTopRow.setOnClickListener(RowClickListener(peripheral))

        bindAdvButton(holder.advButton, peripheral)

        bindConnectButton(peripheral, holder)

        bindConnectionButtonVisibility(holder, peripheral)

        bindExpirationBackground(peripheral, holder)
    }

    private fun bindConnectionButtonVisibility(
            holder: PeripheralViewHolder,
            peripheral: Peripheral
    ) {
        // While connecting or disconnecting, the spinner replaces the button. A connected
        // peripheral leaves the progress bar as the holder last had it.
        if (peripheral.isConnecting || peripheral.isDisconnecting) {
            holder.connectButton.visibility = View.INVISIBLE
            holder.progressBar.visibility = View.VISIBLE
        } else if (peripheral.isDisconnected) {
            holder.progressBar.visibility = View.INVISIBLE
        }
        // inError is shared by the whole adapter, so while any row shows a connection error,
        // rebinding leaves every connect button as the previous lines set it. The progress bar
        // keeps the button's place while connecting or disconnecting.
        if (!inError && !peripheral.isConnecting && !peripheral.isDisconnecting) {
            holder.connectButton.visibility = View.VISIBLE
        }
    }

    private fun bindExpirationBackground(peripheral: Peripheral, holder: PeripheralViewHolder) {
        // The non-expired case sets transparent explicitly, so a recycled holder loses an earlier
        // expired tint.
        val backgroundColor = if (peripheral.isExpired) {
            R.color.peripheral_row_expired_background
        } else {
            android.R.color.transparent
        }
        holder.peripheralRootView.setBackgroundColor(ContextCompat.getColor(activity, backgroundColor))
    }

    private fun bindConnectButton(peripheral: Peripheral, holder: PeripheralViewHolder) {
        val macAddress = peripheral.macAddress
        val connectButton = holder.connectButton

        // The button is enabled only if this peripheral is connectable or connected, and no other
        // peripheral in the store, compared by MAC, is connecting or connected. For example, if A
        // is connected and B is connectable, B's button is disabled and A's stays enabled.
        connectButton.isEnabled = if (peripheral.status.isConnectable || peripheral.isConnected) {
            BLEApplication.instance.applicationStore.mPeripherals
                    .none { other -> other.macAddress != macAddress && (other.isConnecting || other.isConnected) }
        } else {
            false
        }

        // The selector supplies the label, the colours and the click action. Failures from the
        // action reach errorHandler together with this row's views.
        val buttonContext = connectButtonContextSelector
                .getButtonStatus(peripheral, { e -> errorHandler(e, holder, connectButton) })

        connectButton.text = activity.getString(buttonContext.labelResource)
        connectButton.backgroundTintList = ContextCompat.getColorStateList(activity, buttonContext.colorRes)
        connectButton.setTextColor(ContextCompat.getColor(activity, buttonContext.textColorRes))
        connectButton.setOnClickListener { v ->
            activity.mainThreadHandler.post {
                holder.advButton.setNewState(AdvertisementButton.State.DISABLED)
                holder.progressBar.visibility = View.VISIBLE
                connectButton.visibility = View.INVISIBLE
            }
            // With no action, a click only shows the spinner and disables the advertisement
            // button.
            buttonContext.action?.onClick(v)
        }
    }

    private fun bindAdvButton(advButton: AdvertisementButton, peripheral: Peripheral) {
        // Checks the whole store, not just the filtered rows, so any connecting peripheral
        // disables every advertisement button.
        val peripherals = BLEApplication.instance.applicationStore.mPeripherals
        if (peripherals.any { it.isConnecting }) {
            advButton.setNewState(AdvertisementButton.State.DISABLED)
        } else {
            advButton.setNewState(AdvertisementButton.State.ENABLED)
            // The listener is attached only in the enabled branch.
            advButton.setOnClickListener(AdvClickListener(peripheral.macAddress))
        }
    }

    /**
     * Milliseconds the connection error message stays visible.
     */
    private val connectionErrorDismissTimeout: Long = 3000
    /**
     * While true, bindConnectionButtonVisibility does not make any connect button visible.
     */
    private var inError = false

    /**
     * Built with this adapter as well as the activity.
     */
    private val connectButtonContextSelector = ConnectButtonContextSelector(activity, this)

    /**
     * Logs the message when there is one, then on the main thread hides the button and the spinner
     * and shows the error text. After the timeout it shows the button again and clears inError.
     */
    private fun errorHandler(e: Throwable?, holder: PeripheralViewHolder, connectButton: AppCompatButton) {
        e?.localizedMessage?.also {
            Log.e(logTag, it)
        }
        activity.mainThreadHandler.post {
            inError = true
            holder.progressBar.visibility = View.INVISIBLE
            connectButton.visibility = View.INVISIBLE
            holder.connectionErrorMessage.visibility = View.VISIBLE

            activity.mainThreadHandler.postDelayed({
                holder.connectionErrorMessage.visibility = View.GONE
                holder.progressBar.visibility = View.INVISIBLE
                connectButton.visibility = View.VISIBLE
                inError = false
            }, connectionErrorDismissTimeout)
        }
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread. The
     * query is only stored in performFiltering, and the list is rebuilt in publishResults.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(searchString: CharSequence?): FilterResults {
                // Lowercased so matching does not depend on the case the user typed.
                queryString = searchString.toString().toLowerCase()
                // Left empty because publishResults ignores its results.
                return FilterResults()  // not used
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                updateFilter()
            }
        }
    }

    /**
     * Finds the peripheral's row by MAC address in the shown list and refreshes only that row. If
     * the peripheral is not shown, the whole list is refreshed. Neither case re-runs updateFilter,
     * so which peripherals are shown stays the same.
     */
    fun notifyDataSetChanged(peripheral: Peripheral) {
        val listedPeripheral = peripherals.find { it.macAddress == peripheral.macAddress }
        if (listedPeripheral != null) {
            notifyItemChanged(peripherals.indexOf(listedPeripheral), Unit)
        } else {
            super.notifyDataSetChanged()
        }
    }

    /**
     * Ids equal positions, so an id follows the row slot, not the peripheral.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class RowClickListener(private val peripheral: Peripheral) : EtnaClickListener() {
        override fun etnaClick(v: View) {
            // At most one row is expanded by a click. The full refresh collapses the row expanded
            // before, unless that peripheral is in a connection state.
            expandedPeripheral = peripheral.macAddress
            notifyDataSetChanged()
        }
    }

    inner class AdvClickListener(private val macAddress: String) : EtnaClickListener() {
        override fun etnaClick(v: View) {
            val intent = Intent(activity, AdvertisementActivity::class.java)
            // The advertisement screen receives only the MAC address, under its own key.
            intent.putExtra(AdvertisementActivity.PERIPHERAL_MAC_KEY, macAddress)
            activity.startActivity(intent)
        }
    }
}
