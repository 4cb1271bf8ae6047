/*
 * Keeps an in-memory list of BLE peripherals current by subscribing to publisher topics and
 * routing each payload to a PeripheralUpdater that shares that same list. Identifiers such as the
 * peripheral address, service id or characteristic id are parsed out of the trailing segments of
 * each topic path, while the object itself arrives as the Parcelable payload. A scan-start event
 * posts a self-repeating expiry check on the store's Handler, and a scan-end event cancels it.
 * Nothing is received until initialize has registered the subscriptions. The lookup methods then
 * read the shared list by address, service id and characteristic id.
 */
package com.st.dit.stbletoolbox.common

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import com.st.dit.etnaanalyticsmodule.EtnaAnalyticsManager
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.services.BLEAnalytics
import com.st.dit.etnamodule.common.EtnaApplicationTracer
import com.st.dit.etnamodule.common.EtnaStore
import com.st.dit.etnamodule.pubsub.EtnaPublisher
import com.st.dit.etnamodule.utils.EtnaStringUtils
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.analytics.ApplicationBLEAnalytics
import com.st.dit.stbletoolbox.analytics.EtnaAnalyticsFactory
import com.st.dit.stbletoolbox.utilis.StringUtils

class ApplicationStore(application : Application): EtnaStore<ApplicationBLEEventTracer.ContextKey> {

    private val logTag = ApplicationStore::class.simpleName

    //check for expired peripherals every 2 s
    private val peripheralsCheckPeriod = 2000L

    /**
     * The same list instance is handed to PeripheralUpdater below, so changes made there are what
     * getPeripheralByAddress, getService and getCharacteristic see.
     */
    val mPeripherals = ArrayList<Peripheral>()
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the store, so the
     * publisher, tracer and expiry checker all post to that thread.
     */
    private val mHandler = Handler()

    private val mPublisher = EtnaPublisher(application,mHandler)

    /**
     * Must be built after mPeripherals and mPublisher, since property initializers run in
     * declaration order and it captures both.
     */
    private val mPeripheralUpdater : PeripheralUpdater = PeripheralUpdater(mPeripherals, mPublisher)
    private val peripheralChecker : Runnable = PeripheralsChecker()

    override lateinit var applicationEventTracer: EtnaApplicationTracer<ApplicationBLEEventTracer.ContextKey>
    val bleEventTracer
        get() = applicationEventTracer as ApplicationBLEEventTracer

    val bleAnalytics: BLEAnalytics = ApplicationBLEAnalytics()
    override var etnaStringUtils: EtnaStringUtils = StringUtils()
    var analyticsManager : EtnaAnalyticsManager = EtnaAnalyticsFactory.create(application)

    init {
        // The tracer is created here so it exists before initialize sets its enabled flag and
        // maximum size.
        applicationEventTracer = ApplicationBLEEventTracer(mHandler, 0)
    }

