package se.bellelix.runbit.delegate

/**
 * Profile-screen callbacks. showProfileLoading and hideProfileLoading are meant to be used as a
 * pair.
 */
interface ProfileInterface {

    fun showProfileName(name: String)

    fun showProfileLoading()

    fun resetProfile()

    fun setProfileName(name: String)

    fun hideProfileLoading()

    fun showProfileEmail(email: String)

    fun logout()

    fun deleteProfile()

    fun openSettings()

    fun saveProfile()

    fun showProfileError()
}
