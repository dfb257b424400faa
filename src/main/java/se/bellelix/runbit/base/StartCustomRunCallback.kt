/*
 * When the route engine is ready, builds a new mission from the chosen point's latitude and
 * longitude plus the given run objects. It stores that mission as current in DataStore and then
 * opens the editor, so the editor finds the mission already set.
 */
package se.bellelix.runbit.base

import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.engine.RouteEngine
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.firebase.FirebaseLocation
import se.bellelix.runbit.model.firebase.RunActivityModel

internal class StartCustomRunCallback(
    private val point: MapPoint,
    private val list: ArrayList<RunObject>,
    private val activity: BaseActivity
) : (RouteEngine) -> Unit {

    override fun invoke(engine: RouteEngine) {
        val location = FirebaseLocation(point.latitude, point.longitude)
        val mission = RunActivityModel(location, list)

        DataStore.setCurrentMission(mission)
        activity.goToState(BaseActivity.AppState.EDITOR)
    }
}
