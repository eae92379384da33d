/*
 * Calls ApiStays against the ServerRule server. A PUT of the stay must come back saved and carry
 * the app's authorization, user agent and platform headers. The same stay must then be read back
 * by the GET. A stay the server does not have must fail with HTTP 404.
 */
package com.zalletra.guestassistant

import com.zalletra.ServerRule
import com.zalletra.api.ChatUserHistoryRecordDTOSimple
import com.zalletra.guestassistant.stays.ApiStays
import com.zalletra.koin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ApiStaysTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun updatesTheStayWithTheAppHeadersAndReadsItBack() {
        val api = koin<ApiStays>()
        val saved = api.updateStay(7, 5, ChatUserHistoryRecordDTOSimple("301", "2026-12-14", "2026-12-18")).blockingGet()
        assertEquals("301", saved.roomNumber)
        // single fails unless the PUT was the only request so far.
        val put = server.server.requests.single()
        assertEquals("PUT /api/endusers/7/stay?stayId=5", "${put.method} ${put.path}")
        assertEquals("Bearer guest-app-token", put.headers.getFirst("Authorization"))
        assertTrue(put.headers.getFirst("User-Agent").startsWith("com.zalletra/"))
        assertEquals("android", put.headers.getFirst("X-Platform"))

        assertEquals(saved, api.getEndUserData(7, 5).blockingGet())
        val missing = api.getEndUserData(7, 6).test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS)
        // Waits at most 5 s, so a hung call fails the test instead of blocking it.
        missing.assertError { it is HttpException && it.code() == 404 }
    }
}
