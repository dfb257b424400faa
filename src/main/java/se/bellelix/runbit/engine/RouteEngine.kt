package se.bellelix.runbit.engine

import android.content.Context
import android.graphics.Point
import android.os.AsyncTask
import android.os.HandlerThread
import es.usc.citius.hipster.algorithm.Algorithm
import es.usc.citius.hipster.algorithm.Hipster
import es.usc.citius.hipster.model.function.impl.StateTransitionFunction
import es.usc.citius.hipster.model.problem.ProblemBuilder
import se.bellelix.runbit.location.MapsProjection
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunLocation
import se.bellelix.runbit.model.RunObject
import java.util.Random
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Searches for a path between tow location usinfg an A* search algorithm.
 */
class RouteEngine(centerX: Long, centerY: Long, radius: Int) {

    private val navigateThread: HandlerThread = HandlerThread("navigate_thread")

    private val size: Int
    private val grid: Array<BooleanArray>

    private var minX: Long
    private var minY: Long
    private var maxX: Long
    private var maxY: Long
    private val cornerX: Double
    private val cornerY: Double

    /**
     * Number of tile callbacks received so far, failed tiles included.
     */
    private var receivedCount: Int
    /**
     * Set while a path search runs, so at most one search is in flight.
     */
    private var busy = false

    /**
     * Creates a new path search engine initialized to map tiles at Web Mercator coordinate i
     * centerX, centerY and an area of +-radius in all directions (radius(center(x,y), radius) )
     * @param centerX X in Web Mercator  at zoom level 14
     * @param centerY Y in Web Mercator  at zoom level 14
     * @param radius The radius in tiles came the pixel coordinates of the tiles should be
     *               found as (tilePixelX + i256TILE, tilePixelY + jx256) where tilePixelX and
     *               tilePixelY are the map tiles X and Y in pixels at zoom level 14.
     */
    init {
        navigateThread.start()
        // One grid cell per pixel at zoom 14, covering (2*radius+1) tiles a side; radius 1 gives 3
        // tiles, 768 cells.
        size = 256*(radius*2+1)
        grid = Array(size) { BooleanArray(size) }

        minX = centerX-radius
        minY = centerY-radius

        maxX = centerX+radius
        maxY = centerY+radius

        // World pixel of the top-left corner of tile (minX, minY); subtracting it from a world
        // pixel gives a grid index.
        cornerX = minX*256.0
        cornerY = minY*256.0

        receivedCount = 0
    }

    /**
     * Finds the location of the closest non blocking location.
     * If there is no blocking locations in that direction we will return the predicted direction instead
     * @param startX the X position to start at
     * @param startY the Y position to start at
     * @param dirX the direction to steer in x = {-1, 0, 1}
     * @param dirY the direction to steer in y = {-1, 0, 1}
     * @param random pick an alternative route to ad a more random feel when rope somebody
     * @return This will return the best alternative of movement close to the predicted direction.
     */
    private fun findFreeLocation(startX: Double, startY: Double, dirX: Int, dirY: Int, random: Boolean): RunLocation {
        val x = (startX-cornerX).toInt()
        val y = (startY-cornerY).toInt()
        val dir = Point(dirX, dirY)

        // The offsets of the eight neighbouring cells
        val points = arrayOf(Point(-1,-1), Point(0,-1), Point(1,-1),
                             Point(-1, 0),              Point(1, 0),
                             Point(-1, 1), Point(0, 1), Point(1, 1))

        val open = BooleanArray(8)
        open[0] = isWalkable(x-1, y-1)
        open[1] = isWalkable(x,  y-1)
        open[2] = isWalkable(x+1, y-1)
        open[3] = isWalkable(x-1, y)
        open[4] = isWalkable(x+1, y)
        open[5] = isWalkable(x-1, y+1)
        open[6] = isWalkable(x,  y+1)
        open[7] = isWalkable(x+1, y+1)

        // In priority order
        val order: IntArray? = when {
            // Each order is the exact direction first, then its two neighbouring directions, then
            // the two beyond those; (-1,-1) tries 0, then 1 and 3, then 2 and 5.
            dir.equals(-1, -1) -> intArrayOf(0, 1, 3, 2, 5)
            dir.equals( 0, -1) -> intArrayOf(1, 0, 2, 3, 4)
            dir.equals( 1, -1) -> intArrayOf(2, 1, 4, 0, 7)
            dir.equals(-1,  0) -> intArrayOf(3, 0, 5, 1, 6)
            dir.equals( 1,  0) -> intArrayOf(4, 2, 7, 1, 6)
            dir.equals(-1,  1) -> intArrayOf(5, 3, 6, 0, 7)
            dir.equals( 0,  1) -> intArrayOf(6, 5, 7, 3, 4)
            dir.equals( 1,  1) -> intArrayOf(7, 4, 6, 2, 5)
            else -> null
        }

        if (!random) {
            // Return the first open from the list
            if (order != null) {
                for (o in order) {
                    if (open[o]) {
                        return atPoint(startX, startY, points, o)
                    }
                }
            }

            // Randomly look around if the location was not found
            val randomPositions = mutableListOf<Int>()
            for (i in 0..7) {
                randomPositions.add(i)
            }
            randomPositions.shuffle()

            for (r in randomPositions) {
                if (open[r]) {
                    return atPoint(startX, startY, points, r)
                }
            }

            // No open neighbour, stay at the start position
            return RunLocation(MapsProjection.pixelYToLat(startY,14),
                               MapsProjection.pixelXToLng(startX,14))
        } else {
            // Do some randomising of a close but unused way along the path
            if (order != null && Random().nextInt(12) > 0) {
                for (o in order) {
                    if (open[o]) {
                        return atPoint(startX, startY, points, o)
                    }
                }
            }
        }

        // We did not find a open position
        return RunLocation(MapsProjection.pixelYToLat(startY+dirY,14),
                           MapsProjection.pixelXToLng(startX+dirX,14))
    }

