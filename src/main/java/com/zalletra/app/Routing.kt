/*
 * Maps each app route to the activity it opens. The returned lambda starts nothing until it is
 * called with a Context.
 */
package com.zalletra.app

import android.content.Context
import android.content.Intent
import com.zalletra.doorlock.integration.OpenDoorDialogActivity
import com.zalletra.guestassistant.GuestAssistantActivity

sealed class BasicRouting {
    object GuestAssistant : BasicRouting()
    object GuestAssistantRequests : BasicRouting()
    data class GuestAssistantRequest(val id: Long) : BasicRouting()
    object OpenDoor : BasicRouting()
}

object AppRouteResolver {
    /**
     * The when is exhaustive over the sealed class, so a new route does not compile until it is
     * handled here. A single request opens the requests screen with REQUEST_ID set, and
     * GuestAssistantActivity then shows it as that one request.
     */
    fun asPendingContextRunnable(route: BasicRouting): (Context) -> Unit = { context ->
        context.startActivity(when (route) {
            BasicRouting.GuestAssistant -> GuestAssistantActivity.intent(context, GuestAssistantActivity.CHAT)
            BasicRouting.GuestAssistantRequests -> GuestAssistantActivity.intent(context, GuestAssistantActivity.REQUESTS)
            is BasicRouting.GuestAssistantRequest -> GuestAssistantActivity.intent(context, GuestAssistantActivity.REQUESTS).putExtra(GuestAssistantActivity.REQUEST_ID, route.id)
            BasicRouting.OpenDoor -> Intent(context, OpenDoorDialogActivity::class.java)
        })
    }
}
