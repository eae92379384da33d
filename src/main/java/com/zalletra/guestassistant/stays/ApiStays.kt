/*
 * Builds a Retrofit client for the API service and forwards stay reads and updates to it as RxJava
 * Singles. Each request passes through interceptors for logging at BASIC level, user agent,
 * environment headers and bearer auth. Connect and read timeouts are both 30 seconds. Gson parses
 * the JSON, and the base URL comes from the Koin Server.
 */
package com.zalletra.guestassistant.stays

import com.carlosefonseca.common.CFApp
import com.zalletra.api.ApiApiInterface
import com.zalletra.api.ChatUserHistoryRecordDTO
import com.zalletra.api.ChatUserHistoryRecordDTOSimple
import com.zalletra.app.Server
import com.zalletra.common.UserAgentInterceptorRequest
import com.zalletra.guestuapi.BearerAuth
import com.zalletra.guestuapi.EnvironmentHeadersInterceptor

import io.reactivex.Single

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("EXPERIMENTAL_API_USAGE")
class ApiStays : KoinComponent {

    /**
     * The auth token is read from Server only once, when this instance is built.
     */
    private val okHttp = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor(okHttpLogger("Stays")).also { it.setLevel(HttpLoggingInterceptor.Level.BASIC) })
            .addInterceptor(UserAgentInterceptorRequest.fromContext(CFApp.storedContext))
            .addInterceptor(EnvironmentHeadersInterceptor.fromContext(CFApp.storedContext))
            .addInterceptor(BearerAuth(get<Server>().authToken))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    /**
     * createAsync runs each call through OkHttp's asynchronous enqueue, so a subscriber needs no
     * extra scheduler to stay off the calling thread.
     */
    private val retrofit = Retrofit.Builder()
            .client(okHttp)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(get<Server>().api)
            .build()

    private val service: ApiApiInterface = retrofit.create(ApiApiInterface::class.java)


    //SERVICE ACTIONS

    fun updateStay(chatUserId: Long, stayId: Long?, userHistoryRecord: ChatUserHistoryRecordDTOSimple): Single<ChatUserHistoryRecordDTO> = service.EndUsers_UpdateUserStay(chatUserId, stayId, userHistoryRecord)
    fun getEndUserData(chatUserId: Long, stayId: Long?): Single<ChatUserHistoryRecordDTO> = service.EndUsers_GetEndUserSessionData(chatUserId, stayId)

}
