/*
 * Goes to the play tab once the password step reports, unlocked or not.
 */
package se.bellelix.runbit.base

internal class PlayTabFromPasswordCallback(private val activity: BaseActivity) : (Boolean) -> Unit {
    override fun invoke(unlocked: Boolean) {
        activity.goToState(BaseActivity.AppState.TAB_PLAY)
    }
}
