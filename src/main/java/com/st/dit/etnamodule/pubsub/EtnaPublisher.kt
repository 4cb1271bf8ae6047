/*
 * Delivers topic messages within the app through a broadcast: notify posts to the handler, which
 * sends an intent carrying the topic and an optional Parcelable, and onReceive, also posted to the
 * handler, calls every callback whose pattern matches that topic. Subscriptions are kept in
 * listeners, keyed by pattern, and each one is paired with a random UUID that unsubscribe uses.
 * The receiver registers on the first subscribe. clean unregisters it but keeps listeners, so they
 * receive nothing until a later subscribe registers it again.
 */
package com.st.dit.etnamodule.pubsub

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Parcelable
import androidx.core.content.ContextCompat
import java.util.UUID

@SuppressLint("LongLogTag")
open class EtnaPublisher (private val context: Context, private val handler: Handler) : BroadcastReceiver(){

    private val logTag = EtnaPublisher::class.java.simpleName
    private val etnaContextKey = "ETNA_PUBLISHER_CONTEXT"
    private val etnaTopicKey = "ETNA_TOPIC"
    private val etnaAction = "com.st.dit.etna"
    private val matcher = EtnaTopicMatcher()
    /**
     * Keys are patterns exactly as passed to subscribe. unsubscribe and unsubscribeAll leave an
     * emptied list under its key.
     */
    var listeners = HashMap<String, ArrayList<Pair<UUID, Function2<String, Parcelable?, Unit>>>>()

    /**
     * Makes sure registerReceiver is called only once until clean resets this flag.
     */
    private var registered = false

    fun subscribe(topic: String, callback: (topic: String, data: Parcelable?) -> Unit): UUID{

        val subscriptionIdentifier = generateSubscriptionIdentifier()

        val subscription = Pair(subscriptionIdentifier, callback)

        val subscribers = (listeners[topic] ?: arrayListOf())
        subscribers.add(subscription)
        listeners[topic] = subscribers

        if (!registered) {
            // Not exported, so only this app's broadcasts arrive, matching the package that notify
            // sets.
            ContextCompat.registerReceiver(context, this, IntentFilter(etnaAction), ContextCompat.RECEIVER_NOT_EXPORTED)
            registered = true
        }

        return subscriptionIdentifier
    }

    fun unsubscribe(identifier: UUID){
        //remove identifier from topic...
        for (topic in listeners.keys){
            val subscribers = listeners[topic] ?: break
            // Identifiers are fresh random UUIDs, so at most one entry in the whole map matches,
            // yet every topic list is still scanned.
            subscribers.firstOrNull { it.first == identifier }?.let {
                    subscribers.remove(it)
            }
        }
    }

    private fun generateSubscriptionIdentifier(): UUID {
        return UUID.randomUUID()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Callbacks run on the handler's thread, not on the thread that received the broadcast.
        handler.post {
            val topic = intent.getStringExtra(etnaTopicKey)
            if (topic != null){
                val data  = intent.getParcelableExtra<Parcelable>(etnaContextKey)
                // One callback registered under two matching patterns runs twice: topic "a/b"
                // matches both "a" and "*". The order across patterns follows HashMap iteration.
                val matchingListeners = LinkedHashMap<String, ArrayList<Pair<UUID, (topic: String, data: Parcelable?) -> Unit>>>()
                listeners.entries.forEach{
                    if (matcher.match(topic, it.key)){
                        // A copy, so callbacks may subscribe or unsubscribe during delivery.
                        matchingListeners[it.key] = ArrayList(it.value)
                    }
                }
                matchingListeners.keys.forEach{
                    matchingListeners[it]?.forEach { subscriber ->
                        subscriber.second(topic, data)
                    }
                }
            }

        }
    }

    open fun notify(topic: String, data: Parcelable?){
        handler.post{
            val intent = Intent(etnaAction)
            // Limits delivery to this app's own package.
            intent.setPackage(context.packageName)
            // Without data, no extra is put and the receiver reads null.
            if (data != null){
                intent.putExtra(etnaContextKey, data)
            }
            intent.putExtra(etnaTopicKey, topic)
            context.sendBroadcast(intent)
        }
    }

    fun unsubscribeAll(topic: String){
        // Keeps the key, so getSubscribersCount returns 0 for it afterwards.
        listeners[topic]?.clear()
    }

    fun clean(){
        if(registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }


    fun getSubscribersCount(topic: String): Int{
        return listeners[topic]?.count() ?: 0
    }
}
