/*
 * The list starts empty and is replaced by each successful fetch. refresh() does nothing without a
 * configured entity id, fires the request without returning it, and only logs a failure, keeping
 * the old list.
 */
package com.zalletra.guestassistant.notifications

import com.carlosefonseca.common.extensions.subscribeErrors
import com.zalletra.api.ApiApiInterface
import com.zalletra.app.EntityConfig
import io.reactivex.Completable
import io.reactivex.subjects.BehaviorSubject

data class GuestNotification(val id: Long, val title: String?, val text: String)

/** The entity's notifications to its guests, as last fetched. */
class NotificationsRepository(private val api: ApiApiInterface) {
    val notifications = BehaviorSubject.createDefault<List<GuestNotification>>(emptyList())

    fun refresh() {
        val entityId = EntityConfig.entityId ?: return
        api.Entities_GetNotifications(entityId).doOnSuccess { notifications.onNext(it) }.ignoreElement()
            .subscribeErrors("NotificationsRepository", "refresh")
    }
}
