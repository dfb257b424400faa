/*
 * Handles the reply to a create-group request. On HTTP 200 it parses the body as FirebaseTeamData,
 * marks the team as admin and sets its name. It then writes that name under groups/<key>/name in a
 * Firebase database, stores the team as current and opens the group members state. Any other
 * success status, or a failure, returns to the groups tab.
 */
package se.bellelix.runbit.base

import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.model.firebase.FirebaseTeamData

class CreateGroupResponseHandler(
    private val groupName: String,
    private val activity: BaseActivity
) : AsyncHttpResponseHandler() {

    override fun onFailure(status: Int, headers: Array<Header>?, bodyContent: ByteArray?, cause: Throwable?) {
        activity.goToState(BaseActivity.AppState.TAB_GROUPS)
    }

    override fun onSuccess(status: Int, headers: Array<Header>, bodyContent: ByteArray) {
        if (status == 200) {
            val bodyText = String(bodyContent, Charsets.UTF_8)
            val team = Gson().fromJson(bodyText, FirebaseTeamData::class.java)
            team.admin = true
            team.name = groupName
            val database = FirebaseDatabase.getInstance("https://groups-db.example/")
            val path = database.reference.child("groups").child(team.key).child("name")
            path.setValue(groupName)

            DataStore.setCurrentGroup(team)
            activity.goToState(BaseActivity.AppState.GROUP_MEMBERS)
        } else {
            activity.goToState(BaseActivity.AppState.TAB_GROUPS)
        }
    }
}
