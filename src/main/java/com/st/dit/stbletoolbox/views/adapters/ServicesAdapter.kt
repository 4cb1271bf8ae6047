/*
 * Lists the services of one peripheral in a RecyclerView. The peripheral is read from the
 * application store by MAC address at construction and again in refreshPeripheral, which reports
 * the new service count through the callback before redrawing. Each row shows the service logo or
 * a help icon, and the service name or its upper-cased id. Tapping a row asks the activity to shut
 * down the previously selected service, stores the tapped service's short id as the selection, and
 * redraws every row so the selection highlight follows. It then notifies the activity.
 */
package com.st.dit.stbletoolbox.views.adapters

import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnamodule.utils.EtnaClickListener
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.activities.PeripheralDetailsActivity

import java.util.Locale

class ServicesAdapter(private val peripheralDetailsActivity: PeripheralDetailsActivity, private val macAddress: String, val onRefreshPeripheral: (Int) -> Unit) : RecyclerView.Adapter<ServicesAdapter.ServiceViewHolder>() {
    var selectedServiceID: String? = null
    private var peripheral: Peripheral? = null

    init {
        peripheral = BLEApplication.instance.applicationStore.getPeripheralByAddress(macAddress)
    }

    inner class ServiceViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val serviceName: AppCompatTextView =
            itemView.findViewById(R.id.perdet_service_name)
        val serviceIcon: AppCompatImageView =
            itemView.findViewById(R.id.perdet_service_icon)
        val rootView: View = itemView.findViewById(R.id.perdet_service_item_root_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
        val view = peripheralDetailsActivity.layoutInflater.inflate(
            R.layout.perdet_service_item_layout,
            parent,
            false
        )
        return ServiceViewHolder(view)
    }

    fun refreshPeripheral() {
        peripheral = BLEApplication.instance.applicationStore.getPeripheralByAddress(macAddress)
        // The reported count is 0 when the peripheral or its service list is missing.
        onRefreshPeripheral(peripheral?.services?.size ?: 0)
        notifyDataSetChanged()
    }

    /**
     * Returns null when there is no peripheral or service list; the position must be below
     * getItemCount.
     */
    private fun getItem(position: Int) : Service? = peripheral?.services?.get(position)

    override fun getItemCount(): Int {
        if (peripheral != null && peripheral?.services != null) return peripheral?.services?.size ?: 0
        return 0
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        // With no item, the row is left as it was bound before.
        val item = getItem(position) ?: return
        holder.serviceIcon.setImageResource(item.logo ?: R.drawable.ic_baseline_help_outline_24)
        holder.serviceName.text = item.name ?: item.id.uppercase(Locale.getDefault())
        holder.rootView.setOnClickListener(ServiceClickListener(item))
        // Selection is matched on shortId, so each row whose shortId equals the stored one is
        // highlighted.
        val isActivated = item.shortId == selectedServiceID
        holder.rootView.isSelected = isActivated
    }


    private inner class ServiceClickListener constructor(private val service: Service) : EtnaClickListener() {

        override fun etnaClick(v: View) {
            // On the first tap nothing is shut down. Tapping the selected row again shuts its
            // service down and then selects it again.
            selectedServiceID?.let {
                peripheralDetailsActivity.shutDownService(it)
            }
            selectedServiceID = service.shortId
            notifyDataSetChanged()
            peripheralDetailsActivity.onServiceSelected()
        }

    }

}
