package se.bellelix.runbit.delegate

import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.firebase.FirebaseScoreboard
import se.bellelix.runbit.model.firebase.FirebaseTeamChallengeData
import se.bellelix.runbit.model.firebase.FirebaseTeamData
import se.bellelix.runbit.model.firebase.FirebaseTeamMemberData

/**
 * Group-screen callbacks. showChallenges, showMembers and showSettings match the three
 * TabInterface.GroupTabs values. joinGroup takes the join code as a plain string.
 */
interface GroupInterface {

    fun updateScoreboard(scoreboard: FirebaseScoreboard)

    fun showLoading()

    fun showGroup(group: FirebaseTeamData)

    fun showChallenges()

    fun showMembers()

    fun showSettings()

    fun leaveGroup()

    fun deleteGroup()

    fun showError(string: String)

    fun showChallengeDetail(challenge: FirebaseTeamChallengeData)

    fun startRun(parameter: RunParameter)

    fun refreshGroup()

    fun openMemberList()

    fun addChallenge(firebaseTeamChallengeData: FirebaseTeamChallengeData)

    fun closeGroupEditor()

    fun updateGroup(firebaseTeamData: FirebaseTeamData)

    fun showToast(string: String)

    fun joinGroup(code: String)

    fun hideLoading()

    fun onGroupChanged()

    fun addMember(firebaseTeamMemberData: FirebaseTeamMemberData)
}
