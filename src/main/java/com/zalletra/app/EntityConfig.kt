/*
 * Keeps the entity's sync state in a BehaviorSubject that starts at NotSynced and replays its
 * latest Status to each new subscriber. sync() reads the entity id from ConfigurationManager,
 * fetches the entity and its settings together, and publishes Loaded, NotConfigured or Failed.
 * onceLoaded and blockingGet let callers wait for Loaded.
 */
package com.zalletra.app

import com.carlosefonseca.common.extensions.CFDuration
import com.carlosefonseca.common.extensions.mapNotNull
import com.zalletra.api.ApiApiInterface
import com.zalletra.services.ConfigurationManager
import com.zalletra.services.Entity
import com.zalletra.services.EntityRepository
import com.zalletra.voip.VoipHelper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import retrofit2.HttpException
import java.util.Calendar

sealed class EntitySettingsStatus {
    data class EntitySettings(val appConfig: AppConfig) : EntitySettingsStatus()

    data class AppConfig(val layout: String?, val logo: Logo?, val voiceConfiguration: VoiceConfiguration, val shortcuts: List<Shortcut>?)
    data class Logo(val url: String?)
    data class VoiceConfiguration(val enablePBX: Boolean)
    data class Shortcut(val title: String, val route: String)
}

/** The configured entity and its settings, synced from the server. */
object EntityConfig : KoinComponent {
    const val TAG = "EntityConfig"

    abstract class Status {
        object NotSynced : Status()
        object NotConfigured : Status()
        class Failed(val error: Throwable) : Status()
        data class Loaded(val entity: Entity, val settings: EntitySettingsStatus.EntitySettings) : Status() {
            /**
             * Deferred, so VoipHelper is touched and the voice config is synced only when this is
             * subscribed, and again on each subscription.
             */
            fun fetchCriticalData(): Completable = Completable.defer {
                VoipHelper.sipManager // from here on the SIP phone follows the guest's voice settings
                VoipHelper.voipManager.syncConfig(settings)
            }
        }
    }

    private val subject = BehaviorSubject.createDefault<Status>(Status.NotSynced)

    val status: Observable<Status> = subject

    val entityId: Long? get() = ConfigurationManager.getConfiguration()?.entityId

    /**
     * Only the latest status is replayed, so if Failed followed a Loaded this waits for the next
     * Loaded. blockingGet below turns a one-second timeout into null and blocks its calling thread
     * until then.
     */
    val onceLoaded: Single<Status.Loaded> get() = status.mapNotNull { it as? Status.Loaded }.firstOrError()

    /** The loaded status, waiting for it up to a second. */
    val blockingGet: Status.Loaded?
        get() = CFDuration(1, Calendar.SECOND).let { onceLoaded.timeout(it.value, it.asTimeUnit).toMaybe().onErrorComplete().blockingGet() }

    /** Fetches the entity and its settings; an entity the server doesn't know is NotConfigured. */
    fun sync(): Completable = Completable.defer {
        // The id is read at each subscription, not when sync() is called. With no id,
        // NotConfigured is published and no request is made.
        val id = entityId ?: return@defer Completable.fromAction { subject.onNext(Status.NotConfigured) }
        val api = get<ApiApiInterface>()
        // Both requests must succeed. If one fails, zip disposes the other, and doOnError sets
        // NotConfigured for a 404 or Failed for anything else. The error still reaches whoever
        // subscribed to sync().
        Single.zip(api.Entities_Get(id), api.Entities_GetSettings(id), BiFunction { e: Entity, s: EntitySettingsStatus.EntitySettings -> Status.Loaded(e, s) })
            .doOnSuccess {
                EntityRepository.entity = it.entity
                subject.onNext(it)
            }
            .doOnError { subject.onNext(if ((it as? HttpException)?.code() == 404) Status.NotConfigured else Status.Failed(it)) }
            .ignoreElement()
    }
}
