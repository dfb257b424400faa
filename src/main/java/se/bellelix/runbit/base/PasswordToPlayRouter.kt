/*
 * Routes a password result: unlocked leads to the ask-to-buy state, and locked leads to the play
 * activity.
 */
package se.bellelix.runbit.base

internal class PasswordToPlayRouter(private val activity: BaseActivity) : (Boolean) -> Unit {
    override fun invoke(unlocked: Boolean) {
        if (unlocked) {
            activity.goToState(BaseActivity.AppState.PLAY_ASK_TO_BUY)
        } else {
            activity.goToState(BaseActivity.AppState.PLAY_ACTIVITY)
        }
    }
}
