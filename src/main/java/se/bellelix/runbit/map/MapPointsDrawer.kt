/*
 * Keeps Mapbox point annotations for map objects, other live players and the local player's dot in
 * one annotation manager, indexed by id in two maps plus one field. Each annotation carries its id
 * and kind as JSON data, which a click parses back and passes to the listener set by
 * setOnClickListener. Callers add, move and remove markers by id. The bounds and path getters read
 * positions straight from the stored object annotations, and centerObjectsBounds also uses the dot
 * placed by updatePlayerPosition.
 */
package se.bellelix.runbit.map

import com.google.gson.Gson
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import se.bellelix.runbit.model.RunObject
import kotlin.math.min

@OptIn(MapboxExperimental::class)
class MapPointsDrawer(mapView: MapView) {
    private val annotationManager = mapView
        .annotations
        .createPointAnnotationManager()

    /**
     * Object markers by id; addObject ignores an id already present, so each id maps to one
     * annotation.
     */
    private val objectAnnotations = HashMap<String, PointAnnotation>()
    /**
     * Markers for other live players by id, created on the first showPlayer call and deleted
     * through removeMissingPlayers.
     */
    private val livePlayerAnnotations = HashMap<String,PointAnnotation>()

    /**
     * Defaults to a no-op, so clicks before setOnClickListener do nothing.
     */
    private var onClick: (
        id: String,
        type: AnnotationType,
        MapPoint
    ) -> Unit = { _, _, _ -> }

    /**
     * The local player's dot; it stays null until updatePlayerPosition first gets a point.
     */
    private var centerAnnotation: PointAnnotation?=null

    init {
        annotationManager.addClickListener { pointAnnotation ->
            onPointClick(pointAnnotation)
        }
    }

    private fun onPointClick(pointAnnotation: PointAnnotation): Boolean {
        // Reads back the AnnotationData JSON attached when the annotation was created; data that
        // parses to null fires no callback.
        val annotationData = Gson().fromJson(pointAnnotation.getData(), AnnotationData::class.java)
        if (annotationData != null) {
            onClick.invoke(
                annotationData.id,
                annotationData.type,
                MapPoint.fromPoint(pointAnnotation.point))
        }
        // Returns true for every click, reporting it as handled to the annotation manager.
        return true
    }

    fun showPlayer(id: String, point: MapPoint, marked:Boolean) {
        val markerImage = if(marked) "player_mark" else "player_normal";
        val point = point.toPoint();
        // The first call for an id creates the marker with the chosen icon and the largest sort
        // key; later calls only move it, and icon changes go through setPlayerMarked.
        if(!livePlayerAnnotations.containsKey(id)) {
            livePlayerAnnotations[id] = annotationManager.create(
                PointAnnotationOptions()
                    .withData(Gson().toJsonTree(
                        AnnotationData(
                            id,
                            AnnotationType.LIVE_PLAYER
                        )))
                    .withPoint(point)
                    .withIconImage(markerImage)
                    .withSymbolSortKey(Double.MAX_VALUE)
                    .withDraggable(false))
        }else {
            livePlayerAnnotations[id]?.point = point;
            annotationManager.update(livePlayerAnnotations[id]!!)

        }
    }

    fun setPlayerMarked(id: String,marked: Boolean) {
        val markerImage = if(marked) "player_mark" else "player_normal";
        // Unknown ids are ignored.
        if(livePlayerAnnotations.containsKey(id)) {
            livePlayerAnnotations[id]?.iconImage = markerImage;
            annotationManager.update(livePlayerAnnotations[id]!!)
        }

    }

    private fun removePlayerAnnotation(id: String) {
                        val markerAnnotation = livePlayerAnnotations.remove(id)
                        if (markerAnnotation != null) {
                            annotationManager.delete(markerAnnotation)
                        }
    }


    fun addObject(id: String, point: MapPoint, image: String) {
        // A duplicate id keeps the existing annotation at its old place; moveObject is the way to
        // relocate it.
        if (objectAnnotations.containsKey(id)) {
            return
        }

        objectAnnotations[id] = annotationManager.create(
            PointAnnotationOptions()
                .withData(Gson().toJsonTree(AnnotationData(id, AnnotationType.OBJECT)))
                .withPoint(point.toPoint())
                .withIconImage(image)
                .withDraggable(false)
        )
    }
    fun addRunObject(runObject: RunObject) {
        // Throws if the run object's icon is null.
        addObject(runObject.id,runObject.mapPoint,runObject.icon!!);
    }


