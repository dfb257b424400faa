/*
 * Stores circle outlines keyed by id and renders them all through one GeoJSON source and one
 * translucent fill layer coloured per feature. Constructing it adds that source and layer to the
 * style. putCircle and addCircle only record polygons, and clear only empties the map, so the
 * drawn circles change only when refresh rebuilds the whole feature collection.
 */
package se.bellelix.runbit.map

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.fillLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource

import se.bellelix.runbit.model.RunObject

class MapCirclesDrawer(style: Style) {
    companion object {
        private const val CIRCLE_SOURCE_ID = "circle_source"
        private const val CIRCLE_LAYER_ID = "circle_layer"
    }

    private val source = geoJsonSource(CIRCLE_SOURCE_ID)
    /**
     * A repeated id replaces the earlier circle, and entries persist until clear.
     */
    private val circles = HashMap<String, CircleData>()

    init {
        style.addSource(source)
        style.addLayer(
            fillLayer(CIRCLE_LAYER_ID, CIRCLE_SOURCE_ID) {
                // Each feature's colour is read from the "color" property that refresh writes.
                fillColor(Expression.get("color"))
                fillOpacity(0.2)
            }
        )
    }

    fun clear() {
        circles.clear()
    }

    /**
     * Returns null for an unknown id; otherwise it returns a box spanning every outline point.
     */
    fun getCircleBounds(id: String): MapBounds? {
        return circles[id]?.let {
            MapBounds().apply {
                includeAll(it.points)
            }
        }
    }

    fun putCircle(id: String, center: MapPoint, radius: Double, color: String) {
        val circlePoints = MapHelper.circlePoints(center, radius)
        circles[id] = CircleData(circlePoints, color)
    }

    fun addCircle(circleObject: RunObject) {
        // The centre, radius, colour and key all come from the RunObject.
        val circlePoints = MapHelper.circlePoints(circleObject.mapPoint, circleObject.circleRadius)
        circles[circleObject.id] = CircleData(circlePoints, circleObject.circleColor)
    }

    fun refresh() {
        val features = circles.values.map { circle ->
            // Points can be negative for Western (Long) and Southern (Lat) markers
            val coordinates = circle.points.map { point ->
                Point.fromLngLat(point.longitude, point.latitude)
            }
            // The outline becomes the polygon's single outer ring, with coordinates given in
            // longitude-then-latitude order as GeoJSON requires.
            val polygon = Polygon.fromLngLats(listOf(coordinates))
            val properties = JsonObject().apply {
                addProperty("color", circle.color)
            }
            Feature.fromGeometry(polygon, properties)
        }
        val collection = FeatureCollection.fromFeatures(features)
        // Replaces the source's contents wholesale, so circles removed by clear vanish only at
        // this point.
        source.featureCollection(collection)
    }
}
