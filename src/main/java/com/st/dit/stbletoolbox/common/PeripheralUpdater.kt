/*
 * Applies device events to a list of peripherals supplied by the caller. Each handler finds the
 * stored entry by MAC address and changes it in place, so every holder of that list sees the
 * update. Most handlers return silently when no stored peripheral matches. Service, characteristic
 * and descriptor updates go down from the matched peripheral through its services and
 * characteristics by short id. setExpired runs on its own, flagging stale entries and publishing
 * each one through the given publisher.
 */
package com.st.dit.stbletoolbox.common

import android.util.Log

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.entities.Phy
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.extensions.appendOrReplace
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.etnamodule.common.EtanDatesComparator
import com.st.dit.etnamodule.pubsub.EtnaPublisher
import com.st.dit.stbletoolbox.BLEApplication

import java.util.Date

class PeripheralUpdater(
    private val peripherals: ArrayList<Peripheral>,
    private val publisher: EtnaPublisher
) {

    private val logTag = PeripheralUpdater::class.simpleName

    private val etnaDatesComparator = EtanDatesComparator()

    fun onPeripheralUpdate(peripheral: Peripheral) {
        // The incoming object either replaces the stored one with the same MAC address or is
        // appended. Only a replacement yields a previous object. Its state and bond are then
        // copied onto the new object, so the replacement keeps the status already tracked.
        val oldPeripheral =
            peripherals.appendOrReplace(peripheral) { it.macAddress == peripheral.macAddress }
                ?: return

        peripheral.status.state = oldPeripheral.status.state
        peripheral.status.bond = oldPeripheral.status.bond
    }

    fun onPeripheralStateChanged(peripheral: Peripheral) {
        // Only the state is copied onto the stored object; the passed object is not stored, so
        // references to the stored peripheral stay current.
        val oldPeripheral =
            peripherals.firstOrNull { it.macAddress == peripheral.macAddress } ?: return
        oldPeripheral.status.state = peripheral.status.state
    }

    fun onPeripheralRSSIChanged(peripheral: Peripheral) {
        val oldPeripheral =
            peripherals.firstOrNull { it.macAddress == peripheral.macAddress } ?: return
        oldPeripheral.updateRSSI(peripheral.rssi.value)
    }

    fun onServiceDiscovered(macAddress: String, service: Service) {
        val oldPeripheral =
            peripherals.firstOrNull { it.macAddress == macAddress } ?: return
        oldPeripheral.addServices(listOf(service))
    }

    fun onCharacteristicUpdated(macAddress: String, serviceId: String, characteristic: Characteristic) {
        val oldPeripheral =
            peripherals.firstOrNull { it.macAddress == macAddress } ?: return
        // Service ids are compared exactly here. An unknown service drops the characteristic
        // without notice.
        val oldService =
            oldPeripheral.services?.firstOrNull { it.shortId == serviceId }
        oldService?.addCharacteristic(characteristic)
    }

    fun onNotificationChanged(macAddress: String, serviceId: String, characteristic: Characteristic) {
        val oldPeripheral =
            peripherals.firstOrNull { it.macAddress == macAddress } ?: return
        val oldService =
            oldPeripheral.services?.firstOrNull { it.shortId == serviceId }

        // Only the notifying flag is copied onto the stored characteristic; its value stays as it
        // was.
        oldService?.updateCharacteristic(characteristic, false) { old, new ->
            old.isNotifying = new.isNotifying
        }
    }

    fun onNotificationWritten(macAddress: String, serviceId: String, characteristic: Characteristic) {
        val oldPeripheral =
            peripherals.firstOrNull { it.macAddress == macAddress } ?: return
        val oldService =
            oldPeripheral.services?.firstOrNull { it.shortId == serviceId }

        // Only the value is copied; the notifying flag is left untouched.
        oldService?.updateCharacteristic(characteristic) { old, update ->
            old.value = update.value
        }
    }

    fun onDescriptorRead(
        macAddress: String,
        serviceId: String,
        characteristicId: String,
        descriptor: Descriptor
    ) {
        val oldPeripheral =
            peripherals.firstOrNull { it.macAddress == macAddress } ?: return
        // Unlike the other handlers, service and characteristic short ids match ignoring case, so
        // "180A" finds "180a".
        val oldService =
            oldPeripheral.services?.firstOrNull {
                it.shortId.equals(serviceId, true)
            } ?: return
        val characteristic =
            oldService.characteristics?.firstOrNull {
                it.shortId.equals(characteristicId, true)
            }
        characteristic?.addDescriptors(listOf(descriptor))
    }

    fun onBondStateChanged(macAddress: String, bondState: Int) {
        val oldPeripheral = peripherals.firstOrNull { it.macAddress == macAddress } ?: return
        oldPeripheral.status?.bond = bondState
    }

    fun onPhyUpdated(macAddress: String, tx: Int, rx: Int) {
        // Both raw codes must map to a Phy value. If either is unknown, nothing changes, including
        // the profile clearing below.
        val txPhy = Phy.Value.findBy(tx) ?: return
        val rxPhy = Phy.Value.findBy(rx) ?: return
        val oldPeripheral = peripherals.firstOrNull { it.macAddress == macAddress } ?: return
        oldPeripheral.phy = Phy(txPhy, rxPhy)
        oldPeripheral.services.forEach { it.profile?.clear() }
    }

    fun onMtuUpdate(macAddress: String, mtu: Int) {
        // Here the MAC address matches ignoring case, unlike the other handlers, which use exact
        // equality.
        peripherals.firstOrNull { it.macAddress.equals(macAddress, true) }?.mtu = mtu
    }

    fun setExpired() {
        val now = Date()

        // The timeout setting is multiplied by 1000 before the comparison, so a setting of 30 is
        // passed as 30000. filter builds the full list of stale devices before any is flagged.
        peripherals.filter { device ->
            etnaDatesComparator.timeoutComparator(
                now,
                device.lastUpdate,
                (BLEApplication.instance.applicationSettings.peripheralsTimeout * 1000)
            )
        }.forEach {
            it.isExpired = true
            // Each expired device is published on its own topic, with the peripheral as payload.
            publisher.notify(PublishTopics.singleDeviceExpired(it.macAddress), it)
            Log.d(logTag, "Setting as expired peripheral: ${it.macAddress}")
        }
    }
}
