/*
 * Returns to the play tab after the password step, whether unlocked or not.
 */
package se.bellelix.runbit.base

internal class PasswordPlayTabCallback(private val activity: BaseActivity) : (Boolean) -> Unit {
    override fun invoke(unlocked: Boolean) {
        activity.goToState(BaseActivity.AppState.TAB_PLAY)
    }
}
