package se.bellelix.runbit.delegate

/**
 * Notified when a requested permission is refused.
 */
interface PermissionInterface {

    fun onPermissionDenied()
}
