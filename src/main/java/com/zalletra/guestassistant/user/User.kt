/*
 * Defines the stored guest record and the repository that holds the registered guest. register()
 * runs only when subscribed: it publishes the user first, then starts storing it without waiting.
 * A store failure is only logged, so the Completable still completes.
 */
package com.zalletra.guestassistant.user

import com.zalletra.guestassistant.storeUser
import com.zalletra.showLogAndTrace
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The guest of one entity: stored under the entity's id, [serverId] is the guest's id on the server. */
@Entity
data class User(
    @Id(assignable = true) var id: Long = 0,
    var entityId: Long = 0,
    var serverId: Long = 0,
    var name: String? = null
) {
    companion object {
        /**
         * Every field keeps its default: both ids are 0 and there is no name.
         */
        val NONE = User()
    }
}

interface UserRepositoryInterface {
    /** The registered guest, once there is one. */
    val user: Observable<User>

    fun register(user: User): Completable
}

class UserRepository : UserRepositoryInterface {
    override val user = BehaviorSubject.create<User>()

    /** Makes [user] the registered guest and has it kept. */
    override fun register(user: User): Completable = Completable.fromAction {
        this.user.onNext(user)
        storeUser(user).subscribe({ }, { showLogAndTrace("UserRepository", it) })
    }
}
