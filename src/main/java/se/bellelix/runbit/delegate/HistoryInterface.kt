/*
 * Callbacks for showing a history entry and its video, or starting a challenge from it.
 */
package se.bellelix.runbit.delegate

import se.bellelix.runbit.model.firebase.FirebaseHistory

interface HistoryInterface {

    fun closeHistoryVideo()

    fun showHistoryVideo()

    fun showHistory(history: FirebaseHistory)

    fun newChallengeFromHistory()
}
