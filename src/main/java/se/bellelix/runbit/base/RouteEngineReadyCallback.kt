package se.bellelix.runbit.base

import se.bellelix.runbit.engine.RouteEngine

/**
 * A shared no-op for when the engine being ready needs no follow-up.
 */
internal object RouteEngineReadyCallback : (RouteEngine) -> Unit {
    override fun invoke(engine: RouteEngine) {
        // Nothing to do once the route engine is ready
    }
}
