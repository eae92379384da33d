package com.zalletra.voip

import com.zalletra.plugins.VOIPIntegration
import org.koin.dsl.module.module

/**
 * The implementation is declared as a single, so every injection from this module shares one
 * instance.
 */
val sipModule = module {
    single<VOIPIntegration> { VOIPIntegrationImplementation() }
}
