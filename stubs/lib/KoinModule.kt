// Stand-in for Koin 1.0's org.koin.dsl.module (see Koin.kt).
package org.koin.dsl.module

import org.koin.standalone.StandAloneContext
import kotlin.reflect.KClass

class Definition(val clazz: KClass<*>, val name: String, val create: () -> Any)

class ModuleDefinition {
    val definitions = ArrayList<Definition>()

    inline fun <reified T : Any> single(name: String = "", noinline definition: ModuleDefinition.() -> T) {
        definitions += Definition(T::class, name) { definition() }
    }

    inline fun <reified T : Any> get(name: String = ""): T = StandAloneContext.koinContext.get(name)
}

typealias Module = () -> ModuleDefinition

fun module(body: ModuleDefinition.() -> Unit): Module = { ModuleDefinition().apply(body) }
