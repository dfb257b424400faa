/*
 * Sends the activity to the play tab after anonymous login, whatever the result.
 */
package se.bellelix.runbit.base

internal class LoginAnonymousCallback(private val activity: BaseActivity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.goToState(BaseActivity.AppState.TAB_PLAY)
    }
}
