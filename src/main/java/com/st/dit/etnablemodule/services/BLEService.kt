/*
 * Runs as a bound Android service that sets up a background thread and a publisher for Bluetooth
 * work, with the BLEManager operations left to subclasses. onCreate starts the thread, builds the
 * operation handler and publisher on it, and subscribes the event receiver to the scan and
 * discovery topics. onDestroy undoes this in reverse. startScan and stopScan publish a scan event,
 * then tell the tracer.
 */
package com.st.dit.etnablemodule.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import com.st.dit.etnablemodule.BLEManager
import com.st.dit.etnamodule.pubsub.EtnaPublisher
import java.util.ArrayList
import java.util.UUID

abstract class BLEService: Service(), BLEManager {

    companion object {
        val LOG_TAG = BLEService::class.simpleName
    }

    private val binder = LocalBinder()
    private val eventReceiver = BLEEventReceiver()
    private val subscriptions = ArrayList<UUID>()
    private lateinit var handlerThread:HandlerThread
    lateinit var operationHandler: Handler
        protected set
    lateinit var publisher: EtnaPublisher
        protected set
    /**
     * Optional; every use goes through a safe call, so a null tracer skips tracing.
     */
    @JvmField protected var bleEventTracer: BLEEventTracer? = null
    @JvmField protected var bleAnalytics: BLEAnalytics? = null

    fun getBleEventTracer(): BLEEventTracer? {
        return bleEventTracer
    }

    fun setBleEventTracer(value: BLEEventTracer?) {
        this.bleEventTracer = value
        // The field is set before the hook runs, so a subclass reading bleEventTracer inside
        // onEventTracer sees the new value.
        onEventTracer(value)
    }

    fun getBleAnalytics(): BLEAnalytics? {
        return bleAnalytics
    }

    fun setBleAnalytics(value: BLEAnalytics?) {
        this.bleAnalytics = value
        onSetAnalytics(value)
    }

    override fun onCreate() {
        super.onCreate()

        this.handlerThread = HandlerThread("BLEServiceHandlerThread")
        this.handlerThread.start()

        // The handler is built on the thread's looper, so the thread must be started first or
        // looper would be null.
        this.operationHandler = Handler(this.handlerThread.looper)

        this.publisher = EtnaPublisher(this, this.operationHandler)
        subscriptions.add(publisher.subscribe(PublishTopics.ACTION_START_SCAN) {_, data ->
            eventReceiver.onStartScan(data)
        })
        subscriptions.add(publisher.subscribe(PublishTopics.ACTION_END_SCAN) {_, data ->
            eventReceiver.onEndScan(data)
        })
        subscriptions.add(publisher.subscribe(PublishTopics.ACTION_DEVICE_DISCOVERED) {_, data ->
            eventReceiver.onDeviceFound(data)
        })
    }

    override fun startScan() {
        publisher.notify(PublishTopics.ACTION_START_SCAN, null)
        bleEventTracer?.startScan()
    }

    override fun stopScan() {
        publisher.notify(PublishTopics.ACTION_END_SCAN, null)
        bleEventTracer?.stopScan()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Subscription ids saved in onCreate are released one by one before the publisher is
        // cleaned and the thread stopped.
        for (id in subscriptions) {
            publisher.unsubscribe(id)
        }

        publisher.clean()
        handlerThread.quitSafely()
    }

    protected abstract fun onEventTracer(value: BLEEventTracer?)
    protected abstract fun onSetAnalytics(value: BLEAnalytics?)

    override fun onBind(intent: Intent?): IBinder? {
        Log.d(LOG_TAG, "Binding ble service")
        return binder
    }

    inner class LocalBinder: Binder() {
        fun getService(): BLEService {
            return this@BLEService
        }
    }
}
