/*
 * Event carrying a count from the game engine, set when it is constructed.
 */
package se.bellelix.runbit.model.event

class GameEngineEvent {

    var eventCount: Int
    constructor(eventCount: Int) {
        this.eventCount = eventCount
    }

}
