package `in`.co.quarerex.library.device_binding

import android.view.KeyEvent
import android.view.View
import android.widget.EditText

/**
 * Moves the focus back to the previous PIN box when delete is pressed in an empty one.
 */
class GenericKeyEvent(private val current: EditText, private val previous: EditText?) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL && current.text.isEmpty()) {
            previous?.requestFocus()
            return true
        }
        return false
    }
}
