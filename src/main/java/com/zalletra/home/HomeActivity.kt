/*
 * HomeActivity is the app's home screen. On create it checks that a configuration and an entity
 * exist, and if either is missing it hands over to SplashScreen. Otherwise it watches
 * EntityConfig.status for the activity's lifetime. A Loaded status builds the UI through
 * NewHomeManager and starts fetchCriticalData, while any other status leaves the screen. Alongside
 * this it loads the stored user, registers it, and then fetches requests and notes. Intent extras
 * can show a notification dialog or route to guest assistant screens, and the companion puts the
 * entity logo on a NavBar.
 */
package com.zalletra.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView

import com.carlosefonseca.common.CFActivity
import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.extensions.CFDuration
import com.carlosefonseca.common.extensions.debugLog
import com.carlosefonseca.common.extensions.mapNotNull
import com.carlosefonseca.common.extensions.subscribeErrors
import com.carlosefonseca.common.utils.ImageUtils
import com.carlosefonseca.common.utils.Log
import com.carlosefonseca.common.utils.UIL
import com.zalletra.showLogAndTrace
import com.zalletra.ads.WrapperAdView
import com.zalletra.api.Layout
import com.zalletra.app.AppObservables
import com.zalletra.app.AppRouteResolver
import com.zalletra.app.t
import com.zalletra.app.BasicRouting
import com.zalletra.app.EntityConfig
import com.zalletra.app.NavBar
import com.zalletra.app.Notif
import com.zalletra.app.SplashScreen
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.common.ShortcutAdapter
import com.zalletra.common.ShortcutItem
import com.zalletra.common.keys.StatisticConstants
import com.zalletra.common.objects.AppStorage
import com.zalletra.guest.GuestHelper
import com.zalletra.guestassistant.loadUser
import com.zalletra.guestassistant.notifications.NotificationsRepository
import com.zalletra.guestassistant.requests.RequestsRepository
import com.zalletra.guestassistant.user.User
import com.zalletra.guestassistant.user.UserRepositoryInterface
import com.zalletra.home.v2.NewHomeManager
import com.zalletra.services.Configuration
import com.zalletra.services.ConfigurationManager
import com.zalletra.services.Entity
import com.zalletra.services.EntityRepository
import com.zalletra.voip.VoipHelper
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import pt.beware.RouteCore.RouteCore
import pt.beware.common.Localization

import java.util.Calendar

import kotlin.math.roundToInt

class HomeActivity : CFActivity(), KoinComponent {

    var shortcutsView: RecyclerView? = null

    /**
     * Created on first access, which includes the first access to shortcutsViewAdapter, because
     * the adapter reads this helper's shortcutsObs.
     */
    val shortcutHelper:ShortcutHelper by lazy { ShortcutHelper(this) }

    private lateinit var homeV2: NewHomeManager

    private val userRepo: UserRepositoryInterface by inject()
    private val requestsRepository: RequestsRepository by inject()
    private val notifsRepository: NotificationsRepository by inject()

    val shortcutsViewAdapter:ShortcutAdapter by lazy { ShortcutAdapter(this, shortcutHelper.shortcutsObs) }

    /**
     * Empty by default, so the willReappear loop in onStart does nothing unless something assigns
     * ad views here.
     */
    var adViews: List<WrapperAdView> = ArrayList()

    /**
     * Read once, on the first access in onCreate's null check. Later reads return that cached
     * value even if the repository changes.
     */
    private val entity: Entity? by lazy<Entity?> { EntityRepository.tryGetEntity() }
    private val config: Configuration? by lazy<Configuration?> { ConfigurationManager.getConfiguration() }

