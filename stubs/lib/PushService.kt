// Stand-in for the push service's device token (Firebase Cloud Messaging, not served): one token for this
// install, handed out once the device has registered with the push service.
package pushservice

import io.reactivex.Single
import java.util.UUID

object PushService {
    /**
     * A new random token on every process start here, whereas a Firebase token persists across
     * launches.
     */
    val token: Single<String> = Single.fromCallable { "push-" + UUID.randomUUID() }.cache()
}
