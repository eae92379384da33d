/*
 * Logs a throwable as an error under a tag, passing it along so its stack trace is printed.
 */
package com.zalletra

import com.carlosefonseca.common.utils.Log

fun showLogAndTrace(tag: String, throwable: Throwable) {
    Log.e(tag, throwable.toString(), throwable)
}
