/*
 * OkHttp interceptors that set headers on every request, replacing any already given: an
 * Authorization bearer token, and the app id, platform and language.
 */
package com.zalletra.guestuapi

import android.content.Context
import pt.beware.common.Localization
import okhttp3.Interceptor
import okhttp3.Response

class BearerAuth(private val token: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
}

/** Tells the server which app, platform and language a request comes from. */
class EnvironmentHeadersInterceptor(private val headers: Map<String, String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().apply { headers.forEach { (k, v) -> header(k, v) } }.build())

    companion object {
        // The language is read once, when fromContext runs, so requests keep that language even if
        // the current one changes later.
        fun fromContext(context: Context) = EnvironmentHeadersInterceptor(mapOf(
            "X-App-Id" to context.packageName,
            "X-Platform" to "android",
            "X-Language" to Localization.getCurrentLanguage()
        ))
    }
}
