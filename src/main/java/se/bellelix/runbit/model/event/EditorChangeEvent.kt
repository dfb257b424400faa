/*
 * Event reporting whether an editor change added something, removed something or did neither.
 */
package se.bellelix.runbit.model.event

class EditorChangeEvent {
    enum class ChangeType {
        none,
        add,
        remove
    }

    var type: ChangeType

    constructor(type: ChangeType) {
        this.type = type
    }
}