    override fun initialize () {
        // Posting runs the checker on the next loop pass; the checker then reposts itself every
        // peripheralsCheckPeriod. A second start_scan without an end_scan posts another copy, and
        // removeCallbacks on end_scan removes every pending post of this Runnable.
        mPublisher.subscribe("/ble/start_scan",{_,_ -> mHandler.post(peripheralChecker)})
        mPublisher.subscribe("/ble/end_scan", {_,_ -> mHandler.removeCallbacks(peripheralChecker)})
        mPublisher.subscribe("/ble/discovered",{_,data -> peripheralUpdated(data)})
        mPublisher.subscribe("/ble/device/statuschanged",{_,data -> peripheralStateChanged(data)})
        mPublisher.subscribe("/ble/device/rssiupdated",{_,data -> peripheralRSSIUpdated(data)})
        // Handlers for topics that carry ids in their path get the full topic string as well as
        // the payload.
        mPublisher.subscribe("/ble/service/discovered",{topic,data -> serviceDiscovered(topic,data)})
        mPublisher.subscribe("/ble/characteristic/updated",{topic,data -> characteristicUpdated(topic,data)})
        mPublisher.subscribe("/ble/characteristic/notificationchanged",
            {topic,data -> characteristicNotificationChanged(topic,data)})
        mPublisher.subscribe("/ble/characteristic/written",{topic,data -> characteristicWritten(topic,data)})
        mPublisher.subscribe("/ble/descriptor/read",{topic,data -> descriptorRead(topic,data)})
        // Bond, PHY and MTU events carry all their values in the topic, so the payload is ignored.
        mPublisher.subscribe("/ble/bond",{topic,_ -> updateBondState(topic)})
        mPublisher.subscribe("/ble/device/phy",{topic,_ -> updatedPhy(topic)})
        mPublisher.subscribe("/ble/device/mtu",{topic,_ -> updateMtu(topic)})
        // Tracing and analytics flags are copied from the application settings at this point.
        applicationEventTracer.enabled = BLEApplication.instance.applicationSettings.applicationLogEnabled
        applicationEventTracer.updateMaxSize(BLEApplication.instance.applicationSettings.maxTraceEventSize)

        analyticsManager.enabled = BLEApplication.instance.applicationSettings.analyticsEnabled
    }

    fun setupAnalytics(activity: Activity){
        analyticsManager.setup(activity)
    }

    private fun peripheralUpdated(data : Parcelable?){
        if (data != null){
            // The cast is unchecked, so a payload that is not a Peripheral throws
            // ClassCastException here.
            val peripheral = data as Peripheral
            mPeripheralUpdater.onPeripheralUpdate(peripheral)
        }else{
            Log.w(logTag,"In peripheralUpdated Peripheral is NULL")
        }
    }

    private fun peripheralStateChanged(data : Parcelable?){
        if (data != null) {
            val peripheral = data as Peripheral
            Log.d(logTag,"peripheralStateChanged, new state ${peripheral.status.state}")
            mPeripheralUpdater.onPeripheralStateChanged(peripheral)
        }else{
            Log.w(logTag, "In peripheralConnected Peripheral is NULL")
        }
    }

    private fun peripheralRSSIUpdated(data : Parcelable?){
        if (data != null) {
            val peripheral = data as Peripheral
            Log.d(logTag,"peripheralRSSIUpdated, new state ${peripheral.rssi.value}")
            mPeripheralUpdater.onPeripheralRSSIChanged(peripheral)
        }else{
            Log.w(logTag, "In peripheralConnected Peripheral is NULL")
        }
    }

    private fun serviceDiscovered(topic : String, data: Parcelable?){
        if (data != null){
            // The address is taken from the second-to-last segment: for "x/ADDR/SVC",
            // replaceAfterLast gives "x/ADDR/", trimEnd gives "x/ADDR", and substringAfterLast
            // gives "ADDR". If no "/" remains after trimming, the result is empty and the event is
            // dropped without a log.
            val peripheralAddress = topic.replaceAfterLast("/","")
                    .trimEnd('/').substringAfterLast("/","")
            if (peripheralAddress.isNotEmpty()) {
                // The service itself comes from the payload; the last topic segment is discarded.
                val service = data as Service
                Log.d(logTag,"Service discovered for peripheral $peripheralAddress, service ${service.shortId} ")
                mPeripheralUpdater.onServiceDiscovered(peripheralAddress,service)
            }
        }else{
            Log.w(logTag,"In serviceDiscovered service is NULL")
        }
    }

    private fun characteristicUpdated (topic: String, data: Parcelable?){
        manageCharacteristic(topic,data){peripheralAddress,serviceId,characteristic ->
            Log.d(logTag,
                "Characteristic Updated for peripheral $peripheralAddress, service $serviceId " +
                        "and characteristic: ${characteristic.id} ")
            mPeripheralUpdater.onCharacteristicUpdated(peripheralAddress,serviceId,characteristic)
        }
    }

