// Stand-in for the door lock (a device, reached through its vendor's SDK): a plain lock that opens when
// asked and answers on the main thread.
package doorlock.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class DoorLock(private val context: Context) {
    fun open(answer: (opened: Boolean, message: String) -> Unit) {
        Handler(Looper.getMainLooper()).post { answer(true, "Door opened") }
    }
}
