/*
 * Reads the entity id and logo from the app's string resources, and keeps the last synced entity
 * in memory for any thread to read.
 */
package com.zalletra.services

import com.carlosefonseca.common.CFApp
import com.zalletra.R

data class Configuration(val entityId: Long, val logoBC: String?)

object ConfigurationManager {
    /** From the app's settings; null when no entity is set. */
    fun getConfiguration(): Configuration? {
        val res = CFApp.storedContext.resources
        // An id that is missing or not a number, such as "abc", gives null; a blank logo becomes
        // null.
        val entityId = res.getString(R.string.entity_id).toLongOrNull() ?: return null
        return Configuration(entityId, res.getString(R.string.logo_bc).ifBlank { null })
    }
}

data class Entity(val id: Long, val name: String?, val logoBC: String?)

object EntityRepository {
    /** The entity of the last sync, if any. */
    @Volatile
    var entity: Entity? = null

    /**
     * Reads the volatile field, so it sees the latest entity set from any thread, or null if none
     * is set.
     */
    fun tryGetEntity(): Entity? = entity
}
