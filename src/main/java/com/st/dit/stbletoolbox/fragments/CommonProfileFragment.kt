/*
 * Base fragment that shows the header of one BLE service on one peripheral (name, short id and
 * primary flag), with an expand/collapse icon and an optional shortcut to the application log.
 * Subclasses supply the layout, which must contain the header view ids looked up in onCreateView.
 * The service is loaded from the application store when the view is created, and again each time
 * the publisher reports that this service was discovered; the header is refreshed both times. The
 * publisher is created in onStart, subscribed in onResume, unsubscribed in onPause and cleaned in
 * onStop, so it can only be used between onStart and onStop. enableCharacteristics walks the
 * service's characteristics one request at a time.
 */
package com.st.dit.stbletoolbox.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.st.dit.etnablemodule.BLEManager
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.etnamodule.pubsub.EtnaPublisher
import com.st.dit.etnamodule.utils.EtnaClickListener
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.activities.ApplicationLogActivity
import com.st.dit.stbletoolbox.activities.BLEActivity
import java.util.UUID

/**
 * onExpand receives the value of expand from before the click toggles it.
 */
abstract class CommonProfileFragment(@JvmField protected val peripheralMacAddress: String,
                                     @JvmField protected val serviceId: String,
                                     private val onExpand: (expanded: Boolean) -> Unit) :
    Fragment() {

    private val logTag = CommonProfileFragment::class.simpleName!!

    protected lateinit var rootView: View

    private lateinit var serviceNameView: AppCompatTextView
    private lateinit var serviceIdView: AppCompatTextView
    private lateinit var servicePrimaryView: AppCompatTextView
    private lateinit var applicationLogIcon: AppCompatImageView
    private lateinit var expandIconView: AppCompatImageView

    protected var service: Service? = null
    protected lateinit var publisher: EtnaPublisher
    private var serviceDiscoveredSubscriptionId: UUID? = null

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    @JvmField protected val mainThreadHandler = Handler()

    protected fun getOnExpand(): (expanded: Boolean) -> Unit = onExpand

    protected fun getPeripheralMacAddress(): String = peripheralMacAddress

    protected fun getServiceId(): String = serviceId

    protected abstract fun getLayoutResource(): Int

    protected fun getMainThreadHandler(): Handler = mainThreadHandler

    /**
     * When true, the icon offers to expand; a click calls onExpand(true), sets this to false and
     * shows the close icon.
     */
    protected var expand = true

    protected fun getBleManager(): BLEManager? = (activity as? BLEActivity)?.mBLEService


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        rootView = inflater.inflate(getLayoutResource(), container, false)

        serviceNameView =
            rootView.findViewById(R.id.perdet_profile_service_name)
        serviceIdView = rootView.findViewById(R.id.perdet_profile_service_id)
        servicePrimaryView = rootView.findViewById(R.id.perdet_profile_service_is_primary)

        applicationLogIcon = rootView.findViewById(R.id.perdet_profile_log_icon)
        applicationLogIcon.setOnClickListener(ApplicationLogIconListener())
        // The log setting is read only here, so a change made while this view exists does not show
        // or hide the icon.
        applicationLogIcon.visibility =
            if (BLEApplication.instance.applicationSettings.applicationLogEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }
        expandIconView =
            rootView.findViewById(R.id.perdet_profile_expand_icon)
        expandIconView.setOnClickListener(ExpandIconListener())

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The service must be loaded before updateMainInfoUI reads it.
        updateService()
        updateMainInfoUI()
    }

    protected fun updateMainInfoUI() {
        val service = this.service
        // With no service, the name falls back to the unknown string and the id text is null,
        // which leaves it blank.
        serviceNameView.text = service?.name ?: getString(R.string.unknown)
        serviceIdView.text = service?.shortId
        if (service != null) {
            servicePrimaryView.visibility = View.VISIBLE
            servicePrimaryView.text = getString(
                if (service.isPrimary) {
                    R.string.is_primary
                } else {
                    R.string.is_not_primary
                }
            )
        } else {
            // INVISIBLE rather than GONE keeps the space of the primary label in the layout.
            servicePrimaryView.visibility = View.INVISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        val handler = Handler()
        // A new publisher is made on each start; context!! throws if the fragment is not attached.
        publisher = EtnaPublisher(context!!, handler)
    }

    override fun onResume() {
        super.onResume()
        // Late discovery of the service runs the same refresh as onViewCreated.
        serviceDiscoveredSubscriptionId = publisher.subscribe(
            PublishTopics.singleDeviceServiceDiscovered(peripheralMacAddress, serviceId)
        ) { _, _ ->
            updateService()
            updateMainInfoUI()
        }
    }

    override fun onPause() {
        super.onPause()
        serviceDiscoveredSubscriptionId?.let { publisher.unsubscribe(it) }
    }

    override fun onStop() {
        super.onStop()
        // This runs after onPause has already removed the subscription.
        publisher.clean()
    }

    /**
     * Update Service instance stored in [service] from the application store.
     */
    protected open fun updateService() {
        // The result may be null if the store has no matching service yet; the discovered topic
        // triggers another load.
        service = BLEApplication.instance.applicationStore
            .getService(peripheralAddress = peripheralMacAddress, serviceId = serviceId)

        Log.d(logTag, "Service ${service?.id} characteristics: ${service?.characteristics?.size}")
    }

    protected fun enableCharacteristics() {
        val characteristics = service?.characteristics ?: return

        // Characteristics that can neither be read nor notify or indicate are skipped.
        val readableCharacteristics = characteristics.filter {
            it.canRead || it.canNotify || it.canIndicate
        }

        readCharacteristics(readableCharacteristics, 0)
    }

    private fun readCharacteristics(characteristics: List<Characteristic>, index: Int) {
        // This ends the recursion, so an empty list returns at once.
        if (index == characteristics.size) {
            // we read all characteristics
            return
        }

        val characteristic = characteristics[index]

        // Notify or indicate takes precedence over a read. For [A notify, B read]: notifications
        // are enabled for A, then B is read, then index 2 equals size and the walk stops. Because
        // each next step runs in finally, a failed request does not stop the walk. A null BLE
        // manager does stop it.
        if (characteristic.canIndicate || characteristic.canNotify) {
            // Enable notification / indication
            this.getBleManager()
                ?.setCharacteristicNotificationState(characteristic, true)
                ?.finally { readCharacteristics(characteristics, index + 1) }
        } else  {
            this.getBleManager()
                ?.readCharacteristicValue(characteristics[index])
                ?.finally { readCharacteristics(characteristics, index + 1) }
        }
    }

    private fun openApplicationLogActivity() {
        activity?.let {
            val intent = Intent(it, ApplicationLogActivity::class.java)
            it.startActivity(intent)
        }
    }

    inner class ApplicationLogIconListener : EtnaClickListener() {
        override fun etnaClick(v: View) {
            openApplicationLogActivity()
        }
    }

    /**
     * The expand and collapse icons are chosen the same way as in updateExpandValue.
     */
    inner class ExpandIconListener : EtnaClickListener() {
        override fun etnaClick(v: View) {
            onExpand(expand)
            expand = !expand
            expandIconView.setImageResource(
                if (!expand) {
                    R.drawable.ic_close_fullscreen_24px
                } else {
                    R.drawable.ic_open_in_full_24px
                }
            )
        }
    }

    /**
     * Sets the state and icon without calling onExpand, so a caller can sync the icon without
     * causing a callback.
     */
    fun updateExpandValue(newValue: Boolean) {
        expand = newValue

        expandIconView.setImageResource(
            if (!expand) {
                R.drawable.ic_close_fullscreen_24px
            } else {
                R.drawable.ic_open_in_full_24px
            }
        )
    }

    fun getExpandValue(): Boolean {
        return expand
    }
}
