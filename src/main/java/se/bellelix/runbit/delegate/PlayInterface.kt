package se.bellelix.runbit.delegate

import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.play.PlayEditorActivityFragment

/**
 * replayCustomRun gets the full point list and one point separately. getPoints returns a mutable
 * ArrayList of the same type.
 */
interface PlayInterface {

    fun restoreRun()

    fun selectTool(point: MapPoint, tool: PlayEditorActivityFragment.Tool)

    fun startRun()

    fun saveRun()

    fun rebuildMission()

    fun replayCustomRun(parameter: RunParameter, points: ArrayList<RunObject>, point: MapPoint)

    fun buyPremium()

    fun getPoints(): ArrayList<RunObject>

    fun showParameters(parameter: RunParameter)

    fun saveParameters(parameter: RunParameter)

    fun discardRun()

    fun finishRun()

    fun showGameSettings()
}
