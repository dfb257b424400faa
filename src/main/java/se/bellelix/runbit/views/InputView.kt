package se.bellelix.runbit.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.card.MaterialCardView
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.InputViewInterface

/**
 * Card-wrapped text field. After setup, text edits are reported to the InputViewInterface, and the
 * Enter key submits the current text.
 */
class InputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var inputBox: MaterialCardView
    private var editText: EditText

    init {
        inflate(context, R.layout.view_input_view, this)

        inputBox = findViewById<MaterialCardView>(R.id.input_box)
        editText = findViewById<EditText>(R.id.input)

        // The first tap on the card focuses the field and opens the keyboard. The card then stops
        // taking clicks, so later taps reach the field.
        inputBox.setOnClickListener { focusAndShowKeyboard(editText, context, inputBox) }
    }

    /**
     * Puts the cursor after any existing text, so typing appends to prefilled text. Disabling
     * the card's click and ripple afterwards stops it reacting again while the field is in use.
     */
    private fun focusAndShowKeyboard(editText: EditText, context: Context, inputBox: MaterialCardView) {
        editText.isEnabled = true
        editText.isClickable = true
        editText.requestFocus()
        editText.setSelection(editText.text.length)

        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)

        inputBox.isClickable = false
        inputBox.setRippleColorResource(android.R.color.transparent)
    }

    private fun handleEnterKey(
        ivi: InputViewInterface?,
        editText: EditText,
        view: View,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // Only ACTION_DOWN is handled, so one Enter press submits once. Returning true consumes
        // that event; every other key passes through.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            ivi?.onInputSubmitted(editText.text.toString())
            return true
        }

        return false
    }

    fun setup(hint: String?, text: String?, inputType: Int, ivi: InputViewInterface?) {
        editText.inputType = inputType
        editText.hint = hint

        // A null or empty text leaves the field empty, which lets the hint show.
        if (text.isNullOrEmpty()) {
            editText.setText(null)
        } else {
            editText.setText(text)
        }

        // The listener is added after the initial setText, so the prefilled text does not trigger
        // onInputChanged. Later setText calls do trigger it.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                ivi?.onInputChanged(editText.text.toString())
            }
        })

        editText.setOnKeyListener { view, keyCode, event ->
            handleEnterKey(ivi, editText, view, keyCode, event)
        }
    }

    fun setText(text: String?) {
        if (text.isNullOrEmpty()) {
            editText.setText(null)
        } else {
            editText.setText(text)
        }
    }

    fun getContent(): String {
        return editText.text.toString()
    }
}
