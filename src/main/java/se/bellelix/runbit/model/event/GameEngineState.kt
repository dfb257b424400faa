/*
 * Event wrapping a GameEngine.GameState value so that a state change can be passed on.
 */
package se.bellelix.runbit.model.event

import se.bellelix.runbit.engine.GameEngine

class GameEngineState {

    var state: GameEngine.GameState
    constructor(state: GameEngine.GameState) {
        this.state = state
    }

}
