package se.bellelix.runbit.delegate

/**
 * Text input view: setInputText fills the field, showInputError shows a message.
 */
interface InputViewInterface {

    fun setInputText(text: String)

    fun showInputError(string: String)
}
