// Stand-in for com.carlosefonseca.common.extensions (not served): Rx helpers that hand on to RxJava.
package com.carlosefonseca.common.extensions

import com.carlosefonseca.common.utils.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** [value] of a java.util.Calendar field: Calendar.SECOND, MINUTE, HOUR... */
class CFDuration(val value: Long, private val calendarField: Int) {
    val asTimeUnit: TimeUnit
        get() = when (calendarField) {
            Calendar.MILLISECOND -> TimeUnit.MILLISECONDS
            Calendar.SECOND -> TimeUnit.SECONDS
            Calendar.MINUTE -> TimeUnit.MINUTES
            Calendar.HOUR, Calendar.HOUR_OF_DAY -> TimeUnit.HOURS
            else -> TimeUnit.DAYS
        }
    val asMillis: Long get() = asTimeUnit.toMillis(value)
}

fun <T> Observable<T>.debugLog(tag: String, msg: String): Observable<T> = doOnEach { Log.d(tag, "$msg: $it") }

fun Completable.debugLog(tag: String, msg: String): Completable =
    doOnComplete { Log.d(tag, "$msg: complete") }.doOnError { Log.d(tag, "$msg: $it") }

fun <T, R : Any> Observable<T>.mapNotNull(mapper: (T) -> R?): Observable<R> = concatMapIterable { listOfNotNull(mapper(it)) }

fun <T> Observable<T>.doOnNextUI(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun Completable.subscribeErrors(tag: String, msg: String): Disposable = subscribe({}, { Log.e(tag, msg, it) })

fun <T> Observable<T>.subscribeLogs(tag: String, msg: String): Disposable =
    subscribe({ Log.d(tag, "$msg: $it") }, { Log.e(tag, msg, it) })

/** Resubscribes a second after each error, for ever. */
fun Completable.subscribeInfRetryOnError(tag: String, msg: String): Disposable =
    retryWhen { errors -> errors.doOnNext { Log.e(tag, msg, it) }.delay(1, TimeUnit.SECONDS) }.subscribeErrors(tag, msg)

fun <T> Observable<T>.subscribeInfRetryOnError(tag: String, msg: String): Disposable =
    retryWhen { errors -> errors.doOnNext { Log.e(tag, msg, it) }.delay(1, TimeUnit.SECONDS) }.subscribeLogs(tag, msg)

fun Completable.timeout(duration: CFDuration, tag: String, msg: String): Completable =
    timeout(duration.value, duration.asTimeUnit).doOnError { Log.w(tag, "$msg: timed out or failed", it) }
