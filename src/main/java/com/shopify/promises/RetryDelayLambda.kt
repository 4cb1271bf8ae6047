/*
 * Delays the start of each retry attempt's promise by a wait that PromiseRetryUtils computes from
 * the attempt number and the outer builder's delay, unit and backoff multiplier, run on the
 * builder's scheduled executor.
 */
package com.shopify.promises

import java.util.concurrent.TimeUnit

internal class RetryDelayLambda(
        private val outer: RetryPromiseLambda
) : Function2<Int, Promise<*, *>, Promise<*, *>> {

    override fun invoke(attemptNumber: Int, promise: Promise<*, *>): Promise<*, *> {
        // Attempt zero is the first try and starts at once.
        if (attemptNumber == 0) {
            return promise
        }
        return promise.delayStart(
                PromiseRetryUtils.delayForAttempt(
                        attemptNumber,
                        delay = outer.builder.timeUnit.toMillis(outer.builder.delay),
                        backoffMultiplier =  outer.builder.backoffMultiplier
                ),
                TimeUnit.MILLISECONDS,
                outer.builder.scheduledExecutor
        )
    }

}