    private fun atPoint(startX: Double, startY: Double, points: Array<Point>, index: Int): RunLocation {
        return RunLocation(MapsProjection.pixelYToLat(startY+points[index].y,14),
                           MapsProjection.pixelXToLng(startX+points[index].x,14))
    }

    /**
     * Check if a grid cell is free
     * @param x The cell x position in grid
     * @param y The cell y position in grid
     * @return True if this is a free cell, false otherwise
     */
    private fun isCellOpen(x: Int, y: Int): Boolean {
        // An index outside the grid throws, and is read as a blocked cell.
        return try {
            grid[x][y]
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Computed a movement between to points
     * @param startX The start x position
     * @param startY The start y position
     * @param endX The end x position
     * @param endY the end y position
     * @return a list of path points to travel or null if no path could be found
     */
    private fun findPath(startX: Int, startY: Int, endX: Int, endY: Int): List<NavPoint>? {
        val startPoint = NavPoint(startX, startY)
        val endPoint = NavPoint(endX, endY)
        // Inside the anonymous transition function, this would refer to that object, not the
        // engine.
        val engine = this

        val problem = ProblemBuilder.create().initialState(startPoint) // Initial state
                .defineProblemWithoutActions().useTransitionFunction(object : StateTransitionFunction<NavPoint>() {
                    override fun successorsOf(state: NavPoint): Collection<NavPoint> {
                        return when {
                            // States more than 120 cells from the start get no successors, which
                            // bounds how far the search expands.
                            startPoint.distanceTo(state) > 120 -> HashSet() // Cancel the search after a while
                            else -> engine.findNeighbors(state) // Extract the neighbors from state
                        }
                    }
                })
                .useCostFunction { transition ->
                    val from = transition.fromState
                    val to = transition.state
                    // Define the cost function for traveling between two states
                    if ((to.x == from.x && to.y != from.y) || (to.y == from.y && to.x != from.x))
                        // A straight step costs 1 and a diagonal 1.4; leaving a blocked cell costs
                        // ten times as much. Blocked cells are never excluded, only penalised, so
                        // a path may cross them.
                        if (engine.isCellOpen(from.x, from.y)) 1.0 else 10.0
                    else
                        if (engine.isCellOpen(from.x, from.y)) 1.4 else 14.0
                }
                // Define heuristic function for A*: The direct diagonal distance to the end
                .useHeuristicFunction { state ->
                    val dx = abs(state.x - endPoint.x)
                    val dy = abs(state.y - endPoint.y)
                    // Octile distance: dx=3, dy=5 gives 8 - 0.6*3 = 6.2, which equals 1.4*3 + 1*2.
                    dx + dy + min(dx, dy) * (1.4 - 2.0) // The solver rewards diagonals
                }

                .build() // Build problem

        // Search the solution
        var result: List<NavPoint>? = null
        try {
            // Any exception from the search leaves the result null, which callers treat as no
            // path. When the goal is not reached, the search ends on another node: no path either.
            val goal = Hipster.createAStar(problem).search(endPoint).goalNode
            if (goal.state() == endPoint) result = Algorithm.recoverStatePath(goal)
        } catch (e: Exception) {
        }

        return result
    }

    /**
     * Search for a replacement position to be used as start of pathfinding
     * @param x The start position x
     * @param y The start position y
     * @return The new start position or null if none was found
     */
    private fun findNearestOpen(x: Int, y: Int): NavPoint? {
        // Only eight directions per ring are probed, up to 31 cells out, in this fixed order. The
        // start cell itself is never returned, even when open.
        for (i in 1..31) {
            if (isWalkable(x+i, y)) return NavPoint(x+i, y)
            if (isWalkable(x-i, y)) return NavPoint(x-i, y)

            if (isWalkable(x+i, y+i)) return NavPoint(x+i, y+i)
            if (isWalkable(x-i, y+i)) return NavPoint(x-i, y+i)

            if (isWalkable(x+i, y-i)) return NavPoint(x+i, y-i)
            if (isWalkable(x-i, y-i)) return NavPoint(x-i, y-i)

            if (isWalkable(x  , y+i)) return NavPoint(x  , y+i)
            if (isWalkable(x  , y-i)) return NavPoint(x  , y-i)
        }

        return null
    }

    /**
     * Find all points that neighbors the provided point
     * @param p The center point
     * @return A pre populated collection of points
     */
    private fun findNeighbors(p: NavPoint): Collection<NavPoint> {
        val neighbors = HashSet<NavPoint>()
        for (dy in -1..1) {
            for (dx in -1..1) {
                // Neighbours outside the grid are dropped, so cells on the edge get fewer than
                // eight.
                if (p.x + dx in 0 until size && p.y + dy in 0 until size) {
                    neighbors.add(NavPoint(p.x + dx, p.y + dy))
                }
            }
        }
        // The loops also add p itself (dx = dy = 0).
        neighbors.remove(p)
        return neighbors
    }

    private fun isWalkable(x: Int, y: Int): Boolean {
        // Bounds are checked before indexing, so out-of-grid cells count as blocked.
        return x >=0 && y >= 0 && x < size && y < size && grid[x][y]
    }

    /**
     * Download the map tiles to be used as base for pathfinding
     * @param context The application context
     * @param listener To be informed about when the download has finished
     */
    fun downloadTiles(context: Context, listener: (engine: RouteEngine) -> Unit) {
        // Total tiles expected; radius 1 gives 3*3 = 9 callbacks before the listener fires.
        val tileCount = (maxX - minX + 1) * (maxY - minY + 1)

        for (tx in minX .. maxX) {
            for (ty in minY .. maxY) {
                RouteDownloadTask.loadTile(context, tx, ty) { tileX, tileY, data ->

                    val startX = (tileX - minX).toInt() * 256
                    val startY = (tileY - minY).toInt() * 256
                    for (x in 0 until 256) {
                        for (y in 0 until 256) {
                            // Tile data is row-major, 256 per row; a tile without data is fully
                            // blocked.
                            grid[startX + x][startY + y] = if (data != null) data[y * 256 + x] else false
                        }
                    }

                    receivedCount++
                    busy = false

                    // The listener fires once, when the last tile has reported, as long as each
                    // tile reports exactly once.
                    if (receivedCount.toLong() == tileCount) {
                        listener(this)
                    }
                }
            }
        }
    }

    /**
     * Steers a unit away from the provided position
     * @param runObject The unit to steer
     * @param away The position to steer the unit away from
     * @param speed The current speed of the unit
     * @param random True if randomness should be added
     * @return The new position of the unit
     */
    fun steerAway(runObject: RunObject, away: RunLocation, speed: Double, random: Boolean): RunLocation {
        val startY = Math.round(MapsProjection.latToPixelY(runObject.lat,256, 14))
        val startX = Math.round(MapsProjection.lngToPixelX(runObject.lng,256, 14))

        val endY = Math.round(MapsProjection.latToPixelY(away.lat,256, 14))
        val endX = Math.round(MapsProjection.lngToPixelX(away.lng,256, 14))

        // Pixel y grows downward, so the angle is measured in screen orientation.
        val rad = atan2((endY-startY).toDouble(), (endX-startX).toDouble())

        // Scale factor for the latitude
        val scale = MapsProjection.latitudeScale(away.lat)

        // Find the direction away from 'away'
        val dirX = -cos(rad).roundToInt()
        val dirY = -sin(rad).roundToInt()

        // Find the free location the insure that there are no obstacles in the way
        val target = findFreeLocation(startX.toDouble(), startY.toDouble(), dirX, dirY, random)

        // The target is one grid cell from the start, so this is the size of a single-cell step in
        // degrees.
        val lenLat = (target.lat - runObject.lat)
        val lenLng = (target.lng - runObject.lng)

        // How far between the current and target position to move
        val norm =  scale*speed

        return RunLocation(runObject.lat + lenLat*norm, runObject.lng + lenLng*norm, 0.0)
    }

    /**
     * Steers a unit to the provided position
     * @param runObject The unit to steer
     * @param toward The position to steer the unit toward
     * @param speed The current speed of the unit
     * @param random True if randomness should be added
     * @return The new position of the unit
     */
    fun steerToward(runObject: RunObject, toward: RunLocation, speed: Double, random: Boolean): RunLocation {
        val startY = Math.round(MapsProjection.latToPixelY(runObject.lat,256, 14))
        val startX = Math.round(MapsProjection.lngToPixelX(runObject.lng,256, 14))

        val endY = Math.round(MapsProjection.latToPixelY(toward.lat,256, 14))
        val endX = Math.round(MapsProjection.lngToPixelX(toward.lng,256, 14))

        // Find the direction toward
        val rad: Double = atan2((endY-startY).toDouble(), (endX-startX).toDouble())

        val scale = MapsProjection.latitudeScale(toward.lat)

        val dirX = cos(rad).roundToInt()
        val dirY = sin(rad).roundToInt()

        // Find the free location the insure that there are no obstacles in the way
        val target = findFreeLocation(startX.toDouble(), startY.toDouble(), dirX, dirY, random)

        val lenLat = (target.lat - runObject.lat)
        val lenLng = (target.lng - runObject.lng)

        // How far between the current and target position to move
        val norm =  scale*speed

        return RunLocation(runObject.lat + lenLat*norm, runObject.lng + lenLng*norm, 0.0)
    }

    /**
     * Ask the engine for a path
     * @param startX The start x position
     * @param startY The start y position
     * @param endX The end x position
     * @param endY the end y position
     * @param listener Triggered when a path has been found
     */
    fun requestPath(startX: Long, startY: Long, endX: Long, endY: Long, listener: (sx: Long, sy: Long, ex: Long, ey: Long, path: List<NavPoint>) -> Unit) {
        // Requests made while a search runs are dropped, not queued, and their listener is never
        // called.
        if (busy) {
            return
        }

        busy = true
        // The search runs on the AsyncTask thread pool, so the listener is called on a worker
        // thread.
        AsyncTask.execute { navigateAndNotify(this, startX, startY, endX, endY, listener) }
    }

    /**
     * Find the open location closest to the provided position.
     * @param point The point to find a match for
     * @return The location closest to the input point, or null if none was found
     */
    fun snapToOpenPoint(point: MapPoint): MapPoint? {
        val y = MapsProjection.latToPixelY(point.latitude,256, 14)
        val x = MapsProjection.lngToPixelX(point.longitude,256, 14)

        // Returns null when no walkable cell lies within 31 cells along the probed directions.
        val newPoint = findNearestOpen((x-cornerX).toInt(), (y-cornerY).toInt())
        return newPoint?.let { MapPoint(MapsProjection.pixelYToLat(cornerY+ it.y, 14),
                MapsProjection.pixelXToLng(cornerX+ it.x, 14)) }
    }

    /**
     * Helper method to map a grid position back to a map point
     * @param point The grid position to convert
     * @return The map point of the provided grid position
     */
    fun toMapPoint(point: NavPoint): MapPoint {
        return MapPoint(MapsProjection.pixelYToLat(cornerY + point.y,14),
                MapsProjection.pixelXToLng(cornerX + point.x,14))
    }

    /**
     * Equality is by value so that HashSet neighbours and the goal test match cells by
     * coordinates.
     */
    class NavPoint(val x: Int, val y: Int) {

        fun distanceTo(b: NavPoint): Double {
            return sqrt(((x - b.x).toDouble()).pow(2.0) + ((y - b.y).toDouble()).pow(2.0))
        }
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NavPoint) return false

            if (x != other.x) return false
            if (y != other.y) return false

            return true
        }

        override fun hashCode(): Int {
            var result = x
            result = 31 * result + y
            return result
        }

        override fun toString(): String {
            return "NavPoint{x=$x, y=$y}"
        }
    }

    companion object {
        private fun navigateAndNotify(engine: RouteEngine, startX: Long, startY: Long, endX: Long, endY: Long, listener: (sx: Long, sy: Long, ex: Long, ey: Long, path: List<NavPoint>) -> Unit) {
            // World pixels minus the grid corner, truncated to grid indices.
            val path = engine.findPath((startX - engine.cornerX).toInt(), (startY - engine.cornerY).toInt(), (endX - engine.cornerX).toInt(), (endY - engine.cornerY).toInt())
            // Cleared before the listener runs, so the listener can start a new request. It is
            // also cleared when no path was found.
            engine.busy = false

            if (path != null) {
                listener(startX, startY, endX, endY, path)
            }
        }
    }
}
