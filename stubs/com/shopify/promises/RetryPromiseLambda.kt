// Stand-in for Shopify's promise retry settings (RetryPromiseLambda, PromiseRetryUtils) that RetryDelayLambda reads.
package com.shopify.promises

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.pow

internal class RetryPromiseLambda(val builder: Builder) {

    class Builder(
            val scheduledExecutor: ScheduledExecutorService,
            val delay: Long,
            val timeUnit: TimeUnit,
            val backoffMultiplier: Double
    )
}

internal object PromiseRetryUtils {

    /** Attempt 1 waits [delay]; each later attempt waits [backoffMultiplier] times the one before. */
    fun delayForAttempt(attempt: Int, delay: Long, backoffMultiplier: Double): Long =
            (delay * backoffMultiplier.pow(attempt - 1)).toLong()
}
