/*
 * Derives a VoipStatus stream from the PBX enable flag, the latest voice settings and the check-in
 * state. The flag comes from the loaded entity config or from syncConfig, and each voice settings
 * value is then turned into an Enabled or Disabled VoipConfig pushed into configSubject. Distinct
 * configs are switched to: an Enabled one follows the check-in subject, mapping NoCheckin to
 * NoCheckin and CheckedIn to Ready or NotSetup, while any other config pushes Disabled. Statuses
 * go out through stateSubject, which replays the last one to new subscribers of stateObs.
 */
package com.zalletra.voip

import android.annotation.SuppressLint
import com.carlosefonseca.common.extensions.doOnNextUI
import com.carlosefonseca.common.extensions.subscribeInfRetryOnError
import com.carlosefonseca.common.extensions.subscribeLogs
import com.carlosefonseca.common.utils.Log
import com.zalletra.showLogAndTrace
import com.zalletra.app.AppObservables
import com.zalletra.app.EntityConfig
import com.zalletra.app.EntitySettingsStatus
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.common.objects.VoiceRepo
import com.zalletra.common.objects.VoiceSettings
import com.zalletra.voip.common.VoipConfig
import com.zalletra.voip.common.isFilled
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import org.koin.standalone.KoinComponent

@SuppressLint("CheckResult")
class VoipManager(private val checkinNoniusRepo: CheckinNoniusRepositoryInterface) : KoinComponent {

    companion object {
        private val TAG: String = VoipManager::class.java.simpleName
    }

    /**
     * Volatile so that a write from the EntityConfig callback or from syncConfig is seen by the
     * voiceSettings subscriber on whatever thread it runs.
     */
    @Volatile
    private var isEnabled = false

    /**
     * Keeps the last status, so stateValue stays null until the first pushStatus and late
     * subscribers get the current status at once.
     */
    private val stateSubject = BehaviorSubject.create<VoipStatus>()

    val stateObs: Observable<VoipStatus> get() = stateSubject

    val stateValue: VoipStatus? get() = stateSubject.value

    // INIT

    private val entityConfig: EntityConfig.Status.Loaded? = EntityConfig.blockingGet


    /**
     * Subscribed at construction, so every status change is logged on the main thread.
     */
    val logs: Disposable = stateSubject
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNextUI()
            .subscribeLogs(TAG, "state subject")

    /**
     * Written by the voiceSettings subscriber and by syncConfig, and read by the
     * distinctUntilChanged pipeline in init.
     */
    private val configSubject = BehaviorSubject.create<VoipConfig>()

    /** The latest voice settings, read again whenever the enabled flag is set. */
    private val voiceSettings = BehaviorSubject.create<VoiceSettings>()

    init {

        // Asynchronous: voice settings that arrive before this completes are read again once it does.
        EntityConfig.onceLoaded
                .doOnSuccess { entitySettings ->
                    isEnabled = entitySettings.settings.appConfig.voiceConfiguration.enablePBX
                    // Re-emits the last voice settings so the subscriber below rebuilds the config
                    // with the new flag; if no settings have arrived yet, nothing is emitted.
                    voiceSettings.value?.let(voiceSettings::onNext)
                }
                .subscribe({ }, { showLogAndTrace(TAG, it) })

        // Listen to changes in VoiceSettings
        VoiceRepo.newVoiceSettingsPublishSubject.subscribe(voiceSettings)
        // Each emission, including the re-emits from the EntityConfig callback and syncConfig,
        // picks Enabled or Disabled by the flag at that moment, so settings that arrive while the
        // flag is false yield Disabled.
        voiceSettings
                .subscribe { voiceSetting ->
                    if (isEnabled) {
                        configSubject.onNext(VoipConfig.Enabled(
                                voiceSetting.ipPBX,
                                voiceSetting.extension,
                                voiceSetting.password,
                                voiceSetting.countryCodesPBX,
                                voiceSetting.wifiPBX,
                                voiceSetting.protocol))
                    } else {
                        // The voice settings are not used here; Disabled() takes its default
                        // arguments.
                        configSubject.onNext(VoipConfig.Disabled())
                    }

                }

        // Each new configuration is combined with the current check-in state
        configSubject
                .distinctUntilChanged()
                .switchMapCompletable { config ->
                    when (config) {
                        is VoipConfig.Enabled -> {
                            // Each check-in change updates the status. switchMapCompletable
                            // stops following them when a newer config comes in.
                            checkinNoniusRepo.checkinSubject
                                    .doOnNext { onConfigAndCheckin(config, it) }
                                    .ignoreElements()
                        }
                        else -> Completable.fromAction { pushStatus(VoipStatus.Disabled) }
                    }
                }
                .subscribeInfRetryOnError(TAG, "OnConfig")
    }

    // Sync

    /**
     * - Checks if the configuration of the Entity is the right one (checks if ENABLED)
     * - Loads entity configuration
     */
    fun syncConfig(entitySettings: EntitySettingsStatus.EntitySettings? = null): Completable = when {
        // The flag is set as soon as syncConfig is called, but the config is only pushed once the
        // returned Completable is subscribed.
        entitySettings != null -> {
            isEnabled = entitySettings.appConfig.voiceConfiguration.enablePBX

            VoipConfigLoader.loadConfig(entitySettings)
                    .doOnSuccess { config ->
                        // An enabled config takes its connection fields from the latest voice settings.
                        val latest = voiceSettings.value
                        // Example: with enablePBX true and voice settings already received, those
                        // settings are re-emitted, so the config carries ipPBX, extension and the
                        // rest; with no settings yet, the bare Enabled() from the loader is
                        // pushed.
                        if (config is VoipConfig.Enabled && latest != null) voiceSettings.onNext(latest) else configSubject.onNext(config)
                    }
                    .doOnError { showLogAndTrace(TAG, it) }
                    .ignoreElement()
        }
        else -> {
            Log.i(TAG, "Entity setting is null - disable")
            // Clears the flag and pushes Disabled, but only when the returned Completable is
            // subscribed.
            Single.just(VoipConfig.Disabled())
                    .doOnSuccess { isEnabled = false; configSubject.onNext(it) }
                    .ignoreElement()
        }
    }

    /**
     * Runs for each check-in state while an Enabled config is current; a state that is neither
     * NoCheckin nor CheckedIn pushes nothing.
     */
    internal fun onConfigAndCheckin(config: VoipConfig.Enabled, state: CheckinNoniusState) {
        Log.r(TAG, "onConfigAndCheckin: $config  •  $state")
        when (state) {
            is CheckinNoniusState.NoCheckin -> {
                pushStatus(VoipStatus.NoCheckin)
            }
            is CheckinNoniusState.CheckedIn -> {
                pushStatus(checkStatus(config))
            }
        }
    }

    /**
     * The only place stateSubject is fed; each status is passed to AppObservables.log before it is
     * published.
     */
    private fun pushStatus(newStatus: VoipStatus) {
        AppObservables.log("VoipStatus: $newStatus")
        stateSubject.onNext(newStatus)
    }

    /**
     * Ready when isFilled judges the config complete, otherwise NotSetup; the outcome is also
     * logged under the VoipTrack tag.
     */
    private fun checkStatus(config: VoipConfig.Enabled): VoipStatus =
            if (isFilled(config)) {
                Log.d("VoipTrack", "$TAG - config is filled")
                VoipStatus.Ready
            } else {
                Log.d("VoipTrack", "$TAG - config is not filled")
                VoipStatus.NotSetup
            }
}
