package se.bellelix.runbit.delegate

import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.play.PlayEditorActivityFragment

/**
 * startPlay gets the full point list and one point separately. getPoints returns a mutable
 * ArrayList of the same type.
 */
interface PlayInterface {

    fun showPlayStart()

    fun selectTool(point: MapPoint, tool: PlayEditorActivityFragment.Tool)

    fun undoAction()

    fun redoAction()

    fun clearMap()

    fun startPlay(parameter: RunParameter, points: ArrayList<RunObject>, point: MapPoint)

    fun finishPlay()

    fun getPoints(): ArrayList<RunObject>

    fun showParameters(parameter: RunParameter)

    fun saveParameters(parameter: RunParameter)

    fun hidePlayControls()

    fun onPlayReady()

    fun onPlayCancelled()
}
