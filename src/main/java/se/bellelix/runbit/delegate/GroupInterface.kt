/*
 * Callbacks for the group views, covering navigation and group actions. Most methods open a view,
 * such as the scanner, invite, live map, settings or member detail. Others act on data: creating,
 * renaming, joining or leaving a group, or running a challenge. Challenge methods take a
 * FirebaseTeamChallengeData, and pickChallengeGame takes a RunParameter.
 */
package se.bellelix.runbit.delegate

import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.firebase.FirebaseScoreboard
import se.bellelix.runbit.model.firebase.FirebaseTeamChallengeData
import se.bellelix.runbit.model.firebase.FirebaseTeamData
import se.bellelix.runbit.model.firebase.FirebaseTeamMemberData

/**
 * Group-screen callbacks. askToJoin takes the join code as a plain string.
 */
interface GroupInterface {

    fun showResultVideo(scoreboard: FirebaseScoreboard)

    fun showScanner()

    fun showGroup(group: FirebaseTeamData)

    fun showMembers()

    fun newChallenge()

    fun removeResult()

    fun showInvite()

    fun showGroupSettings()

    fun createGroup(name: String)

    fun runChallenge(challenge: FirebaseTeamChallengeData)

    fun pickChallengeGame(parameter: RunParameter)

    fun leaveGroup()

    fun showLiveMap()

    fun showChallengeResults(firebaseTeamChallengeData: FirebaseTeamChallengeData)

    fun showNewGroup()

    fun joinGroup(firebaseTeamData: FirebaseTeamData)

    fun renameGroup(name: String)

    fun askToJoin(code: String)

    fun showChangeName()

    fun leaveFromMemberList()

    fun showMemberDetail(firebaseTeamMemberData: FirebaseTeamMemberData)
}
