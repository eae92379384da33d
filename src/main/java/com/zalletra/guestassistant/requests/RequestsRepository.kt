/*
 * Holds the guest's requests and notes in subjects that start empty and are replaced by each
 * fetch. A fetch runs only when subscribed: it takes the user the repository holds, or waits for
 * the first one to be registered, and then calls the API with that user's serverId.
 */
package com.zalletra.guestassistant.requests

import com.zalletra.api.ApiApiInterface
import com.zalletra.guestassistant.user.UserRepositoryInterface
import io.reactivex.Completable
import io.reactivex.subjects.BehaviorSubject

data class GuestRequest(val id: Long, val title: String, val status: String?)
data class GuestRequestNote(val id: Long, val requestId: Long, val text: String)

/** The registered guest's requests and their notes, as last fetched. */
class RequestsRepository(private val api: ApiApiInterface, private val userRepo: UserRepositoryInterface) {
    val requests = BehaviorSubject.createDefault<List<GuestRequest>>(emptyList())
    val notes = BehaviorSubject.createDefault<List<GuestRequestNote>>(emptyList())

    fun fetchLatest(): Completable =
        userRepo.user.firstOrError().flatMap { api.Requests_GetLatest(it.serverId) }.doOnSuccess { requests.onNext(it) }.ignoreElement()

    fun fetchLatestNotes(): Completable =
        userRepo.user.firstOrError().flatMap { api.Requests_GetNotes(it.serverId) }.doOnSuccess { notes.onNext(it) }.ignoreElement()
}
