/*
 * Shows the current call and lets the user answer, reject or hang up through the SIP manager.
 * onCreate hands the launching intent to the manager, wires each button to its action, and
 * subscribes on the main thread to the manager's features and state. Features decide which buttons
 * show, and state sets the text and closes the screen on Idle. onNewIntent passes later intents on
 * the same way, and onDestroy disposes every subscription.
 */
package com.zalletra.voip

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.carlosefonseca.common.utils.Log
import com.zalletra.R
import com.zalletra.plugins.VOIPIntegration
import com.zalletra.voip.common.CallState
import com.zalletra.voip.common.VoipFeature.*
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.disposables.CompositeDisposable
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/** The call in progress; the SIP phone opens it for an incoming call. Closes once the phone is Idle. */
class CallScreenActivity : AppCompatActivity(), KoinComponent {
    private val sip by lazy { get<VOIPIntegration>().sipManager }
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        // A recreated activity has already handled its intent, so only a fresh start passes it on.
        if (savedInstanceState == null) handle(intent)
        val text = findViewById<TextView>(R.id.call_state)
        // The keys become the found views, so each entry pairs a button with the feature it
        // triggers.
        val buttons = mapOf(R.id.call_answer to Answer, R.id.call_reject to Reject, R.id.call_hang_up to HangUp).mapKeys { findViewById<View>(it.key) }
        buttons.forEach { (button, feature) ->
            button.setOnClickListener {
                // Clicks do nothing while the manager has no call.
                val call = sip.call ?: return@setOnClickListener
                // Any other feature, which here is only HangUp, ends the call through onFinish.
                when (feature) {
                    Answer -> sip.answer(call)
                    Reject -> sip.reject(call)
                    else -> sip.onFinish()
                }
            }
        }
        // Both subscriptions are kept in disposables so that onDestroy ends them. A button is
        // visible only while its feature is in the latest list. On Idle the screen finishes, and
        // the text is still set for that state.
        disposables.addAll(
                sip.features.observeOn(mainThread()).subscribe { features ->
                    buttons.forEach { (button, feature) -> button.visibility = if (feature in features) View.VISIBLE else View.GONE }
                },
                sip.state.observeOn(mainThread()).subscribe { state ->
                    if (state is CallState.Idle) finish()
                    // The number line is left out when there is no call; InRinging with other
                    // number "301" shows "301" above the incoming text. InRinging and the
                    // connected states are tested before Disconnectable because they implement it
                    // too, so OutConnecting, OutRinging and InConnecting fall to the calling text.
                    text.text = listOfNotNull(sip.call?.otherNumber, getString(when (state) {
                        is CallState.InRinging -> R.string.voip_incoming
                        is CallState.InConnected, is CallState.OutConnected -> R.string.voip_connected
                        is CallState.Disconnectable -> R.string.voip_calling
                        is CallState.Disconnected, is CallState.DisconnectedError -> R.string.voip_ended
                        else -> R.string.voip_unavailable
                    })).joinToString("\n")
                })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // Errors from the manager are only logged, so a failed intent leaves the screen open.
        disposables.add(sip.handleIntent(intent).subscribe({}, { Log.w("CallScreenActivity", "handleIntent", it) }))
    }

    override fun onDestroy() {
        // clear disposes the subscriptions, so no callback touches the finished views.
        disposables.clear()
        super.onDestroy()
    }
}
