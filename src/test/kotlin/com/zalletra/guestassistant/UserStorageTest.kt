/*
 * Stores and loads users in ObjectBox: a stored user loads back equal, and loading a missing id
 * waits until that user is stored.
 */
package com.zalletra.guestassistant

import com.zalletra.assumeObjectBox
import com.zalletra.guestassistant.user.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserStorageTest {
    @Test
    fun aStoredUserIsLoadedAndAMissingOneIsWaitedFor() {
        // Skipped where ObjectBox cannot load.
        assumeObjectBox()
        val guest = User(id = 1, entityId = 1, serverId = 42, name = "Ada")
        assertTrue(storeUser(guest).blockingAwait(5, TimeUnit.SECONDS))
        assertEquals(guest, loadUser(1).timeout(5, TimeUnit.SECONDS).blockingGet())

        val waiting = loadUser(2).test()
        // Not done after 300 ms shows the load is waiting rather than failing or finishing empty.
        assertFalse(waiting.await(300, TimeUnit.MILLISECONDS))
        val later = User(id = 2, entityId = 2, serverId = 43)
        // Stored without waiting for the result, so only the pending load sees the user.
        storeUser(later).subscribe()
        waiting.awaitDone(5, TimeUnit.SECONDS).assertValue(later)
    }
}
