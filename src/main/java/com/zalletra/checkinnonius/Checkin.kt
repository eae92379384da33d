/*
 * Watches the registered guest and looks up their current stay on the server, publishing CheckedIn
 * with the stay or NoCheckin. On each CheckedIn it publishes the stay's voice settings to
 * VoiceRepo, and it posts a notification only when the state turns into CheckedIn. checkinSubject
 * has no value until the first lookup answers, and no lookup happens until activateStayValidation
 * is called.
 */
package com.zalletra.checkinnonius

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.carlosefonseca.common.utils.Log
import com.zalletra.R
import com.zalletra.api.ChatUserHistoryRecordDTO
import com.zalletra.common.objects.VoiceRepo
import com.zalletra.guestassistant.stays.ApiStays
import com.zalletra.guestassistant.user.UserRepositoryInterface
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

sealed class CheckinNoniusState {
    object NoCheckin : CheckinNoniusState()
    data class CheckedIn(val stay: ChatUserHistoryRecordDTO) : CheckinNoniusState()
}

interface CheckinNoniusRepositoryInterface {
    val checkinSubject: Observable<CheckinNoniusState>

    /** Validates the stay of each registered guest; a newly validated stay is notified, reopening [intent]. */
    fun activateStayValidation(intent: Intent)
}

class CheckinNoniusRepository(
    private val context: Context,
    private val userRepo: UserRepositoryInterface,
    private val apiStays: ApiStays
) : CheckinNoniusRepositoryInterface {
    override val checkinSubject = BehaviorSubject.create<CheckinNoniusState>()
    private var validation: Disposable? = null

    override fun activateStayValidation(intent: Intent) {
        validation?.dispose()
        // Any earlier validation is disposed first, so a second call replaces both the
        // subscription and the intent the notification opens. switchMapSingle drops a pending
        // lookup when a new user is registered. A failed lookup becomes NoCheckin, so the stream
        // keeps running.
        validation = userRepo.user
            .switchMapSingle { user ->
                apiStays.getEndUserData(user.serverId, null)
                    .map<CheckinNoniusState> { CheckinNoniusState.CheckedIn(it) }
                    .onErrorReturn { Log.w(TAG, "No stay for $user", it); CheckinNoniusState.NoCheckin }
            }
            .subscribe({ state ->
                if (state is CheckinNoniusState.CheckedIn) {
                    // Checked before onNext, so it compares against the previous state. When there
                    // is no previous state the value is null, so the first check-in also notifies.
                    if (checkinSubject.value !is CheckinNoniusState.CheckedIn) notify(intent)
                    state.stay.voiceSettings?.let { VoiceRepo.newVoiceSettingsPublishSubject.onNext(it) }
                }
                checkinSubject.onNext(state)
            }, { Log.e(TAG, "stay validation", it) })
    }

    private fun notify(intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT))
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        // The fixed id TAG.hashCode() makes a later notification replace the earlier one instead
        // of adding another.
        manager.notify(TAG.hashCode(), NotificationCompat.Builder(context, TAG)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.stay_validated))
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags))
            .setAutoCancel(true)
            .build())
    }

    companion object {
        private const val TAG = "StayValidation"
    }
}
