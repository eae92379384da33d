/*
 * Starts Koin with the app's dependency graph and defines that graph: the ObjectBox store, the
 * server address and token, the Retrofit API client, and the repositories built on it. Each single
 * is built once, on first request. get() resolves collaborators by type, so each one needs a
 * definition here or in sipModule.
 */
package com.zalletra.app

import com.carlosefonseca.common.CFApp
import com.zalletra.MyObjectBox
import com.zalletra.R
import com.zalletra.api.ApiApiInterface
import com.zalletra.checkinnonius.CheckinNoniusRepository
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.common.UserAgentInterceptorRequest
import com.zalletra.guestassistant.notifications.NotificationsRepository
import com.zalletra.guestassistant.requests.RequestsRepository
import com.zalletra.guestassistant.stays.ApiStays
import com.zalletra.guestassistant.user.UserRepository
import com.zalletra.guestassistant.user.UserRepositoryInterface
import com.zalletra.guestuapi.BearerAuth
import com.zalletra.guestuapi.EnvironmentHeadersInterceptor
import com.zalletra.voip.VoipManager
import com.zalletra.voip.sipModule
import okhttp3.OkHttpClient
import java.io.File
import org.koin.dsl.module.module
import org.koin.standalone.StandAloneContext
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class App : CFApp() {
    override fun onCreate() {
        super.onCreate()
        StandAloneContext.startKoin(listOf(appModule, sipModule))
    }
}

val appModule = module {
    // Read when this module's body runs, which happens no earlier than startKoin in App.onCreate.
    val context = CFApp.storedContext
    single(name = "BoxStore") { MyObjectBox.builder().directory(File(context.filesDir, "objectbox")).build() }
    single { Server(context.getString(R.string.server_api), context.getString(R.string.server_token)) }
    // Every request gets User-Agent, environment and Authorization headers. createAsync runs calls
    // on OkHttp's own threads, so subscribers need no subscribeOn. Retrofit rejects a base URL
    // whose path does not end in a slash.
    single<ApiApiInterface> {
        Retrofit.Builder()
            .client(OkHttpClient.Builder()
                .addInterceptor(UserAgentInterceptorRequest.fromContext(context))
                .addInterceptor(EnvironmentHeadersInterceptor.fromContext(context))
                .addInterceptor(BearerAuth(get<Server>().authToken))
                .build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(get<Server>().api)
            .build().create(ApiApiInterface::class.java)
    }
    single { ApiStays() }
    single<UserRepositoryInterface> { UserRepository() }
    single { RequestsRepository(get(), get()) }
    single { NotificationsRepository(get()) }
    single<CheckinNoniusRepositoryInterface> { CheckinNoniusRepository(context, get(), get()) }
    single { VoipManager(get()) }
}