    private fun characteristicNotificationChanged (topic: String, data: Parcelable?){
        manageCharacteristic(topic,data){peripheralAddress,serviceId,characteristic ->
            Log.d(logTag,
                "Characteristic Updated for peripheral $peripheralAddress, service $serviceId " +
                        "and characteristic: ${characteristic.id} ")
            mPeripheralUpdater.onNotificationChanged(peripheralAddress,serviceId,characteristic)
        }
    }

    private fun characteristicWritten(topic: String, data: Parcelable?){
        manageCharacteristic(topic,data) {peripheralAddress,serviceId,characteristic ->
            Log.d(logTag,
                "Characteristic Written for peripheral $peripheralAddress, service $serviceId " +
                        "and characteristic: ${characteristic.id} ")
            mPeripheralUpdater.onNotificationWritten(peripheralAddress,serviceId,characteristic)
        }
    }

    /**
     * call the provided function if the characteristic is not null and the topic has the
     * correct format
     * @param topic characteristic topic to update the peripheral list
     * @param data characteristic to parse
     * @param onCharacteristic function to call with the peripheral address, the service id
     * and the selected characteristic
     */
    private fun manageCharacteristic (topic: String, data: Parcelable?,
                                      onCharacteristic : (peripheralAddress: String,
                                                          serviceId: String,
                                                          characteristic: Characteristic)->Unit){
        if (data != null) {
            // Ids are counted from the end: "/a/b/ADDR/SVC/CH" splits into six elements, the first
            // empty because of the leading slash, giving serviceId "SVC" and address "ADDR". The
            // last segment is not used, because the characteristic comes from the payload.
            val splitTopic = topic.split("/")
            // Topics with fewer than six elements are rejected before indexing, so size-3 cannot
            // go negative.
            if (splitTopic.size < 6) {
                Log.e(logTag, "characteristicUpdated: Wrong topic $topic")
                return
            }
            val characteristic: Characteristic = data as Characteristic
            val serviceId = splitTopic[splitTopic.size - 2]
            val peripheralAddress = splitTopic[splitTopic.size - 3]
            onCharacteristic(peripheralAddress,serviceId,characteristic)
        }else{
            Log.w(logTag,"In characteristicUpdated characteristic is NULL")
        }

    }

    /**
     * call the provided function if the descriptor is not null and the topic is correct
     * @param topic descriptor topic to update the peripheral list
     * @param data descriptor to update
     * @param onDescriptor function to call with the target peripheral, service, characteristic and descriptor
     */
    private fun manageDescriptor (topic: String, data: Parcelable?,
                                  onDescriptor : (peripheralAddress: String,
                                                  serviceId: String,
                                                  characteristicId: String,
                                                  descriptor: Descriptor)->Unit){
        if (data != null) {
            // Same end-relative parsing as manageCharacteristic, shifted by one: [..., ADDR, SVC,
            // CHAR, DESC], where the descriptor segment is ignored in favour of the payload.
            val splitTopic = topic.split("/")
            // At least seven elements are required, one more than for characteristics, to cover
            // the extra characteristic segment.
            if (splitTopic.size < 7) {
                Log.e(logTag, "descriptorUpdated: Wrong topic $topic")
                return
            }
            val descriptor = data as Descriptor
            val characteristicId = splitTopic[splitTopic.size-2]
            val serviceId = splitTopic[splitTopic.size-3]
            val peripheralAddress = splitTopic[splitTopic.size-4]

            onDescriptor(peripheralAddress,serviceId,characteristicId,descriptor)
        }else{
            Log.w(logTag,"In descriptorUpdated descriptor is NULL")
        }
    }

    private fun descriptorRead(topic : String, data: Parcelable?){
       manageDescriptor(topic,data) { peripheralAddress,serviceId,characteristicId,descriptor ->
            Log.d(logTag, "Descriptor read for peripheral$peripheralAddress, "+
                    "service $serviceId, characteristic $characteristicId " +
                    "and descriptor ${descriptor.id}")
            mPeripheralUpdater.onDescriptorRead(peripheralAddress,serviceId,characteristicId,descriptor)
        }
    }

