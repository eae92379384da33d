// Stand-in for com.carlosefonseca.common.utils (not served): logging, screen density, image loading and
// wake/Wi-Fi locks, handing on to Android and RxJava.
package com.carlosefonseca.common.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.widget.ImageView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URL

object Log {
    fun d(msg: String) = d("Log", msg)
    fun d(tag: String, msg: String) = android.util.Log.d(tag, msg)
    fun i(tag: String, msg: String) = android.util.Log.i(tag, msg)
    /** Worth keeping in a remote log: here the device log. */
    fun r(tag: String, msg: String) = android.util.Log.i(tag, msg)
    fun w(tag: String, msg: String, e: Throwable? = null) = android.util.Log.w(tag, msg, e)
    fun w(tag: String, e: Throwable) = android.util.Log.w(tag, e)
    fun e(tag: String, msg: String, e: Throwable? = null) = android.util.Log.e(tag, msg, e)
}

object ImageUtils {
    fun getDensity(): Float = Resources.getSystem().displayMetrics.density
}

object UIL {
    /** Loads [url] off the main thread and shows it in [view]; no url clears the view. */
    fun displayImage(url: String?, view: ImageView) {
        view.setImageDrawable(null)
        if (url == null) return
        Single.fromCallable { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view.setImageBitmap(it) }, { Log.w("UIL", "Can't load $url", it) })
    }
}

class WakeWiFiLocks(context: Context, tag: String) {
    private val wake = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).apply { setReferenceCounted(false) }
    private val wifi = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag).apply { setReferenceCounted(false) }

    fun acquire() {
        wake.acquire(10 * 60 * 1000L)
        wifi.acquire()
    }

    fun release() {
        if (wake.isHeld) wake.release()
        if (wifi.isHeld) wifi.release()
    }
}
