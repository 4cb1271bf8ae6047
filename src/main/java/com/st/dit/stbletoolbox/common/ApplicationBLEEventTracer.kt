/*
 * Turns BLE lifecycle callbacks into log entries through the inherited addMessage of
 * EtnaApplicationTracer. The callbacks cover scanning, connection, discovery, reads, writes,
 * notifications, bonding and errors. Each entry carries a message, a nested context map keyed by
 * ContextKey, a filter string and, for failures, Level.Error. Peripherals, services,
 * characteristics and descriptors are flattened into HashMaps, with nullable names and values
 * replaced by empty strings so that every map holds non-null Any values. share exports the stored
 * log to CSV, zips it into the app's files directory and resolves with the zip Uri, while
 * getMetadata and getData describe the log as a three-column table.
 */
package com.st.dit.stbletoolbox.common

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.Log
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.services.BLEEventTracer
import com.st.dit.etnamodule.common.EtnaApplicationTracer
import com.st.dit.etnamodule.common.EtnaPromise
import com.st.dit.etnamodule.extensions.format
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.export.CSVExporter
import com.st.dit.stbletoolbox.export.ZipExporter
import java.io.File

/**
 * Acts as the BLEEventTracer the BLE layer reports to; handler and maxSize are passed straight to
 * the EtnaApplicationTracer superclass, and every public callback ends in exactly one addMessage
 * call.
 */
