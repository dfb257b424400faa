/*
 * Event carrying a profile name string that cannot be changed.
 */
package se.bellelix.runbit.model.event

class ProfileNameEvent (val name: String) {
}
