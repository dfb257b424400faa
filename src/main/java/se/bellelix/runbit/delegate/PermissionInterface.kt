package se.bellelix.runbit.delegate

/**
 * Asks for the permission a screen needs.
 */
interface PermissionInterface {

    fun requestPermission()
}
