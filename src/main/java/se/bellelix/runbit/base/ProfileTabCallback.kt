/*
 * Opens the profile tab when invoked, whatever the unlocked flag says.
 */
package se.bellelix.runbit.base

internal class ProfileTabCallback(private val activity: BaseActivity) : (Boolean) -> Unit {
    override fun invoke(unlocked: Boolean) {
        activity.goToState(BaseActivity.AppState.TAB_PROFILE)
    }
}