    private fun updateBondState(topic:String){
        // Expected layout is [..., ADDR, STATE], where the last segment is an integer bond state.
        val splitTopic = topic.split("/")
        if (splitTopic.size < 4){
            Log.e(logTag, "updateBondState: Wrong topic $topic")
            return
        }
        try{
            // A non-numeric last segment throws NumberFormatException, which is caught below, so a
            // malformed topic is logged and skipped rather than crashing the subscriber.
            val bondState = Integer.parseInt(splitTopic.last())
            val peripheralAddress = splitTopic[splitTopic.size-2]
            mPeripheralUpdater.onBondStateChanged(peripheralAddress,bondState)
        }catch (e: Exception){
            Log.e(logTag, "updateBondState: Exception while parsing topic data: ${e.message}")
        }
    }

    private fun updatedPhy(topic: String) {
        val splitTopic = topic.split("/")
        // Reads the layout [..., ADDR, tx, rx] that PublishTopics.phyUpdated builds.
        if (splitTopic.size < 6){
            Log.e(logTag, "updateBondState: Wrong topic $topic")
            return
        }
        try{
            // The last segment is rx and the one before it is tx; swapping these indices would
            // swap the two PHY values passed to onPhyUpdated.
            val rxPhy = Integer.parseInt(splitTopic.last())
            val txPhy = Integer.parseInt(splitTopic[splitTopic.size - 2])
            val peripheralAddress = splitTopic[splitTopic.size-3]
            mPeripheralUpdater.onPhyUpdated(peripheralAddress,txPhy,rxPhy)
        }catch (e: Exception){
            Log.e(logTag, "updatedPhy: Exception while parsing topic data: ${e.message}")
        }
    }

    /**
     * Unlike the other topic handlers this one is public, so it can also be fed a topic string
     * directly.
     */
    fun updateMtu(topic:String){
        val splitTopic = topic.split("/")
        if (splitTopic.size < 5){
            Log.e(logTag, "updateBondState: Wrong topic $topic")
            return
        }
        try{
            // Expected layout is [..., ADDR, MTU]; a parse failure is caught and logged in the
            // same way as the bond state.
            val mtu = Integer.parseInt(splitTopic.last())
            val peripheralAddress = splitTopic[splitTopic.size-2]
            mPeripheralUpdater.onMtuUpdate(peripheralAddress,mtu)
        }catch (e: Exception){
            Log.e(logTag, "updateMtu: Exception while parsing topic data: ${e.message}")
        }
    }

    /**
     * The match is exact and case-sensitive; if the list holds duplicates, the first one wins, and
     * null is returned when nothing matches.
     */
    fun getPeripheralByAddress(macAddress:String): Peripheral? =
        mPeripherals.firstOrNull {
            it.macAddress == macAddress
        }


    /**
     * Repeats the address search of getPeripheralByAddress, then compares service shortId exactly;
     * a null services list yields null rather than an exception.
     */
    fun getService(peripheralAddress: String,serviceId :String) : Service? {
        val peripheral = mPeripherals.firstOrNull {
            it.macAddress == peripheralAddress
        }
        return peripheral?.services?.firstOrNull{
            it.shortId == serviceId
        }
    }

    fun getCharacteristic(peripheralAddress: String,
                          serviceId: String,
                          characteristicId:String) : Characteristic? {
        val service = getService(peripheralAddress,serviceId)
        // Characteristic ids are compared case-insensitively by upper-casing both sides, unlike
        // the exact comparison used for service ids above.
        return service?.characteristics?.firstOrNull {
            it.shortId.toUpperCase() == characteristicId.toUpperCase()
        }
    }

    /**
     * Being an inner class lets the Runnable reach the store's handler and updater. It keeps
     * running until end_scan removes it from the handler.
     */
    private inner class PeripheralsChecker : Runnable {
        override fun run() {
            mPeripheralUpdater.setExpired()
            // Rescheduling after each setExpired call keeps one expiry pass per period for as long
            // as the chain is posted.
            mHandler.postDelayed(this, peripheralsCheckPeriod)
        }
    }


}
