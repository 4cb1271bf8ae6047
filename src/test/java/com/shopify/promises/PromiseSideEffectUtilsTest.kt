/*
 * Checks Promise's side-effect hooks and the retry delay helper. The first test shows that
 * onStart, the body, onResolve and onReject run only once the promise is awaited, in that order,
 * and that the value or error passes through unchanged. The second test shows that attempt 0 gets
 * back the same promise with no wait, while a later attempt completes only after a delay.
 */
package com.shopify.promises

import com.shopify.promises.Promise.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PromiseSideEffectUtilsTest {

    /**
     * Blocks on a CompletableFuture filled from whenComplete. The five-second limit makes a
     * promise that never completes fail with a timeout instead of hanging.
     */
    private fun <T, E> Promise<T, E>.await(): Result<T, E> {
        val result = CompletableFuture<Result<T, E>>()
        whenComplete { result.complete(it) }
        return result.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun sideEffectsRunOnceAndPassTheValueOrErrorOn() {
        val calls = mutableListOf<String>()
        val resolved = Promise<Int, String> { calls += "body"; resolve(7) }
                .onStart { calls += "start" }
                .onResolve { calls += "resolve $it" }
                .onReject { calls += "reject $it" }
        // Nothing has run yet, because building the chain does not start the promise.
        assertEquals(emptyList<String>(), calls)
        assertEquals(7, (resolved.await() as Result.Success).value)
        assertEquals(listOf("start", "body", "resolve 7"), calls)

        calls.clear()
        val rejected = Promise.ofError<Int, String>("lost")
                .onStart { calls += "start" }
                .onResolve { calls += "resolve $it" }
                .onReject { calls += "reject $it" }
        assertEquals("lost", (rejected.await() as Result.Error).error)
        // ofError has no body, so only the start and reject hooks run.
        assertEquals(listOf("start", "reject lost"), calls)
    }

    @Test
    fun retryStartsTheFirstAttemptAtOnceAndWaitsBeforeLaterOnes() {
        val executor = Executors.newSingleThreadScheduledExecutor()
        val retryDelay = RetryDelayLambda(RetryPromiseLambda(RetryPromiseLambda.Builder(
                executor, delay = 150_000, timeUnit = TimeUnit.MICROSECONDS, backoffMultiplier = 2.0)))
        val promise = Promise.ofSuccess<Int, String>(1)
        assertSame(promise, retryDelay(0, promise))

        val started = System.nanoTime()
        @Suppress("UNCHECKED_CAST")
        val retry = retryDelay(2, promise) as Promise<Int, String>
        assertEquals(1, (retry.await() as Result.Success).value)
        // 300 ms is the 150 ms base (150 000 microseconds) times the 2.0 multiplier.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) >= 300)
        executor.shutdown()
    }
}
