/*
 * Describes a game object at a coordinate, with an id, an icon and a type string matched against
 * the companion constants. Its getters map the type to a path colour and to a circle colour and
 * radius. The radius is read from DataStore's current parameters each time it is accessed.
 */
package se.bellelix.runbit.model

import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.map.MapPoint

class RunObject {
    var lat = 0.0
    var lng = 0.0
    var id = ""
    var icon: String? = null
    var type: String? = null

    constructor() {}
    constructor(lat: Double, lng: Double, id: String, icon: String?, type: String?) {
        this.lat = lat
        this.lng = lng
        this.id = id
        this.icon = icon
        this.type = type
    }

    override fun toString(): String {
        return "RunObject{" +
                "id='" + id + '\'' +
                ", icon='" + icon + '\'' +
                ", type='" + type + '\'' +
                ", location=" + lat  + ", " + lng +
                '}'
    }

    /**
     * A null, star or unrecognised type keeps the orange default; for example, type "path" gives
     * #67B670.
     */
    val pathColor: String
        get() {
            var color = "#ffbb34";
            if (type != null) {
                when (type) {
                    ANIMAL -> color = "#33b5e5"
                    STAR -> if (type == STAR) color = "#ffbb34"
                    PATH -> color = "#67B670"
                    MONSTER -> color = "#EC644E"
                }
            }
            return color
        }

    /**
     * Recomputed on every access, so circleColor and circleRadius each call
     * DataStore.getCurrentParameter(). A null or unknown type yields the default colour with
     * radius 0.0.
     */
    private val circleInfo: Pair<String, Double>
        get() {
            var color = "#ffbb34"
            var distance = 0
            val parameter = DataStore.getCurrentParameter()
            if (type != null) {
                when (type) {
                    ANIMAL -> {
                        color = "#33b5e5"
                        distance = parameter.takeDistanceAnimals
                    }
                    PATH -> {
                        color = "#67B670"
                        // Path objects reuse the star take distance for their circle radius.
                        distance = parameter.takeDistanceStars
                    }
                    STAR -> distance = parameter.takeDistanceStars
                    MONSTER -> {
                        color = "#EC644E"
                        distance = parameter.takeDistanceMonsters
                    }
                }
            }
            return Pair(color, distance.toDouble())
        }

    val circleColor: String
        get() = circleInfo.first

    val circleRadius: Double
        get() = circleInfo.second

    val mapPoint: MapPoint
        get() = MapPoint(this.lat, this.lng)

    /**
     * Type values compared in the getters; NONE matches no branch, so it gets the defaults.
     */
    companion object {
        const val NONE = "none"
        const val ANIMAL = "animal"
        const val STAR = "star"
        const val PATH = "path"
        const val MONSTER = "monster"
    }
}
