/*
 * Moves to the ask-to-save state whatever success value it receives.
 */
package se.bellelix.runbit.base

internal class SaveGameCallback(private val activity: BaseActivity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.goToState(BaseActivity.AppState.ASK_TO_SAVE_ACTIVITY)
    }
}
