/*
 * Small helpers for the SIP code. TrClass routes texts through the app's translation function.
 * retryIoExceptionsWithInternetSecs resubscribes after each IOException once isConnected emits
 * true and secs more have passed, with no limit on retries. Any other error ends the Completable,
 * and if isConnected completes without a true it completes too. toFieldsString lists only public
 * fields and prints a field named password as ***.
 */
package com.zalletra.voip.common

import android.os.Bundle
import com.carlosefonseca.common.extensions.debugLog as cfDebugLog
import com.carlosefonseca.common.utils.Log
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Hands the SIP phone's texts to the app's translations. */
object TrClass {
    /**
     * Until setTranslationFunction is called, every key returns its default text.
     */
    private var translate: (String, String) -> String = { _, default -> default }

    fun setTranslationFunction(function: (String, String) -> String) {
        translate = function
    }

    fun t(key: String, default: String) = translate(key, default)
}

/**
 * Delegates to the library's debugLog under a name local to this package.
 */
fun <T> Observable<T>.debugLog(tag: String, msg: String): Observable<T> = cfDebugLog(tag, msg)

/** Retries after an IOException once there is internet, [secs] later; other errors pass. */
fun Completable.retryIoExceptionsWithInternetSecs(tag: String, net: NetworkObservableInterface, msg: String, secs: Long = 5): Completable =
        retryWhen { errors ->
            errors.flatMap { e ->
                if (e !is IOException) Flowable.error(e)
                else net.isConnected.filter { it }.firstElement().delay(secs, TimeUnit.SECONDS).toFlowable()
                        .doOnSubscribe { Log.w(tag, "$msg: will retry", e) }
            }
        }

/**
 * A null bundle gives "null"; otherwise each key is shown with its value, such as "{a=1, b=x}".
 */
@Suppress("DEPRECATION")
fun Bundle?.toDescriptiveString(): String = this?.keySet()?.joinToString(prefix = "{", postfix = "}") { "$it=${get(it)}" } ?: "null"

/** The public fields of a plain object, password hidden. */
fun Any?.toFieldsString(): String = if (this == null) "null" else javaClass.fields.joinToString(prefix = javaClass.simpleName + "(", postfix = ")") {
    "${it.name}=${if (it.name == "password") "***" else it.get(this)}"
}

/**
 * Blank strings become null: "  " gives null and " a " gives "a".
 */
fun String?.trimToNull(): String? = this?.trim()?.ifEmpty { null }