    @SuppressLint("CheckResult")
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values are needed. The log names whichever is missing: with only the entity null,
        // the text " Entity is null!" is trimmed to "Entity is null!".
        if (config == null || entity == null) {
            Log.i(
                TAG, (
                (if (config == null) "Config is null!"
                else "")
                    + " "
                    + (if (entity == null) "Entity is null!"
                else "")
                    ).trim())
            // finish() and the return stop the rest of the setup from running against missing
            // data.
            startActivity(Intent(this, SplashScreen::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            finish()
            return
        }
        Localization.getCurrentLanguage()
        RouteCore.getCore().trimCache()
        LocationUpdater.updateLocation(this)

        // The repository is resolved directly from GuestHelper's Koin registry with an empty name
        // and no parameters, instead of through inject().
        val checkinNoniusRepo = GuestHelper.get().getKoin().instanceRegistry.resolve<CheckinNoniusRepositoryInterface>(
            InstanceRequest("", CheckinNoniusRepositoryInterface::class, null, emptyParameterDefinition())
        )
        val appContext = CFApp.storedContext
        // MAIN with LAUNCHER makes a notification click reopen this activity the same way a
        // launcher tap would.
        val intentToReopenOnNotificationClick = Intent(appContext, HomeActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        checkinNoniusRepo.activateStayValidation(intentToReopenOnNotificationClick)

        // Only onCreate handles the "open" routing, while onNewIntent handles just the "txt"
        // dialog.
        handlePendingNotificationText(getIntent())
        handlePendingScreen(getIntent())

        checkOpenGDPR()
            .subscribeErrors(TAG, "GDPR")

        // The subscription lasts until ON_DESTROY, so each new status keeps driving this screen
        // for as long as it exists.
        EntityConfig.status
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .debugLog(TAG, "EntityConfig1")
            .observeOn(AndroidSchedulers.mainThread())

            .doOnNext { status ->
                when (status) {
                    is EntityConfig.Status.NotConfigured -> {

                        // The isFinishing guard stops repeated emissions from calling finish, or
                        // opening SplashScreen, more than once.
                        if (!isFinishing) {
                            Log.w(TAG, "Entity Status is 'NotConfigured'! Finishing!")
                            finish()
                        }
                    }
                    // Any status that is neither NotConfigured nor Loaded sends the user back to
                    // SplashScreen and closes home.
                    !is EntityConfig.Status.Loaded -> {
                        if (!isFinishing) {
                            startActivity(Intent(this, SplashScreen::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                            Log.w(TAG, "Entity Status is not LOADED! Starting Sync!")
                            finish()
                        }
                    }
                }
            }
            .mapNotNull {
                // Non-Loaded statuses are dropped here, so only Loaded values reach the UI setup
                // and fetchCriticalData. The switchMapCompletable further on drops an unfinished
                // fetch when a newer Loaded arrives.
                it as? EntityConfig.Status.Loaded
            }
            .debugLog(TAG, "EntityConfig2")
            .observeOn(AndroidSchedulers.mainThread())

            .doOnNext {
                // Saved in AppStorage and written to disk by the save() in onStop.
                AppStorage.getInstance(CFApp.storedContext).set("currentEntityID", it.entity.id)

                // remove the pending voip track, if any
                val pendingTrackKey = AppStorage.getInstance(CFApp.storedContext).getAsString("thisKeyShouldBeDeleted")

                // The marker entry holds the name of another key, which is removed for this
                // entity. The marker itself is then removed and VoipHelper is reset.
                if (pendingTrackKey != null) {
                    Log.d("VoipTrack", "$TAG-onCreate and $pendingTrackKey is removed for ${it.entity.id}")
                    AppStorage.getInstance(CFApp.storedContext).remove(pendingTrackKey, it.entity.id)
                    AppStorage.getInstance(CFApp.storedContext).remove("thisKeyShouldBeDeleted")
                    VoipHelper.reset()
                }

                // A null appConfig or layout fails the comparison, which gives the layout without
                // sections.
                if (it.settings.appConfig?.layout == Layout.Sections.name)
                    setupNewUI(it, true)
                else
                    setupNewUI(it, false)

            }
            .switchMapCompletable { status ->
                status.fetchCriticalData()
            }
            .debugLog(TAG, "EntityConfig3")
            .subscribeErrors(TAG, "Home Screen")


        // The load runs when the extra is absent or false and is skipped only when it is true.
        if (intent?.extras?.getBoolean("skipLoadUserFromStorage") != true) {
            try {
                notifsRepository.refresh()
                // The try/catch covers exceptions thrown while this chain is assembled. Errors
                // raised later inside the Rx chains go to their own error callbacks.
                EntityConfig.entityId?.toLong()?.also { entityId ->

                    loadUser(entityId).map { user ->
                        if (user != User.NONE && user.serverId > 0) {
                            Log.d("UserStorage", user.toString())
                            // Registration needs a user that is not NONE and has a serverId above
                            // 0. The stored copy always gets id 1L, whatever its original id.
                            userRepo.register(user.copy(id = 1L)).subscribe({

                                Log.d("UserStorage", "User was registered!")
                                Log.d("Load_requests_for_the_user", "Start Loading requests...")
                                // Completable.defer creates the notes call only after the requests
                                // complete. retry(10) resubscribes the whole chain up to ten
                                // times, so each retry runs both fetches again.
                                requestsRepository.fetchLatest()

                                    .doOnComplete {
                                        Log.d("Load_requests_for_the_user", "Requests were loaded!")
                                    }.andThen(
                                        Completable.defer {
                                            requestsRepository.fetchLatestNotes()
                                        }
                                    )
                                    .retry(10)
                                    .subscribe({

                                        Log.d("Load_requests_for_the_user", "Notes and Requests were loaded!")
                                    }, {
                                        showLogAndTrace("Load_requests_for_the_user", it)
                                    })
                            }, {
                                showLogAndTrace("Error in UserStorage", it)
                            })
                        } else {
                            Log.d("UserStorage", "No user found!")
                        }
                    }.subscribe({ }, { showLogAndTrace("UserStorage", it) })
                }
            } catch (ex: Exception) {
                showLogAndTrace("UserStorage", ex)
            }
        }
    }

    /**
     * Each Loaded emission builds a new NewHomeManager and replaces homeV2. Because homeV2 is
     * lateinit, reading it before the first Loaded would throw.
     */
    private fun setupNewUI(data: EntityConfig.Status.Loaded, useSections: Boolean) {
        homeV2 = NewHomeManager(this, useSections).apply {
            setup()
            setupAdapter(data)
        }
    }

    /**
     * "chat" opens the guest assistant. "request" opens one request when "requestid" is present,
     * and otherwise falls back to -1, which opens the request list.
     */
    private fun handlePendingScreen(intent: Intent) {
        if (intent.getStringExtra("open") == "chat") {
            AppRouteResolver.asPendingContextRunnable(BasicRouting.GuestAssistant).invoke(this)
        }
        if (intent.getStringExtra("open") == "request") {

            val requestId = intent.getLongExtra("requestid", -1)
            if (requestId != -1L) {
                AppRouteResolver.asPendingContextRunnable(BasicRouting.GuestAssistantRequest(requestId)).invoke(this)
            } else
                AppRouteResolver.asPendingContextRunnable(BasicRouting.GuestAssistantRequests).invoke(this)
        }
    }

    /**
     * A "txt" extra is shown as the dialog message under the default notification title, with an
     * OK button that only dismisses it.
     */
    private fun handlePendingNotificationText(intent: Intent) {
        intent.getStringExtra("txt")?.apply {
            AlertDialog.Builder(this@HomeActivity)
                .setTitle(Notif.defaultTitle(this@HomeActivity))
                .setMessage(this)
                .setPositiveButton(t("ok"), null)
                .show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePendingNotificationText(intent)
    }

    /**
     * Location is refreshed on every start as well as in onCreate.
     */
    override fun onStart() {
        super.onStart()

        LocationUpdater.updateLocation(this)

        GuestHelper.get().onHomeStart(this)

        adViews.forEach { it.willReappear() }
    }

    override fun onResume() {
        super.onResume()

        GuestHelper.get().onHomeResume(this)

        // Analytics failures are logged and swallowed so they cannot break onResume.
        try {
            StatisticConstants.analytics.screen(this, "HOME_SCREEN")
        } catch (e: Exception) {
            Log.e(TAG, "exception", e)
        }
    }

    override fun onStop() {
        super.onStop()

        GuestHelper.get().onHomeStop(this)

        // Persists the AppStorage changes made in onCreate, such as currentEntityID and the
        // removed voip keys.
        AppStorage.getInstance(CFApp.storedContext).save()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Blocks the calling thread until shortcutsObs emits its first list.
     */
    @Deprecated("Only used by Examplecorp. Use the observable version.")
    fun getShortcuts(): List<ShortcutItem> {
        return shortcutHelper.shortcutsObs.blockingFirst()
    }


    companion object {

        const val OFFLINE = "offline"

        /**
         * Blocks the calling thread for up to one second while it waits for a Loaded status. A
         * timeout or error is logged and turns into a null URL, which selects the fallback logo.
         */
        fun placeLogoOnNavbar(navBar: NavBar, openEntityActivity: View.OnClickListener?) {
            val duration = CFDuration(1, Calendar.SECOND)
            val url = EntityConfig.status
                .mapNotNull { it as? EntityConfig.Status.Loaded }
                .firstOrError()
                .timeout(duration.value, duration.asTimeUnit)
                .onErrorResumeNext { e: Throwable ->
                    Log.e(EntityConfig.TAG, "blockingGet", e)
                    Single.error<EntityConfig.Status.Loaded>(e)
                }
                .toMaybe().onErrorComplete().blockingGet()
                ?.settings?.appConfig?.logo?.url

            // Navbar
            val logoImageView = ImageView(navBar.context).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                background = null
            }
            navBar.replaceTitle(logoImageView)
            if (openEntityActivity != null) logoImageView.setOnClickListener(openEntityActivity)
            // With a URL the navbar gets a white background and the theme's colorOverWhite
            // foreground. Without one, the colors stay unchanged and the logoBC value is shown.
            if (url != null) {
                navBar.setForegroundColor(AppObservables.currentTheme.colorOverWhite)
                navBar.setBgColor(Color.WHITE)
                UIL.displayImage(url, logoImageView)
            } else { // fallback
                UIL.displayImage(logo, logoImageView)
            }
        }

        /**
         * Checks the entity's logoBC first, then the configuration's, and is null when neither has
         * one.
         */
        private val logo: String?
            get() = EntityRepository.tryGetEntity()?.logoBC
                ?: ConfigurationManager.getConfiguration()?.logoBC

        /**
         * 83 density-scaled units in pixels, computed once when the companion initialises. For
         * example, a density of 2.0 gives 166.
         */
        val shortcutsHeight: Int = (83 * ImageUtils.getDensity()).roundToInt()

        private val TAG: String = HomeActivity::class.java.simpleName
    }

}