class ApplicationBLEEventTracer(handler: Handler, maxSize:Int):
    EtnaApplicationTracer<ApplicationBLEEventTracer.ContextKey>(handler, maxSize), BLEEventTracer {
    //<editor-fold desc="LoggerTitles">
    enum class ContextKey(val id:String) {
        /**
         * Keys are reused with different value types: Identifier and Id may hold a MAC or address
         * string, while Peripheral holds a nested map in most entries but a plain address string
         * in characteristicError and descriptorError.
         */
        Identifier("identifier"),
        Id("id"),
        ServiceID("serviceID"),
        Peripheral("peripheral"),
        Manufacturer("manufacturer"),
        Service("service"),
        Services("services"),
        Characteristic("characteristic"),
        Characteristics("characteristics"),
        Descriptors("descriptors"),
        Descriptor("descriptor"),
        Advertisements("advertisements"),
        Name("name"),
        State("state"),
        Value("value"),
        Rssi("rssi"),
        Read("read"),
        /**
         * Write holds canWriteWithoutResponse and WriteResponse holds canWrite in
         * buildCharacteristicContext, so the key names follow the response mode rather than the
         * flag names.
         */
        Write("write"),
        WriteResponse("writeResponse"),
        Indicate("indicate"),
        Notify("notify"),
        IsNotifying("isNotifying"),
        Error("error")
    }
    //</editor-fold>

    val logTag = ApplicationBLEEventTracer::class.simpleName

    /**
     * Filter is the bare MAC address, so connect, disconnect, discovery and refresh entries for
     * one peripheral share the same filter value.
     */
    override fun peripheralConnection(message: String, peripheral: Peripheral) {

        addMessage(message = message,
            context = shortPeripheralContext(peripheral),
            filter = peripheral.macAddress)
    }

    override fun peripheralDisconnection(message: String, peripheral: Peripheral) {
        addMessage(message = message,
            context = shortPeripheralContext(peripheral),
            filter = peripheral.macAddress)
    }

    /**
     * Unlike connection events, discovery logs the full peripheral snapshot: manufacturer, state,
     * RSSI, service ids and advertisement data.
     */
    override fun peripheralDiscovered(peripheral: Peripheral) {
        fullPeripheralMessage("Peripheral discovered", peripheral)
    }

    override fun discoverServices(peripheralAddress: String, services: List<Service>) {
        val context = hashMapOf<ContextKey, Any>(
            ContextKey.Identifier to peripheralAddress
        )
        // Each service becomes its own small map, so the Services value is a list of maps; a
        // service without a name is logged as "".
        val servicesInfo = services.map {
            hashMapOf<ContextKey, Any>(
                ContextKey.Id to it.id,
                ContextKey.Name to (it.name ?: "")
            )
        }
        context[ContextKey.Services] = servicesInfo

        addMessage(
            message = "Service discovered",
            context = context,
            filter = peripheralAddress
        )
    }

    override fun discoverCharacteristics(service: Service) {

        val characteristicsContext = arrayListOf<HashMap<ContextKey, Any>>()
        // Each characteristic is expanded with its capability flags, current value and notifying
        // state via buildCharacteristicContext.
        characteristicsContext.addAll(service.characteristics.map {
            buildCharacteristicContext(it)
        })

        val context = hashMapOf<ContextKey, Any>(
            ContextKey.Service to hashMapOf<ContextKey, Any>(
                ContextKey.Id to service.id,
                ContextKey.Name to (service.name ?: ""),
                ContextKey.Characteristics to characteristicsContext
            )
        )

        // Filter combines the service id and MAC, e.g. "180A - AA:BB:CC:DD:EE:FF", so discoveries
        // of the same service on different peripherals stay separate.
        addMessage(message = "Characteristics discovered",
            context = context,
            filter = service.id + " - " + service.peripheral.macAddress)
    }

    /**
     * Here the Id key holds the peripheral address, and the service is logged only by id rather
     * than as a nested map.
     */
    override fun readValueForCharacteristic(peripheralAddress: String, characteristic: Characteristic) {
        val characteristicContext = hashMapOf<ContextKey, Any>(
            ContextKey.Id to characteristic.id,
            ContextKey.Value to (characteristic.value ?: ""))

        val context = hashMapOf<ContextKey, Any>(
            ContextKey.Id to peripheralAddress,
            ContextKey.Service to characteristic.service.id,
            ContextKey.Characteristic to characteristicContext)


        // This filter joins address and characteristic id with a space, while the error methods
        // use " - ".
        addMessage(
            "Read characteristic",
            context,
            "$peripheralAddress ${characteristic.id}")
    }

    /**
     * Filter is only the characteristic id, so the same characteristic on two peripherals shares
     * one filter value.
     */
    override fun updateValueForCharacteristic(message: String, characteristic: Characteristic) {
        val characteristicContext = hashMapOf<ContextKey, Any>(
            ContextKey.Id to characteristic.id,
            ContextKey.Name to (characteristic.name ?: ""),
            ContextKey.ServiceID to characteristic.service.id,
            ContextKey.Value to (characteristic.value ?: ""))

        val context = hashMapOf<ContextKey, Any>(
            ContextKey.Characteristic to characteristicContext)

        addMessage(message = message, context = context, filter = characteristic.id)
    }

    /**
     * Logs IsNotifying instead of Value; the boolean is read from the characteristic at call time,
     * so it reflects whatever state the caller has already applied.
     */
    override fun updateNotificationState(message: String, characteristic: Characteristic) {
        val characteristicContext = hashMapOf<ContextKey, Any>(
            ContextKey.Id to characteristic.id,
            ContextKey.Name to (characteristic.name ?: ""),
            ContextKey.ServiceID to characteristic.service.id,
            ContextKey.IsNotifying to characteristic.isNotifying
        )

        val context = hashMapOf<ContextKey, Any>(
            ContextKey.Characteristic to characteristicContext)

        addMessage(message = message, context = context, filter = characteristic.id)
    }

    /**
     * Shared by discoverCharacteristics only; produces the richest characteristic map, with all
     * five capability flags as booleans.
     */
    private fun buildCharacteristicContext(characteristic: Characteristic): HashMap<ContextKey, Any> {
        return hashMapOf(
            ContextKey.Id to characteristic.id,
            ContextKey.Name to (characteristic.name ?: ""),

            ContextKey.Read to characteristic.canRead,
            ContextKey.WriteResponse to characteristic.canWrite,
            ContextKey.Write to characteristic.canWriteWithoutResponse,
            ContextKey.Notify to characteristic.canNotify ,
            ContextKey.Indicate to characteristic.canIndicate,
            ContextKey.Value to (characteristic.value ?: ""),
            ContextKey.IsNotifying to characteristic.isNotifying
        )
    }

    /**
     * Same shape as updateValueForCharacteristic; the caller's message tells writes and updates
     * apart, since the context keys are identical.
     */
    override fun writeValueForCharacteristic(message: String, characteristic: Characteristic) {
        val characteristicContext = hashMapOf<ContextKey, Any>(
            ContextKey.Id to characteristic.id,
            ContextKey.Name to (characteristic.name ?: ""),
            ContextKey.ServiceID to characteristic.service.id,
            ContextKey.Value to (characteristic.value ?: "")
        )

        val context = hashMapOf<ContextKey, Any>(
            ContextKey.Characteristic to characteristicContext)

        addMessage(message = message, context = context, filter = characteristic.id)

    }

    /**
     * Uses the same "Read characteristic" text and filter format as readValueForCharacteristic;
     * descriptor reads can be told apart by the Descriptor key and by Characteristic holding
     * characteristic.shortId instead of a map.
     */
    override fun readValueForDescriptor(descriptor: Descriptor) {
        val characteristic = descriptor.characteristic

        val descriptorContext = hashMapOf<ContextKey, Any>(
            ContextKey.Id to descriptor.id,
            ContextKey.Value to (descriptor.value ?: "")
        )

        addMessage("Read characteristic",
            hashMapOf<ContextKey, Any>(
                ContextKey.Id to characteristic.service.peripheral.macAddress,
                ContextKey.Service to characteristic.service.id,
                ContextKey.Characteristic to characteristic.shortId,
                ContextKey.Descriptor to descriptorContext),
            "${characteristic.service.peripheral.macAddress} ${characteristic.id}")
    }

    /**
     * Overload for when a Peripheral object is available; the error string is added next to the
     * nested Peripheral map, and a null error becomes "".
     */
    override fun peripheralError(message: String, peripheral: Peripheral, error: String?) {
        val context = shortPeripheralContext(peripheral)
        context[ContextKey.Error] = (error ?: "")

        addMessage(message = message, context = context, filter = peripheral.macAddress, level = Level.Error)
    }

    /**
     * Overload for when only an address is known; the address sits flat under Identifier instead
     * of inside a Peripheral map.
     */
    override fun peripheralError(message: String, peripheralAddress: String, error: String?) {
        val context = hashMapOf<ContextKey, Any>(
            ContextKey.Identifier to peripheralAddress
        )
        context[ContextKey.Error] = (error ?: "")

        addMessage(message = message,
            context = context,
            filter = peripheralAddress,
            level = Level.Error)
    }

    /**
     * Filter is "address - characteristicId", which is narrower than the plain MAC filter used by
     * the peripheral events.
     */
    override fun characteristicError(
        message: String,
        peripheralAddress: String,
        characteristic: Characteristic,
        error: String?
    ) {
        val characteristicContext = hashMapOf<ContextKey, Any>(
            ContextKey.Id to characteristic.id,
            ContextKey.Name to (characteristic.name ?: ""))

        val context = hashMapOf<ContextKey, Any>(
            ContextKey.Peripheral to peripheralAddress,
            ContextKey.Characteristic to characteristicContext
        )
        context[ContextKey.Error] = (error ?: "")

        addMessage(message = message,
            context = context,
            filter = peripheralAddress + " - " + characteristic.id,
            level = Level.Error)

    }

    override fun descriptorError(
        message: String,
        peripheralAddress: String,
        descriptor: Descriptor,
        error: String?
    ) {
        // The descriptor's parent characteristic supplies the shortId and the id used in the
        // filter, so the entry groups with errors on that characteristic.
        val characteristic = descriptor.characteristic

        val descriptorContext = hashMapOf<ContextKey, Any>(
            ContextKey.Id to descriptor.id)

        val context = hashMapOf<ContextKey, Any>(
            ContextKey.Peripheral to peripheralAddress,
            ContextKey.Characteristic to characteristic.shortId,
            ContextKey.Descriptor to descriptorContext)

        context[ContextKey.Error] = (error ?: "")

        addMessage(message = message,
            context = context,
            filter = peripheralAddress + " - " + characteristic.id,
            level = Level.Error)
    }

    override fun refreshPeripheral(peripheral: Peripheral) {

        addMessage(message = "Refreshing peripheral",
            context = shortPeripheralContext(peripheral),
            filter = peripheral.macAddress)
    }

    /**
     * Scan events have no peripheral, so the context is empty and the filter repeats the message
     * text.
     */
    override fun startScan() {
        addMessage(message = "Peripheral scan started",
            context = hashMapOf(),
            filter = "Peripheral scan started")
    }

    override fun stopScan() {
        addMessage(message = "Stop scan",
            context = hashMapOf(),
            filter = "Stop scan")
    }

    /**
     * Bond-related filters are prefixed ("Bonded - ", "Unbonded - ", "NoBonded - ", "NoUnBonded -
     * ") so they do not share a filter with connection events for the same MAC.
     */
    override fun peripheralBonded(peripheral: Peripheral) {
        addMessage(message = "Peripheral Bonded",
            context = shortPeripheralContext(peripheral),
            filter = "Bonded - " + peripheral.macAddress)
    }

    override fun peripheralUnbonded(peripheral: Peripheral) {
        addMessage(message = "Peripheral Unbonded",
            context = shortPeripheralContext(peripheral),
            filter = "Unbonded - " + peripheral.macAddress)
    }

    override fun peripheralBondingError(peripheral: Peripheral, error: String?) {
        val context = shortPeripheralContext(peripheral)
        context[ContextKey.Error] = (error ?: "")

        addMessage(message = "Error while bonding peripheral",
            context = context,
            filter = "NoBonded - " + peripheral.macAddress,
            level = Level.Error)
    }

    override fun peripheralUnbondingError(peripheral: Peripheral, error: String?) {
        val context = shortPeripheralContext(peripheral)
        context[ContextKey.Error] = (error ?: "")

        addMessage(message = "Error while unbonding peripheral",
            context = context,
            filter = "NoUnBonded - " + peripheral.macAddress,
            level = Level.Error)
    }

    /**
     * Returns a fresh mutable map on each call, which lets error callers add an Error key at the
     * top level beside the nested Peripheral map without affecting other entries.
     */
    private fun shortPeripheralContext(peripheral: Peripheral): HashMap<ContextKey, Any> {
        val peripheralContext =
             hashMapOf<ContextKey, Any>(
            ContextKey.Identifier to peripheral.macAddress,
            ContextKey.Name to (peripheral.name ?: ""))

        return hashMapOf(
            ContextKey.Peripheral to peripheralContext
        )
    }

    private fun fullPeripheralMessage(message: String, peripheral: Peripheral) {
        // Only the first manufacturer is logged; a peripheral with an empty manufacturers list
        // gets "".
        val manufacturerName: String = peripheral.manufacturers.firstOrNull()?.name ?: ""

        val servicesIds = peripheral.services.map { it.id }
        val advertisementData = peripheral.advertisementData
        val peripheralContext = hashMapOf<ContextKey, Any>(
            ContextKey.Identifier to peripheral.macAddress,
            ContextKey.Name to (peripheral.name ?: ""),
            ContextKey.Manufacturer to manufacturerName,
            ContextKey.State to peripheral.status.state,
            ContextKey.Rssi to peripheral.rssi.value,
            ContextKey.Services to servicesIds,
            ContextKey.Advertisements to (advertisementData ?: ""))

        // Wraps the snapshot under Peripheral so discovery entries have the same outer key as the
        // short peripheral entries.
        addMessage(
            message = message,
            context =  hashMapOf<ContextKey, Any>(ContextKey.Peripheral to peripheralContext),
            filter = peripheral.macAddress
        )
    }

    //<editor-fold desc="Export">
    override fun share(context: Context, handler: Handler): EtnaPromise<Uri> {
       // Runs the export as a promise on the given handler: CSV export first, then zipping,
       // resolving with the zip's Uri or rejecting with the first failure.
       return EtnaPromise(0,handler ) {
                resolve: (Uri) -> Unit, reject: (Throwable) -> Unit  ->
                try {
                    // The zip goes to a fixed name in the app's private files directory, so each
                    // share overwrites or replaces the same target path.
                    val fileName = "${context.filesDir}/${context.getString(R.string.zip_file_name)}"
                    // Exports the tracer held by the application store rather than this instance;
                    // the two are the same object only when this instance is the one stored there.
                    CSVExporter().export(BLEApplication.instance.applicationStore.bleEventTracer,
                                         context,
                                      handler ).onResolved( fun(exportedFileName: String?){
                        // Requires the CSV export to resolve with a non-null path; a null path
                        // makes !! throw a NullPointerException inside the callback.
                        ZipExporter().zip(exportedFileName!!,fileName, handler)
                            .onResolved {
                                resolve(it)
                            }.onRejected {
                                reject(it)
                            }.finally {
                                // Runs after the zip either resolves or rejects, so the
                                // intermediate CSV is removed in both cases and only the zip
                                // remains.
                                try {
                                    val logFile = File(exportedFileName)
                                    if (logFile.exists()) logFile.delete()
                                } catch (e: Exception) {
                                    // A failed delete is only logged; the promise outcome was
                                    // already decided by resolve or reject.
                                    Log.e(logTag, "Error on delete logfile ${e.localizedMessage}")
                                }
                            }
                    }).onRejected {
                        // A failed CSV export is passed on unchanged, and in that case zipping is
                        // never attempted.
                        reject(it)
                    }
                } catch (e: Exception) {
                    // Catches exceptions thrown while setting up the chain synchronously, such as
                    // a missing string resource, and turns them into a rejection.
                    Log.e(logTag, "Error during exporting/zipping logs")
                    reject(e)
                }
            }
    }

    fun getMetadata(): ArrayList<String> {
        // The column order matches the element order of each row built in getData: date, message,
        // context.
        return arrayListOf("Date",
                            "Message",
                            "Context")
    }

    fun getData(): ArrayList<ArrayList<String>> {
        val data = arrayListOf<ArrayList<String>>()
        getMessages().forEach {

            // The date is formatted only to the minute, so entries logged within the same minute
            // show identical timestamps; the context map is turned into text by the application's
            // etnaStringUtils.
            data.add(arrayListOf(it.date.format("yyyy-MM-dd HH:mm"),
                it.message,
                BLEApplication.instance.applicationStore.etnaStringUtils.convertToString(it.context)
            ))
        }

        return data
    }

    /**
     * Matches what share produces, a zip archive rather than the raw CSV.
     */
    override fun getMimeType(): String {
        return "application/zip"
    }

    //</editor-fold>

}
