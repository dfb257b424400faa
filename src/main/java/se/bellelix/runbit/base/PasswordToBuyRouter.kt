/*
 * After the password step, opens the ask-to-buy state when unlocked, and otherwise goes straight
 * to the play activity.
 */
package se.bellelix.runbit.base

internal class PasswordToBuyRouter(private val activity: BaseActivity) : (Boolean) -> Unit {
    override fun invoke(unlocked: Boolean) {
        if (unlocked) {
            activity.goToState(BaseActivity.AppState.PLAY_ASK_TO_BUY)
        } else {
            activity.goToState(BaseActivity.AppState.PLAY_ACTIVITY)
        }
    }
}
