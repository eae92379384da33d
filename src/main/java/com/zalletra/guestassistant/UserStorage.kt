/*
 * Stores and reads User entities in an ObjectBox box resolved through Koin, matching User_.id
 * against the entity id. Both operations turn a query into an observable, drop empty results and
 * keep the first match. storeUser and loadUser build a new UserStorage on each call.
 */
package com.zalletra.guestassistant

import com.carlosefonseca.common.extensions.debugLog
import com.carlosefonseca.common.extensions.mapNotNull
import com.carlosefonseca.common.utils.Log
import com.zalletra.guestassistant.user.User
import com.zalletra.guestassistant.user.User_

import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.rx.observable
import io.reactivex.Completable
import io.reactivex.Single

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

fun storeUser(user: User) = UserStorage().saveUser(user)
fun loadUser(entityId: Long): Single<User> = UserStorage().retrieveUser(entityId)

class UserStorage : KoinComponent {

    companion object {
         @JvmField
         internal val TAG = UserStorage::class.java.simpleName
    }



    // The named BoxStore is looked up at construction, so every new UserStorage asks Koin again.
    private val entityStoredUserBox: Box<User> = get<BoxStore>("BoxStore").boxFor(User::class.java)

    // The write happens only when the result is subscribed, before the query runs, so its first
    // matching result completes it.
    fun saveUser(user: User): Completable =
            entityStoredUserBox.query().equal(User_.id, user.entityId).build().observable()
                    .mapNotNull { it.firstOrNull() }.doOnSubscribe { Log.i(TAG, "PUTTING USER $user"); entityStoredUserBox.put(user.copy(entityId = user.entityId)); }.take(1).ignoreElements()

    // After take(1), single emits the first matching user, or User.NONE if the stream completes
    // without one.
    fun retrieveUser(entityId: Long): Single<User> = entityStoredUserBox.query().equal(User_.id, entityId).build().observable()
            .mapNotNull { it.firstOrNull() }
            .doOnError { Log.w(TAG, "userObservable", it) }
            .take(1)
            .debugLog(TAG, "User Observable ###### [ 2 ]")
            .single(User.NONE)
}
