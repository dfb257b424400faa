/*
 * Converts each navigation point, in order, to a MapPoint through the activity's route engine.
 * That engine must be set, or the !! throws. The resulting path is posted as a single PathEvent on
 * the default EventBus.
 */
package se.bellelix.runbit.base

import org.greenrobot.eventbus.EventBus
import se.bellelix.runbit.engine.RouteEngine
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.event.PathEvent

internal class PathUpdateCallback(
    private val activity: BaseActivity
) : (Long, Long, Long, Long, List<RouteEngine.NavPoint>) -> Unit {

    override fun invoke(
        nearestPathDist: Long,
        nearestPathID: Long,
        closestWayPathIndex: Long,
        lastClosestWayPathIndex: Long,
        navPoints: List<RouteEngine.NavPoint>
    ) {
        val path = ArrayList<MapPoint>()
        for (navPoint in navPoints) {
            path.add(activity.routeEngine!!.toMapPoint(navPoint))
        }

        EventBus.getDefault().post(PathEvent(path))
    }
}
