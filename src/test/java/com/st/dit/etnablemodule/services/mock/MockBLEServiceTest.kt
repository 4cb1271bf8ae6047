/*
 * Runs MockBLEService under Robolectric through its local binder, receiving results as
 * EtnaPublisher topics and promise callbacks. In the first test a scan finds the mock peripherals,
 * one peripheral is connected and read, and another's notifications are followed; destroying the
 * service then ends its worker thread. The second test has GlucosePeripheral fill its measurement
 * and context values and checks that GlucoseProfile parses both without error.
 */
package com.st.dit.etnablemodule.services.mock

import android.os.Handler
import android.os.Looper
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.profiles.glucose.ContextFlags
import com.st.dit.etnablemodule.profiles.glucose.GlucoseProfile
import com.st.dit.etnablemodule.services.BLEService
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.etnamodule.pubsub.EtnaPublisher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MockBLEServiceTest {
    private lateinit var ble: BLEService

    // Runs the service thread and the main looper, the clock stepping by stepMs, until get() gives a value.
    private fun <T> await(stepMs: Long = 0, get: () -> T?): T {
        // At most 100 rounds. With stepMs at 250, up to 25 seconds of fake main-looper time pass
        // before the wait fails.
        repeat(100) {
            // Runs the tasks queued on the service's handler, then those on the main looper, where
            // the publisher's Handler delivers, with the fake clock moved by stepMs.
            shadowOf(ble.operationHandler.looper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            get()?.let { return it }
        }
        throw AssertionError("nothing came")
    }

    @Test
    fun scanConnectReadAndNotify() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(MockBLEService::class.java).create()
        // onBind returns a LocalBinder that hands out the service object itself, so the test calls
        // the service directly.
        ble = (controller.get().onBind(null) as BLEService.LocalBinder).getService()
        assertTrue(ble.isBluetoothEnabled())

        val caller = EtnaPublisher(app, Handler(Looper.getMainLooper()))
        val found = ArrayList<Peripheral>()
        caller.subscribe(PublishTopics.ACTION_DEVICE_DISCOVERED) { _, p -> found.add(p as Peripheral) }
        ble.startScan()
        // takeIf yields the list only once all 14 peripherals have been published, which ends the
        // wait.
        await { found.takeIf { it.size == 14 } }
        // The 14 peripherals carry 14 distinct MAC addresses.
        assertEquals(14, found.map { it.macAddress }.toSet().size)

        val info = found.first { it.name == "Device Information" }
        var connected: Peripheral? = null
        ble.connectPeripheral(info).onResolved { connected = it }
        // The 250 ms steps let delayed mock responses fire on the fake clock.
        assertSame(info, await(250) { connected })
        assertTrue(info.isConnected)

        val manufacturer = info.getServices().first().characteristics.first { it.name == "Manufacturer Name String" }
        var read: Characteristic? = null
        ble.readCharacteristicValue(manufacturer).onResolved { read = it }
        assertEquals("Test Manufacturer", String(await(250) { read }.value!!))

        val battery = found.first { it.name == "Battery Level" }
        val levels = ArrayList<Int>()
        caller.subscribe(PublishTopics.singleCharacteristicUpdated(battery.macAddress, "180F", "2a19")) { _, c ->
            levels.add((c as Characteristic).value!![0].toInt())
        }
        ble.setCharacteristicNotificationState(battery.getServices().first().characteristics.first(), true)
        // Once notification is enabled, the first level published is 71.
        assertEquals(71, await(250) { levels.firstOrNull() })

        // Destroying the service ends its thread.
        val thread = ble.operationHandler.looper.thread
        controller.destroy()
        // Waits at most one second, so a thread that is still alive fails the next check instead
        // of hanging the test.
        thread.join(1000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun glucoseMockReadsWhole() {
        val glucose = GlucosePeripheral()
        val profile = GlucoseProfile()
        // The measurement comes before the context because the profile attaches a context only to
        // a stored measurement with the same sequence number.
        listOf(CType.GlucoseMeasurement, CType.GlucoseMeasurementContext).forEach { type ->
            val characteristic = glucose.getServices().first().characteristics.first { it.shortId.equals(type.id, ignoreCase = true) }
            // updateValue fills the mock characteristic's value before the profile reads it.
            glucose.updateValue(characteristic)
            profile.updateFrom(characteristic)
            assertNull(profile.parserException)
        }
        // The concentration must be positive and below 0.002.
        assertTrue(profile.concentration!! > 0 && profile.concentration!! < 0.002)
        assertEquals(ContextFlags.Unit.kilograms, profile.contextFlags!!.medicationValueUnit)
        // The mock's timestamp must lie within two minutes of the current clock.
        assertTrue(Math.abs(profile.timestamp!!.time - Date().time) < 120000)
    }
}
