/*
 * Reuses the alert picker for a link-loss service but shows the level the peripheral currently
 * holds instead of the last one written. While resumed, the fragment subscribes to updates of the
 * AlertLevel characteristic and, on each update, reads the level from the service's AlertProfile
 * on the main thread. onPause removes that subscription. On resume the fragment also asks for a
 * read of the characteristic when it is readable.
 */
package com.st.dit.stbletoolbox.fragments

import androidx.annotation.VisibleForTesting

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.profiles.immediatealert.AlertProfile
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.stbletoolbox.R

import java.util.UUID

class LinkLossFragment(peripheralMacAddress: String, serviceId: String ,onExpand:(Boolean)->Unit) : ImmediateAlertFragment(peripheralMacAddress,serviceId,onExpand) {

    private var characteristicUpdateSubscriptionIdentifier: UUID? = null

    @VisibleForTesting
    internal fun getAlertProfile(): AlertProfile? {
        // Null when there is no service, no profile, or a profile that is not an AlertProfile.
        return service?.profile?.let{
            it as? AlertProfile
        }
    }

    @VisibleForTesting
    override fun updateAlertMessage() {
        alertMessage.text = context!!.getString(
                R.string.alert_message_current_value,
                lastSentLevelStr ?: "-")
    }


    override fun onResume() {
        super.onResume()
        // The callback ignores its arguments and takes the level from the profile. The
        // characteristic id is lower-cased to build the topic.
        characteristicUpdateSubscriptionIdentifier = publisher.subscribe(
                PublishTopics.singleCharacteristicUpdated(peripheralMacAddress,serviceId,Characteristic.CType.AlertLevel.id.toLowerCase())){ mac, char ->
            mainThreadHandler.post {
                val alertProfile = getAlertProfile()
                lastSentLevel = alertProfile?.level
                updateAlertMessage()
            }
        }
        getAlertLevelCharacteristic()?.let{ alertLevelChar ->
            if(alertLevelChar.canRead) {
                getBleManager()?.readCharacteristicValue(alertLevelChar)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        characteristicUpdateSubscriptionIdentifier?.let{
            publisher.unsubscribe(it)
        }
    }


}
