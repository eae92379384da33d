/*
 * All reads and writes go to the in-memory map under the instance lock. Keys removed since the
 * last save are remembered so that save() can delete them from the preferences too.
 */
package com.zalletra.common.objects

import android.content.Context
import android.content.SharedPreferences

/** Key-value storage kept in memory and written to the app's preferences on [save]. */
class AppStorage private constructor(private val prefs: SharedPreferences) {
    /**
     * Every stored value becomes a String, so a preference saved as the Int 5 reads back as "5".
     */
    private val values = HashMap<String, String>(prefs.all.mapValues { it.value.toString() })
    private val removed = HashSet<String>()

    @Synchronized
    fun set(key: String, value: Any?) {
        if (value == null) return remove(key)
        values[key] = value.toString()
        removed -= key
    }

    @Synchronized
    fun getAsString(key: String): String? = values[key]

    @Synchronized
    fun remove(key: String) {
        values -= key
        removed += key
    }

    /** Removes [key] as kept for one entity, under "key@entityId". */
    fun remove(key: String, entityId: Long) = remove("$key@$entityId")

    @Synchronized
    fun save() {
        // Deletes the removed keys, rewrites every kept value as a string, and writes
        // asynchronously through apply().
        prefs.edit().apply {
            removed.forEach { remove(it) }
            values.forEach { (k, v) -> putString(k, v) }
        }.apply()
        removed.clear()
    }

    companion object {
        private var instance: AppStorage? = null

        @Synchronized
        fun getInstance(context: Context): AppStorage {
            val prefs = context.applicationContext.getSharedPreferences("AppStorage", Context.MODE_PRIVATE)
            return instance?.takeIf { it.prefs === prefs } ?: AppStorage(prefs).also { instance = it }
        }
    }
}