    fun clearObjects() {
        for (annotation in objectAnnotations.values) {
            annotationManager.delete(annotation)
        }
        objectAnnotations.clear()
    }
     /**
      * Returns null for zero or one object; otherwise the box around at most 20 objects taken in
      * the hash map's iteration order, e.g. 30 objects give a box over whichever 20 come first.
      */
     fun  getObjectsBounds(): MapBounds?{
         val count = objectAnnotations.count()
         if (count<=1) {
             return null
         }
         val points = ArrayList<MapPoint>();
         for(annotation in objectAnnotations.values) {
             points.add(MapPoint.fromPoint(annotation.point))
         }
         val result = MapBounds()

         for( i in 0 until min(20, count)){
             result.include(points[i]);
         }

         return result;
     }

    /**
     * Works like getObjectsBounds, except that when the player's dot exists the objects are first
     * sorted by distance to it, so the box covers the 20 nearest.
     */
    val centerObjectsBounds: MapBounds?
        get() {
            val count = objectAnnotations.count()
            if (count<=1) {
                return null
            }
            val points = ArrayList<MapPoint>();
            for(annotation in objectAnnotations.values) {
                points.add(MapPoint.fromPoint(annotation.point))
            }
            if(centerAnnotation != null) {
                val f = MapPoint.fromPoint(centerAnnotation!!.point)
                points.sortBy {
                    it.distanceTo(f)
                }
            }
            val result = MapBounds()

            for( i in 0 until min(20, count)){
                result.include(points[i]);
            }

            return result;
        }

    /**
     * Collects objects whose icon name starts with "path_" and orders them around their own center
     * so they can be drawn as a closed ring.
     */
    val objectPaths: ArrayList<MapPoint>
        get() {
            val result =  ArrayList<MapPoint>();

            val bounds = MapBounds()

            for(annotation in objectAnnotations.values) {
                if(annotation.iconImage != null &&
                    annotation.iconImage!!.startsWith("path_")){

                    result.add(MapPoint(annotation.point.latitude(),annotation.point.longitude()))
                    bounds.include(result.last())

                }
            }
            val center = bounds.toCoordinateBounds()?.center()
            // When the bounds give no center, an empty list is returned.
            if(center==null){
                return ArrayList<MapPoint>()
            }
            // Sorted by descending bearing from the center of the path points
            result.sortWith { o1, o2 ->
                val bearing1 = MapHelper.computeBearing(o1.latitude, o1.longitude, center.latitude(), center.longitude())
                // The compareTo arguments are swapped, so with bearings of 30 and 200 the point at
                // 200 comes first.
                MapHelper.computeBearing(o2.latitude, o2.longitude, center.latitude(), center.longitude()).compareTo(bearing1)
            }
            // Repeats the first point at the end to close the ring, so n path points give n+1
            // entries.
            result.add(MapPoint(result[0].latitude,result[0].longitude))
            return result
        }

    fun hasObjects(): Boolean {
        return objectAnnotations.count() > 0
    }

    fun moveObject(id: String, point: MapPoint) {
        val annotation = objectAnnotations.get(id)
        if (annotation != null) {
            annotation.point = point.toPoint()
            annotationManager.update(annotation);
        }
    }

    fun removeMissingPlayers(ids: List<String>) {
        val keysToBeDeleted = ArrayList<String>()
        // Keys are gathered first because removing from the map while iterating its key set would
        // throw ConcurrentModificationException.
        for(k in livePlayerAnnotations.keys) {
            if(!ids.contains(k)) {
                keysToBeDeleted.add(k)
            }
        }

        for(k in keysToBeDeleted) {
            removePlayerAnnotation(k)
        }

    }

    fun removeObject(id: String) {
        val annotation = objectAnnotations.remove(id)
        if (annotation != null) {
            annotationManager.delete(annotation)
        }
    }

    fun setOnClickListener(onClick: (id: String, type: AnnotationType, point: MapPoint) -> Unit) {
        this.onClick = onClick;
    }

    fun updatePlayerPosition(playerPosition: PlayerPosition) {

        // Does nothing while the player's path is empty.
        val p = playerPosition.lastPoint?.toPoint();
        if(p!=null) {
            if(centerAnnotation == null) {
                // Created once with an empty id and the PLAYER type; later calls only move it.
                centerAnnotation = annotationManager.create(
                    PointAnnotationOptions()
                        .withData(
                            Gson().toJsonTree(
                                AnnotationData(
                                    "",
                                    AnnotationType.PLAYER
                                )
                            ))
                        .withPoint(p)
                        .withIconImage("dot")
                        .withSymbolSortKey(Double.MAX_VALUE)
                        .withDraggable(false)
                );
            } else {
                centerAnnotation?.point = p;
                annotationManager.update(centerAnnotation!!)
            }
        }
    }
}
