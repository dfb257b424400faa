/*
 * Holds a circle's outline points and its colour string for drawing.
 */
package se.bellelix.runbit.map

internal data class CircleData(val points: ArrayList<MapPoint>, val color: String)
