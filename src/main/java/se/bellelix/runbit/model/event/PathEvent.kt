/*
 * Event carrying a list of MapPoint coordinates that together describe a path.
 */
package se.bellelix.runbit.model.event

import se.bellelix.runbit.map.MapPoint

class PathEvent {

    var coords: ArrayList<MapPoint>
    constructor(coords: ArrayList<MapPoint>) {
        this.coords = coords
    }

}
