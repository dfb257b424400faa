/*
 * Handles the HTTP reply for removing a scoreboard. Any success status logs the code, clears the
 * current scoreboard in DataStore and opens the challenge detail state. A failure only hides the
 * overlay and stays on the current screen.
 */
package se.bellelix.runbit.base

import android.util.Log
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import se.bellelix.runbit.engine.DataStore

class RemoveScoreboardResponseHandler(
    private val activity: BaseActivity
) : AsyncHttpResponseHandler() {

    override fun onFailure(status: Int, headers: Array<Header>?, bodyContent: ByteArray?, cause: Throwable?) {
        activity.hideOverlay()
    }

    override fun onSuccess(status: Int, headers: Array<Header>, bodyContent: ByteArray) {
        Log.d("APP_DEBUG", "statusCode : $status")
        DataStore.clearCurrentScoreboard()

        activity.goToState(BaseActivity.AppState.GROUP_CHALLENGES_DETAIL)
    }
}
