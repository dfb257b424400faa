/*
 * Single callback through which an implementer is asked to close.
 */
package se.bellelix.runbit.delegate

interface CloseInterface {

    fun close()
}
