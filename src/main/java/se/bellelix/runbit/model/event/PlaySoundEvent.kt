/*
 * Event that names, by string id, a sound that should be played.
 */
package se.bellelix.runbit.model.event

class PlaySoundEvent {

    var id: String
    constructor(id: String) {
        this.id = id
    }

}
