/*
 * Pairs display updates that take a name or email string with actions for editing, linking,
 * resetting or restarting the profile.
 */
package se.bellelix.runbit.delegate

/**
 * Profile-screen callbacks.
 */
interface ProfileInterface {

    fun showProfileName(name: String)

    fun openProfile()

    fun resetProfile()

    fun setProfileName(name: String)

    fun hideProfileLoading()

    fun showProfileEmail(email: String)

    fun editProfileName()

    fun openAppSettings()

    fun restartAnonymously()

    fun showLinkAccount()

    fun showProfileError()
}
