/*
 * Makes an HTTP logging callback that writes each line at debug level under the given name.
 */
package com.zalletra.guestassistant.stays

import com.carlosefonseca.common.utils.Log
import okhttp3.logging.HttpLoggingInterceptor

fun okHttpLogger(name: String) = HttpLoggingInterceptor.Logger { Log.d(name, it) }
