/*
 * Checks the VoIP status that VoipHelper.voipManager reports as the hotel's PBX switch and the
 * guest's stay vary, with data from the server that ServerRule provides. The helpers sync the
 * entity and fetch its critical data, and optionally validate the stay of user 42, then read the
 * status once. Tests change server routes beforehand to get Ready, NoCheckin, NotSetup or
 * Disabled.
 */
package com.zalletra.voip

import android.content.Intent
import com.zalletra.ServerRule
import com.zalletra.app.EntityConfig
import com.zalletra.checkinnonius.CheckinNoniusRepository
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.guestassistant.user.User
import com.zalletra.guestassistant.user.UserRepositoryInterface
import com.zalletra.koin
import com.zalletra.waitFor
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoipManagerTest {
    @get:Rule
    val server = ServerRule()

    /** The status once the home has synced and fetched its critical data. */
    private fun statusAfterSync(): VoipStatus? {
        // blockingAwait rethrows a failed sync, so the test fails here instead of reading a stale
        // status.
        EntityConfig.sync().blockingAwait()
        // onceLoaded blocks until the loaded config is available.
        EntityConfig.onceLoaded.blockingGet().fetchCriticalData().blockingAwait()
        return VoipHelper.voipManager.stateValue
    }

    /** The status once the home's critical data is fetched and the guest's stay validated. */
    private fun statusAfterCheckin(): VoipStatus? {
        statusAfterSync()
        koin<CheckinNoniusRepositoryInterface>().activateStayValidation(Intent())
        koin<UserRepositoryInterface>().register(User(id = 1, entityId = 1, serverId = 42)).onErrorComplete().subscribe()
        // This waits only until the stay request reaches the server. The 300 ms real-time pause
        // after it gives the reply time to be handled before the status is read.
        waitFor("stay validated") { "/api/endusers/42/stay" in server.paths() }
        Observable.timer(300, TimeUnit.MILLISECONDS).blockingSubscribe()
        waitFor("idle") { true }
        return VoipHelper.voipManager.stateValue
    }

    @Test
    fun aCheckedInGuestWithVoiceSettingsIsReady() {
        assertEquals(VoipStatus.Ready, statusAfterCheckin())
    }

    @Test
    fun aGuestWithoutStayHasNoCheckin() {
        // Without a stay route the registered guest never checks in.
        server.server.remove("/api/endusers/42/stay")
        assertEquals(VoipStatus.NoCheckin, statusAfterCheckin())
    }

    @Test
    fun aCheckedInGuestWithoutVoiceSettingsIsNotSetup() {
        // A stay holding only an id and chatUserId leaves the checked-in guest NotSetup.
        server.server.load("""{"/api/endusers/42/stay": {"id": 3, "chatUserId": 42}}""")
        assertEquals(VoipStatus.NotSetup, statusAfterCheckin())
    }

    /** The status once the hotel switches its PBX on or off and the home fetches its data again. */
    private fun pbx(enabled: Boolean): VoipStatus? {
        // Replacing the settings route and syncing again gives the status for that PBX switch.
        server.server.load("""{"/api/entities/1/settings": {"appConfig": {"voiceConfiguration": {"enablePBX": $enabled}}}}""")
        return statusAfterSync()
    }

    @Test
    fun withPbxDisabledTheStatusIsDisabled() {
        pbx(false)
        assertEquals(VoipStatus.Disabled, statusAfterCheckin())
    }

    @Test
    fun theStatusFollowsThePbxSwitchAndTheCheckout() {
        assertEquals(VoipStatus.Ready, statusAfterCheckin())
        assertEquals(VoipStatus.Ready, pbx(true))
        assertEquals(VoipStatus.Disabled, pbx(false))
        assertEquals(VoipStatus.Ready, pbx(true))
        (koin<CheckinNoniusRepositoryInterface>() as CheckinNoniusRepository).checkinSubject.onNext(CheckinNoniusState.NoCheckin)
        assertEquals(VoipStatus.NoCheckin, VoipHelper.voipManager.stateValue)
    }
}
