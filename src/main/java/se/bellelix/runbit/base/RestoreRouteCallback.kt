/*
 * Once the route engine is ready, restores the game engine from the saved string array and then
 * opens the play activity.
 */
package se.bellelix.runbit.base

import se.bellelix.runbit.engine.GameEngine
import se.bellelix.runbit.engine.RouteEngine

internal class RestoreRouteCallback(
    private val savedState: Array<String>,
    private val activity: BaseActivity
) : (RouteEngine) -> Unit {

    override fun invoke(engine: RouteEngine) {
        GameEngine.instance.restore(this.savedState)
        activity.goToState(BaseActivity.AppState.PLAY_ACTIVITY)
    }
}
