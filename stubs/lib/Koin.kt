// Stand-in for Koin 1.0 (org.koin.standalone, not served on Maven Central): a small working container,
// with only the members this app calls. Singles are built on first use; one that fails to build reaches
// the caller as an IllegalStateException.
package org.koin.standalone

import org.koin.core.instance.InstanceRegistry
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.module.Module

class KoinContext(val instanceRegistry: InstanceRegistry) {
    /**
     * Scope is always null and parameters always empty here, whereas Koin's get also accepts both
     * from the caller.
     */
    inline fun <reified T : Any> get(name: String = ""): T =
        instanceRegistry.resolve(InstanceRequest(name, T::class, null, emptyParameterDefinition()))
}

interface KoinComponent {
    fun getKoin(): KoinContext = StandAloneContext.koinContext
}

inline fun <reified T : Any> KoinComponent.get(name: String = ""): T = getKoin().get(name)

inline fun <reified T : Any> KoinComponent.inject(name: String = ""): Lazy<T> = lazy { get<T>(name) }

object StandAloneContext {
    lateinit var koinContext: KoinContext

    /** Replaces any container started before. */
    fun startKoin(modules: List<Module>): KoinContext =
        KoinContext(InstanceRegistry(modules.flatMap { it().definitions })).also { koinContext = it }
}
