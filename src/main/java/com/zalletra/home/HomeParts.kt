/*
 * Helpers for the home screen: the entity's shortcuts as routes, the last known location, and the
 * data consent dialog. The location and the consent are both kept in AppStorage.
 */
package com.zalletra.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.extensions.mapNotNull
import com.zalletra.R
import com.zalletra.app.BasicRouting
import com.zalletra.app.EntityConfig
import com.zalletra.common.ShortcutItem
import com.zalletra.common.objects.AppStorage
import io.reactivex.Completable
import io.reactivex.Observable

/** The loaded entity's shortcuts; those with a route this app doesn't know are left out. */
class ShortcutHelper(activity: Activity) {
    /**
     * Only Loaded statuses emit, each as a complete new list. Null shortcuts give an empty list.
     */
    val shortcutsObs: Observable<List<ShortcutItem>> = EntityConfig.status
        .mapNotNull { it as? EntityConfig.Status.Loaded }
        .map { loaded -> loaded.settings.appConfig.shortcuts.orEmpty().mapNotNull { s -> route(s.route)?.let { ShortcutItem(s.title, it) } } }

    /**
     * Any other name has a leading "request/" dropped and must then be a number. "request/42" and
     * "42" both give request 42, while "request/abc" gives null and that shortcut is left out.
     */
    private fun route(name: String): BasicRouting? = when (name) {
        "chat" -> BasicRouting.GuestAssistant
        "requests" -> BasicRouting.GuestAssistantRequests
        "opendoor" -> BasicRouting.OpenDoor
        else -> name.removePrefix("request/").toLongOrNull()?.let { BasicRouting.GuestAssistantRequest(it) }
    }
}

object LocationUpdater {
    /** Keeps the last known location, when the app may read it, as "latitude,longitude". */
    fun updateLocation(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: return
        // set() only changes the in-memory map, so the location reaches the preferences on the
        // next save().
        AppStorage.getInstance(CFApp.storedContext).set("lastLocation", "${location.latitude},${location.longitude}")
    }
}

/** Completes once the guest has accepted how the app keeps their data, asking the first time. */
fun Activity.checkOpenGDPR(): Completable = Completable.create { emitter ->
    val storage = AppStorage.getInstance(CFApp.storedContext)
    // set(true) is stored as "true" through toString, which is the value compared here.
    if (storage.getAsString("gdprAccepted") == "true") return@create emitter.onComplete()
    // The dialog cannot be cancelled and has only an accept button, so the Completable completes
    // only on accept. It must be subscribed on the main thread, because it shows a dialog.
    AlertDialog.Builder(this)
        .setTitle(R.string.gdpr_title)
        .setMessage(R.string.gdpr_message)
        .setCancelable(false)
        .setPositiveButton(R.string.gdpr_accept) { _, _ ->
            storage.set("gdprAccepted", true)
            storage.save()
            emitter.onComplete()
        }
        .show()
}
