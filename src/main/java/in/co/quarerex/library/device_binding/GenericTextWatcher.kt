package `in`.co.quarerex.library.device_binding

import android.text.Editable
import android.text.TextWatcher
import android.view.View

/**
 * Moves the focus from one PIN box to the next once a digit is typed.
 */
class GenericTextWatcher(private val current: View, private val next: View?) : TextWatcher {
    override fun afterTextChanged(editable: Editable) {
        if (editable.length == 1 && current.hasFocus()) {
            next?.requestFocus()
        }
    }

    override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
}
