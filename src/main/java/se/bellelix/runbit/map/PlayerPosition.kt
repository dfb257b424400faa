/*
 * Holds a short trail of the player's recent positions, adding a point only when it is over a
 * meter from the last one and keeping only the newest 40.
 */
package se.bellelix.runbit.map

import kotlin.math.max

class PlayerPosition () {
    companion object {
        private  val MinTraceDistanceInMeters = 1.0
    }

    val path = ArrayList<MapPoint>()

    val lastSegmentBearing: Double
        get() {
            var result = 0.0;
            if(this.path.size>1){
                val end  = this.path.last()
                // The bearing runs from up to three points back to the newest point, e.g. 10
                // points use index 6 and 2 points use index 0.
                val start  = this.path[max(0,this.path.size-4)]
                result = MapHelper.computeBearing(start.latitude,start.longitude,end.latitude,end.longitude)

            }
            return result;
        }

    fun clearPath() {
        this.path.clear()
    }


    val lastPoint: MapPoint?
        get(){
            return this.path.lastOrNull();
        }

    fun addPoint(point: MapPoint){
        if(this.path.isEmpty() || point.distanceTo(this.path.last())>MinTraceDistanceInMeters){
            this.path.add(point)
        }
        while (this.path.size>40 ) {
            this.path.removeAt(0); // Starting from first
        }


    }



}
