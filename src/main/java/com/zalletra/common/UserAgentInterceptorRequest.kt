/*
 * On every request, sets the User-Agent header to the package, version, Android release and device
 * model, replacing any given value, for example "com.zalletra/1.2 (Android 10; X1)". A missing
 * versionName becomes "0".
 */
package com.zalletra.common

import android.content.Context
import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptorRequest(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())

    companion object {
        fun fromContext(context: Context): UserAgentInterceptorRequest {
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
            return UserAgentInterceptorRequest("${context.packageName}/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
        }
    }
}
