// Stand-in for Shopify's Promise<T, E>: a lazy promise that runs its task each time it is started.
package com.shopify.promises

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class Promise<T, E>(private val task: Subscriber<T, E>.() -> Unit) {

    sealed class Result<out T, out E> {
        class Success<out T>(val value: T) : Result<T, Nothing>()
        class Error<out E>(val error: E) : Result<Nothing, E>()
    }

    class Subscriber<T, E> internal constructor(internal val onComplete: (Result<T, E>) -> Unit) {
        fun resolve(value: T) = onComplete(Result.Success(value))
        fun reject(error: E) = onComplete(Result.Error(error))
    }

    /** Starts the task; [callback] gets its result. */
    fun whenComplete(callback: (Result<T, E>) -> Unit) = Subscriber(callback).task()

    /** When started, runs this promise, then the promise that [transform] makes of its result. */
    fun <T1, E1> bind(transform: (Result<T, E>) -> Promise<T1, E1>): Promise<T1, E1> = Promise {
        whenComplete { transform(it).whenComplete(onComplete) }
    }

    /** When started, waits [delay] on [executor] before starting this promise. */
    fun delayStart(delay: Long, timeUnit: TimeUnit, executor: ScheduledExecutorService): Promise<T, E> = Promise {
        executor.schedule({ whenComplete(onComplete) }, delay, timeUnit)
    }

    companion object {
        fun <T, E> ofSuccess(value: T): Promise<T, E> = Promise { resolve(value) }
        fun <T, E> ofError(error: E): Promise<T, E> = Promise { reject(error) }
    }
}

/** The same promise, typed with a wider error type [E1]. */
fun <T, E1, E : E1> Promise<T, E>.promoteError(): Promise<T, E1> = Promise {
    whenComplete { onComplete(it) }
}
