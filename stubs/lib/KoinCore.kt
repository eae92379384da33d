// Stand-in for Koin 1.0's org.koin.core.instance (see Koin.kt).
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.dsl.module.Definition
import kotlin.reflect.KClass

class InstanceRequest(val name: String, val clazz: KClass<*>, val scope: Any?, val parameters: ParameterDefinition)

class InstanceRegistry(private val definitions: List<Definition>) {
    private val instances = HashMap<Definition, Any>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> resolve(request: InstanceRequest): T {
        // Missing or failing definitions throw IllegalStateException here; Koin 1.0 throws
        // NoBeanDefFoundException or BeanInstanceCreationException.
        val definition = definitions.lastOrNull { it.clazz == request.clazz && it.name == request.name }
            ?: throw IllegalStateException("No definition for ${request.clazz} named '${request.name}'")
        return instances.getOrPut(definition) {
            try {
                definition.create()
            } catch (e: Throwable) {
                throw IllegalStateException("Can't create ${request.clazz} named '${request.name}'", e)
            }
        } as T
    }
}
