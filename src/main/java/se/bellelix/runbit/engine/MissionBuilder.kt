/*
 * Builds a run mission around a center point. For the chosen game it generates candidate points
 * and snaps each one to an open spot through the RouteEngine. It keeps the candidates that sit far
 * enough from the center and from one another. The mission is returned only if enough objects were
 * placed; otherwise the result is null. Candidates come from MapHelper.randomCirclePoints, and
 * computeDestination supplies a projected target for the path game. buildMission keeps no state
 * between calls, so each call starts with a fresh object list.
 */
package se.bellelix.runbit.engine

import se.bellelix.runbit.map.MapHelper
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.firebase.FirebaseLocation
import se.bellelix.runbit.model.firebase.RunActivityModel
import java.util.Collections
import java.util.Random
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class MissionBuilder {
    companion object {
        /**
         * Created with the companion object; getInstance always returns this same object.
         */
        private val instance = MissionBuilder()
        fun getInstance(): MissionBuilder {
            return instance
        }

        /**
         * Projects a point distanceMeters along a bearing on a sphere using the great-circle
         * destination formula. The bearing is clockwise from north, so 0 moves north and 90 moves
         * east. With a distance of 0, δ is 0 and φ2 equals φ1, so the start point comes back.
         */
        private fun computeDestination(start: MapPoint, distanceMeters: Double, bearingDegrees: Double): MapPoint {
            val R = 6371000.0 // Earth radius meters
            // Angular distance in radians: 6371 m gives 0.001.
            val δ = distanceMeters / R
            val θ = bearingDegrees * PI / 180.0

            val φ1 = start.latitude * PI / 180.0
            val λ1 = start.longitude * PI / 180.0

            val φ2 = asin(sin(φ1) * cos(δ) + cos(φ1) * sin(δ) * cos(θ))
            // The longitude is not wrapped, so a result past the antimeridian can fall outside
            // -180 to 180.
            val λ2 = λ1 + atan2(sin(θ) * sin(δ) * cos(φ1), cos(δ) - sin(φ1) * sin(φ2))

            return MapPoint(φ2 * 180.0 / PI, λ2 * 180.0 / PI)
        }
    }

    /**
     * Returns null when the game name matches no branch, or when the chosen branch places too few
     * objects; each game uses its own threshold.
     */
    fun buildMission(parameter: RunParameter, routeEngine: RouteEngine, center: MapPoint): RunActivityModel? {
        // The mission starts empty with its start at center; the ring searches below read the
        // center back from mission.start.
        val mission = RunActivityModel(FirebaseLocation(center.latitude, center.longitude), ArrayList<RunObject>())
        val random = Random()
        when (parameter.game) {
            "stars" -> {
                for (i in 1 until 10) {
                    // The arguments grow with i from 1 to 9. For i = 3, a minimum of 100 and a
                    // maximum of 50, the call gets 300, 300 and 350 and asks for 36 points.
                    val points = MapHelper.randomCirclePoints(MapPoint(mission.start.lat.toDouble(), mission.start.lng.toDouble()), (parameter.starsDistanceBetweenObjectMin * i).toDouble(), (parameter.starsDistanceBetweenObjectMin * i).toDouble(), (parameter.starsDistanceBetweenObjectMin * i + parameter.starsDistanceBetweenObjectMax).toDouble(), i * 12)
                    for (point in points) {
                        // Candidates that snapToOpenPoint returns as null are dropped.
                        val correctedPoint = routeEngine.snapToOpenPoint(point)
                        if (correctedPoint != null) {
                            // A point is kept only if it is at least three quarters of the minimum
                            // spacing from the center and at least the full minimum from every
                            // object already placed. With a minimum of 100, a point 80 from the
                            // center passes the first test but still fails if another object lies
                            // within 100.
                            var validPoint = center.distanceTo(correctedPoint) >= parameter.starsDistanceBetweenObjectMin * 0.75f
                            for (obj in mission.runObjects) {
                                if (obj.mapPoint.distanceTo(correctedPoint) < parameter.starsDistanceBetweenObjectMin) {
                                    validPoint = false
                                    break
                                }
                            }
                            if (validPoint) {
                                // The id uses the list size before the add, so ids run s0_0, s0_1
                                // and onward; image names cycle from star_1 to star_7.
                                mission.runObjects.add(RunObject(correctedPoint.latitude, correctedPoint.longitude, "s0_" + mission.runObjects.size, "star_" + ((mission.runObjects.size % 7) + 1), "star"))
                            }
                        }
                    }
                }
                // Needs strictly more than collectTotalStars objects, and all placed stars are
                // returned untrimmed.
                if (mission.runObjects.size > parameter.collectTotalStars) {
                    return mission
                }
            }

            "path" -> {
                val bearing = random.nextInt(360)
                // A random point at 1.5 times the maximum path distance from center; in middle
                // mode the candidates center on center instead.
                val roughTarget = computeDestination(center, parameter.pathDistanceBetweenObjectMax * 1.5, bearing * 1.0) // 360 is not included
                val target = if (parameter.modePath == "middle") {
                    center
                } else {
                    roughTarget
                }

                // Requests twice collectTotalPath candidates around the target.
                val points = MapHelper.randomCirclePoints(target, parameter.pathDistanceBetweenObjectMid.toDouble(), parameter.pathDistanceBetweenObjectMid.toDouble(), parameter.pathDistanceBetweenObjectMax.toDouble(), parameter.collectTotalPath * 2)
                for (point in points) {
                    val correctedPoint = routeEngine.snapToOpenPoint(point)
                    if (correctedPoint != null) {
                        var validPoint = center.distanceTo(correctedPoint) >= parameter.pathDistanceBetweenObjectMin * 0.75f
                        for (obj in mission.runObjects) {
                            if (obj.mapPoint.distanceTo(correctedPoint) < parameter.pathDistanceBetweenObjectMin) {
                                validPoint = false
                                break
                            }
                        }
                        if (validPoint) {
                            // Path images cycle from path_1 to path_3.
                            mission.runObjects.add(RunObject(correctedPoint.latitude, correctedPoint.longitude, "s0_" + mission.runObjects.size, "path_" + ((mission.runObjects.size % 3) + 1), "path"))
                        }
                    }
                }
                // Unlike stars, exactly collectTotalPath objects is enough here. With 10 placed
                // and a total of 6, the shuffle randomizes the order and the loop drops the first
                // 4, leaving 6 whose ids keep their original numbers.
                if (mission.runObjects.size >= parameter.collectTotalPath) {
                    Collections.shuffle(mission.runObjects)
                    while (mission.runObjects.size > parameter.collectTotalPath) {
                        mission.runObjects.removeAt(0)
                    }
                    return mission
                }
            }

            "animals" -> {
                for (i in 1 until 10) {
                    // Same ring search as stars, driven by the animal distances.
                    val points = MapHelper.randomCirclePoints(MapPoint(mission.start.lat.toDouble(), mission.start.lng.toDouble()), (parameter.animalsDistanceBetweenObjectMin * i).toDouble(), (parameter.animalsDistanceBetweenObjectMin * i).toDouble(), (parameter.animalsDistanceBetweenObjectMin * i + parameter.animalsDistanceBetweenObjectMax).toDouble(), i * 12)
                    for (point in points) {
                        val correctedPoint = routeEngine.snapToOpenPoint(point)
                        if (correctedPoint != null) {
                            var validPoint = center.distanceTo(correctedPoint) >= parameter.animalsDistanceBetweenObjectMin * 0.75f
                            for (obj in mission.runObjects) {
                                if (obj.mapPoint.distanceTo(correctedPoint) < parameter.animalsDistanceBetweenObjectMin) {
                                    validPoint = false
                                    break
                                }
                            }
                            if (validPoint) {
                                // Animal ids use the a0_ prefix, and image names cycle from
                                // animal_1 to animal_6.
                                mission.runObjects.add(RunObject(correctedPoint.latitude, correctedPoint.longitude, "a0_" + mission.runObjects.size, "animal_" + ((mission.runObjects.size % 6) + 1), "animal"))
                            }
                        }
                    }
                }
                if (mission.runObjects.size > parameter.collectTotalAnimals) {
                    return mission
                }
            }

            "monsters" -> {
                for (i in 1 until 10) {
                    // Same ring search, driven by the monster distances.
                    val points = MapHelper.randomCirclePoints(MapPoint(mission.start.lat.toDouble(), mission.start.lng.toDouble()), (parameter.monstersDistanceBetweenObjectMin * i).toDouble(), (parameter.monstersDistanceBetweenObjectMin * i).toDouble(), (parameter.monstersDistanceBetweenObjectMin * i + parameter.monstersDistanceBetweenObjectMax).toDouble(), i * 12)
                    for (point in points) {
                        val correctedPoint = routeEngine.snapToOpenPoint(point)
                        if (correctedPoint != null) {
                            var validPoint = center.distanceTo(correctedPoint) >= parameter.monstersDistanceBetweenObjectMin * 0.75f
                            for (obj in mission.runObjects) {
                                if (obj.mapPoint.distanceTo(correctedPoint) < parameter.monstersDistanceBetweenObjectMin) {
                                    validPoint = false
                                    break
                                }
                            }
                            if (validPoint) {
                                // In monstersCollectStars mode, nextInt(100) yields 0 to 99. A
                                // spreadMonsterObjectPercentage of 30 therefore turns about 30 in
                                // 100 accepted points into stars, and 0 turns none into stars.
                                if (parameter.modeMonsters == "monstersCollectStars") {
                                    if (Random().nextInt(100) < parameter.spreadMonsterObjectPercentage) {
                                        mission.runObjects.add(RunObject(correctedPoint.latitude, correctedPoint.longitude, "s0_" + mission.runObjects.size, "star_" + ((mission.runObjects.size % 7) + 1), "star"))
                                    } else {
                                        mission.runObjects.add(RunObject(correctedPoint.latitude, correctedPoint.longitude, "a0_" + mission.runObjects.size, "monster_" + ((mission.runObjects.size % 4) + 1), "monster"))
                                    }
                                } else {
                                    mission.runObjects.add(RunObject(correctedPoint.latitude, correctedPoint.longitude, "a0_" + mission.runObjects.size, "monster_" + ((mission.runObjects.size % 4) + 1), "monster"))
                                }
                            }
                        }
                    }
                }
                // The threshold here is fixed: at least 13 objects, stars included, whatever the
                // parameters.
                if (mission.runObjects.size > 12) {
                    return mission
                }
            }
        }
        return null
    }
}
