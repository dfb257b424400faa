/*
 * Enumerates three annotation kinds: objects, players and live players.
 */
package se.bellelix.runbit.map

enum class AnnotationType {
    OBJECT,
    PLAYER,
    LIVE_PLAYER
}
