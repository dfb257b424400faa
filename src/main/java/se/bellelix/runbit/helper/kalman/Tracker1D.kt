/*
 * Declares an empty class that has no members or behaviour.
 */
package se.bellelix.runbit.helper.kalman

class Tracker1D
