package se.bellelix.runbit.delegate

/**
 * Text input view: onInputSubmitted gets the text on Enter, onInputChanged the text after each edit.
 */
interface InputViewInterface {

    fun onInputSubmitted(text: String)

    fun onInputChanged(string: String)
}
