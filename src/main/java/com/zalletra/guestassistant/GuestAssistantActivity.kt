/*
 * Builds a title view and a body text view, picks one text stream based on the launching intent,
 * and shows each value that stream emits until the activity is destroyed. The streams read what
 * RequestsRepository and NotificationsRepository already hold. Nothing is fetched here, and the
 * body updates whenever those repositories publish again.
 */
package com.zalletra.guestassistant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.carlosefonseca.common.CFActivity
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import com.zalletra.R
import com.zalletra.app.t
import com.zalletra.guestassistant.notifications.NotificationsRepository
import com.zalletra.guestassistant.requests.RequestsRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/** The guest assistant: the chat with the hotel's messages, the guest's requests, or one request with its notes. */
class GuestAssistantActivity : CFActivity(), KoinComponent {
    private val requestsRepository: RequestsRepository by inject()
    private val notifsRepository: NotificationsRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleView = TextView(this).apply { textSize = 22f; setPadding(32, 32, 32, 16) }
        val bodyView = TextView(this).apply { setPadding(32, 0, 32, 32) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(bodyView)
        })
        val requestId = intent.getLongExtra(REQUEST_ID, -1)
        // The CHAT screen wins even when REQUEST_ID is set. Otherwise, any REQUEST_ID other than
        // the default -1 shows that one request, and every other case shows the list.
        when {
            intent.getStringExtra(SCREEN) == CHAT -> {
                titleView.setText(R.string.chat)
                // Notifications are separated by a blank line. A null title leaves a leading line
                // break before the text, which trim() removes, so text "Hi" shows as just "Hi".
                notifsRepository.notifications.map { list -> list.joinToString("\n\n") { "${it.title ?: ""}\n${it.text}".trim() } }
            }
            requestId != -1L -> {
                titleView.text = "${t("request")} #$requestId"
                // Both subjects start with an empty list, so this emits at once. The request line
                // reads like "Towels (open)", followed by each of its notes on its own line. If
                // the request is not found, only the notes are shown.
                Observables.combineLatest(requestsRepository.requests, requestsRepository.notes) { requests, notes ->
                    val request = requests.firstOrNull { it.id == requestId }
                    (listOfNotNull(request?.let { "${it.title} (${it.status ?: ""})" }) + notes.filter { it.requestId == requestId }.map { it.text })
                        .joinToString("\n")
                }
            }
            else -> {
                titleView.setText(R.string.requests)
                // Each line reads like "#12 Towels (open)". An empty list shows the no_requests
                // text instead.
                requestsRepository.requests.map { list -> list.joinToString("\n") { "#${it.id} ${it.title} (${it.status ?: ""})" }.ifEmpty { t("no_requests") } }
            }
        }.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { bodyView.text = it }
    }

    companion object {
        const val SCREEN = "screen"
        const val CHAT = "chat"
        const val REQUESTS = "requests"
        const val REQUEST_ID = "requestId"

        fun intent(context: Context, screen: String) = Intent(context, GuestAssistantActivity::class.java).putExtra(SCREEN, screen)
    }
}
