/*
 * Data class pairing a run's start location with the list of run objects placed for it.
 */
package se.bellelix.runbit.model.firebase

import se.bellelix.runbit.model.RunObject

data class RunActivityModel (
    var start : FirebaseLocation,
    var runObjects: ArrayList<RunObject>
)
