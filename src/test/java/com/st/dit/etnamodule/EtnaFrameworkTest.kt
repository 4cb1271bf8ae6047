/*
 * Checks EtnaPromise settling and timeout, EtnaPublisher topic matching and unsubscription, and
 * the bounded message list of EtnaApplicationTracer under Robolectric. The promise and the
 * publisher post their callbacks through a handler on the main looper, so each test idles that
 * looper before it asserts. The promise timeout is reached by stepping the paused clock to the
 * exact millisecond.
 */
package com.st.dit.etnamodule

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import com.st.dit.etnamodule.common.EtnaApplicationTracer
import com.st.dit.etnamodule.common.EtnaPromise
import com.st.dit.etnamodule.common.EtnaPromiseTimeoutException
import com.st.dit.etnamodule.pubsub.EtnaPublisher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EtnaFrameworkTest {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Advances the main looper's clock by ms and runs whatever falls due; with 0 it runs only
     * tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun promiseFirstSettleWinsAndTimeoutRejects() {
        val events = ArrayList<String>()
        // Only the first settle counts: resolve(1) wins, so the later reject and resolve(2) leave
        // nothing in events.
        EtnaPromise<Int>(10000, handler) { resolve, reject ->
            resolve(1); reject(Exception()); resolve(2)
        }.onResolved { events.add("resolved $it") }.onRejected { events.add("rejected") }.finally { events.add("finally") }
        idle()
        assertEquals(listOf("resolved 1", "finally"), events)

        var late: (Int) -> Unit = {}
        val pending = EtnaPromise<Int>(1000, handler) { resolve, _ -> late = resolve }
            .onRejected { events.add(it.javaClass.simpleName) }.onResolved { events.add("late $it") }
        // 999 ms is one short of the 1000 ms timeout, so the promise is still pending.
        idle(999)
        assertEquals(EtnaPromise.Status.Pending, pending.status)
        idle(1)
        // Resolving after the timeout has no effect: the status stays Failed and no "late 3" is
        // recorded.
        late(3)
        idle()
        assertEquals(EtnaPromise.Status.Failed, pending.status)
        assertTrue(pending.error is EtnaPromiseTimeoutException)
        assertEquals(listOf("resolved 1", "finally", "EtnaPromiseTimeoutException"), events)
    }

    @Test
    fun publisherDeliversToMatchingTopicsOnly() {
        val publisher = EtnaPublisher(RuntimeEnvironment.getApplication(), handler)
        val got = ArrayList<String>()
        fun on(topic: String) = publisher.subscribe(topic) { t, _: Parcelable? -> got.add("$topic <- $t") }
        on("/ble/device/connected")
        on("*")
        on("/ble/device/connected/AA")
        val gone = on("/ble/device")
        // "/ble/device/connected/AA" is a string prefix of the notified topic yet receives
        // nothing, so matching goes by whole path segments; the removed "/ble/device" is absent
        // too.
        publisher.unsubscribe(gone)

        publisher.notify("/ble/device/connected/AA:BB", null)
        idle()
        // Sorted because the test does not fix the order in which subscribers are called.
        assertEquals(listOf("* <- /ble/device/connected/AA:BB", "/ble/device/connected <- /ble/device/connected/AA:BB"), got.sorted())

        // A subscriber that unsubscribes itself during delivery; the one after it still gets the topic.
        var once: UUID? = null
        // subscribe sets once before any notify, so once!! holds when the callback runs.
        once = publisher.subscribe("/once") { _, _ -> got.add("once"); publisher.unsubscribe(once!!) }
        on("/once")
        repeat(2) { publisher.notify("/once", null) }
        idle()
        // drop(2) skips the first notification's entries, and the filter removes the entries of
        // the still-subscribed "*".
        assertEquals(listOf("once", "/once <- /once", "/once <- /once"), got.drop(2).filter { it.first() != '*' })
        publisher.clean()
    }

    private class Tracer(maxSize: Int) : EtnaApplicationTracer<String>(Handler(Looper.getMainLooper()), maxSize) {
        override fun share(context: Context, handler: Handler): EtnaPromise<Uri> = throw UnsupportedOperationException()
        override fun getMimeType() = "text/csv"
    }

    @Test
    fun tracerKeepsTheNewestMessagesAndGroupsConsecutiveRepeats() {
        val tracer = Tracer(4)
        listOf("a" to "x", "a" to "x", "b" to "x", "a" to "x", "a" to "y", "a" to "y")
            .forEach { (m, s) -> tracer.addMessage(message = m, filter = s) }
        // With a maximum size of 4, the two oldest "a x" of the six messages fall out; the filter
        // argument ends up as the subject.
        assertEquals(listOf("b x", "a x", "a y", "a y"), tracer.getMessages().map { "${it.message} ${it.subject}" })
        // Only consecutive messages with equal message and subject merge, so the two trailing "a
        // y" become one.
        assertEquals(listOf("b x", "a x", "a y"), tracer.groupSimilarMessages().map { "${it.message} ${it.subject}" })

        tracer.updateMaxSize(1)
        tracer.enabled = false
        tracer.addMessage(message = "c", filter = "x")
        // Shrinking to 1 keeps only the newest "a y"; with enabled false, "c" is not added.
        assertEquals(listOf("a y"), tracer.getMessages().map { "${it.message} ${it.subject}" })
    }
}
