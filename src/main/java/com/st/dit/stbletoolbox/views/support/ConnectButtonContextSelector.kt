/*
 * Picks the label, background colour, text colour and click action for a peripheral's connect
 * button from that peripheral's connection state and from whether any stored peripheral is already
 * connecting or connected. getButtonStatus tests the states in a fixed order and falls back to a
 * disabled default. The connect and disconnect cases attach listeners that call the activity's
 * connect or disconnect deferreds. When those deferreds settle, the listeners restyle and
 * re-enable the same view through the activity's main-thread handler.
 */
package com.st.dit.stbletoolbox.views.support

import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.activities.BLEActivity
import com.st.dit.stbletoolbox.utilis.BLEClickListener
import com.st.dit.stbletoolbox.views.adapters.PeripheralsAdapter

/**
 * The adapter is optional and is only handed to DisconnectClickListener, which refreshes it after
 * a disconnect.
 */
class ConnectButtonContextSelector(private val activity: BLEActivity, private val adapter: PeripheralsAdapter? = null) {
    inner class ConnectButtonContext(
            @StringRes val labelResource: Int,
            @ColorRes val colorRes: Int,
            @ColorRes val textColorRes: Int,
            val action: View.OnClickListener?
    )
    /**
     * Has no action, so the button does nothing when tapped; getButtonStatus returns this when no
     * case matches, e.g. a disconnected peripheral while another one is connected.
     */
    fun getDefaultButtonStatus() = ConnectButtonContext(R.string.connect, R.color.disabled, R.color.etna_white, null)

    fun getButtonStatus(
            peripheral: Peripheral,
            errorCallback: ((Throwable) -> Unit)?
    ): ConnectButtonContext {
        val applicationStore = BLEApplication.instance.applicationStore
        /**
         * Connect is offered only while no stored peripheral is connecting or connected, so a
         * second peripheral gets the default state instead.
         */
        if (peripheral.status.isConnectable && peripheral.isDisconnected && applicationStore.mPeripherals.none { it.isConnecting || it.isConnected })
            return ConnectButtonContext(R.string.connect, R.color.connect, R.color.accent_button_text_color,
                    ConnectClickListener(
                            activity,
                            peripheral,
                            errorCallback
                    )
            )
        if (peripheral.isConnected) {
            return ConnectButtonContext(R.string.disconnect, R.color.disconnect, R.color.etna_white,
                    DisconnectClickListener(
                            activity,
                            peripheral,
                            adapter
                    )
            )
        }
        /**
         * Transitional states carry a null action, so taps are ignored until the state settles.
         */
        if (peripheral.isConnecting)
            return ConnectButtonContext(
                    R.string.connecting,
                    R.color.connecting,
                    R.color.accent_button_text_color,
                    null
            )
        if (peripheral.isDisconnecting)
            return ConnectButtonContext(R.string.disconnecting, R.color.disconnecting, R.color.etna_white, null)
        return getDefaultButtonStatus()
    }

    internal class ConnectClickListener(
            val activity: BLEActivity,
            private val peripheral: Peripheral,
            private val errorCallback: ((Throwable) -> Unit)?
    ) : BLEClickListener(
            activity
    ) {
        private val logTag = this::class.simpleName
        override fun bleClick(v: View) {
            // The view is hidden and disabled before the call, so repeated taps cannot start a
            // second connection attempt.
            v.visibility = View.INVISIBLE
            v.isEnabled = false
            v.backgroundTintList = ContextCompat.getColorStateList(activity, R.color.disabled)

            activity.connectPeripheral(peripheral)
                    .onResolved {
                        // Every view change in these callbacks is posted to the main-thread
                        // handler, because views must only be touched on the main thread.
                        activity.mainThreadHandler.post {
                            v.backgroundTintList =
                                    ContextCompat.getColorStateList(
                                            activity,
                                            R.color.disconnect
                                    )
                        }
                    }
                    .onRejected { e: Throwable? ->
                        activity.mainThreadHandler.post {
                            // connection failed
                            if (e != null) {
                                // A rejection with a null error skips the callback but still
                                // resets the tint to the connect colour.
                                errorCallback?.invoke(e)
                            }
                            v.backgroundTintList = ContextCompat.getColorStateList(activity, R.color.connect)
                        }
                    }
                    .finally {
                        // Runs after either outcome, so the button becomes tappable again whether
                        // the connection succeeded or failed.
                        activity.mainThreadHandler.post {
                            // deferred that is finished, no matter if an error occured
                            v.isEnabled = true
                        }
                    }

        }
    }

    internal class DisconnectClickListener(
            val activity: BLEActivity,
            private val peripheral: Peripheral,
            val adapter: PeripheralsAdapter?
    ) : BLEClickListener(
            activity
    ) {
        private val logTag = this::class.simpleName!!
        override fun bleClick(v: View) {
            v.isEnabled = false
            v.backgroundTintList = ContextCompat.getColorStateList(activity, R.color.disabled)
            // The button stays disabled with the disabled tint until the disconnect deferred
            // settles.
            activity.disconnectFromPeripheral(peripheral)
                    .finally {
                        activity.mainThreadHandler.post {
                            // deferred that is finished, no matter if an error occured
                            v.isEnabled = true
                            v.backgroundTintList = ContextCompat.getColorStateList(activity, R.color.connect)
                            // Asking the adapter to redraw its rows lets other peripherals'
                            // buttons show that connecting is possible again.
                            adapter?.notifyDataSetChanged()
                        }
                    }
        }
    }

}
