/*
 * Declares the server's REST calls as a Retrofit interface, along with the DTOs for a guest's
 * stay; App.kt builds it with a base URL and auth headers. Each call returns an RxJava Single that
 * emits the parsed body once. With Retrofit's RxJava adapter, a non-2xx reply arrives as an
 * HttpException error, and EntityConfig checks that error for a 404.
 */
package com.zalletra.api

import com.zalletra.app.EntitySettingsStatus
import com.zalletra.common.objects.VoiceSettings
import com.zalletra.guestassistant.notifications.GuestNotification
import com.zalletra.guestassistant.requests.GuestRequest
import com.zalletra.guestassistant.requests.GuestRequestNote
import com.zalletra.services.Entity
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

enum class Layout { Grid, Sections }

/**
 * The body sent when updating a stay: only the room and the dates, with no ids and no voice
 * settings.
 */
data class ChatUserHistoryRecordDTOSimple(val roomNumber: String?, val checkIn: String?, val checkOut: String?)

/** A guest's stay as the server keeps it; [voiceSettings] is the guest's PBX account while checked in. */
data class ChatUserHistoryRecordDTO(
    val id: Long?,
    val chatUserId: Long?,
    val stayId: Long?,
    val roomNumber: String?,
    val checkIn: String?,
    val checkOut: String?,
    val voiceSettings: VoiceSettings?
)

@Suppress("FunctionName")
interface ApiApiInterface {
    @GET("entities/{id}")
    fun Entities_Get(@Path("id") id: Long): Single<Entity>

    @GET("entities/{id}/settings")
    fun Entities_GetSettings(@Path("id") id: Long): Single<EntitySettingsStatus.EntitySettings>

    @GET("entities/{id}/notifications")
    fun Entities_GetNotifications(@Path("id") id: Long): Single<List<GuestNotification>>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null stayId sends no stayId
     * parameter at all.
     */
    @PUT("endusers/{chatUserId}/stay")
    fun EndUsers_UpdateUserStay(@Path("chatUserId") chatUserId: Long, @Query("stayId") stayId: Long?, @Body record: ChatUserHistoryRecordDTOSimple): Single<ChatUserHistoryRecordDTO>

    @GET("endusers/{chatUserId}/stay")
    fun EndUsers_GetEndUserSessionData(@Path("chatUserId") chatUserId: Long, @Query("stayId") stayId: Long?): Single<ChatUserHistoryRecordDTO>

    @GET("endusers/{chatUserId}/requests")
    fun Requests_GetLatest(@Path("chatUserId") chatUserId: Long): Single<List<GuestRequest>>

    @GET("endusers/{chatUserId}/notes")
    fun Requests_GetNotes(@Path("chatUserId") chatUserId: Long): Single<List<GuestRequestNote>>
}
