/*
 * Names the callback shape and the topic-to-subscriptions map that EtnaPublisher spells out
 * inline.
 */
package com.st.dit.etnamodule.pubsub

import android.os.Parcelable
import java.util.UUID

typealias EtnaOnSubscribedListener = ((topic: String, data: Parcelable?) -> Unit)
typealias EtnaPublisherListeners = HashMap<String,ArrayList<Pair<UUID, EtnaOnSubscribedListener>>>
