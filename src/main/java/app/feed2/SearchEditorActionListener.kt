/*
 * Turns a submit from the keyboard in a SearchFragment's search field into a search. Go, done,
 * next, send and search actions all count as submit, as does an Enter key-down event. On submit it
 * reads the field, calls performSearch and returns true so the event counts as consumed; any other
 * action returns false.
 */
package app.feed2

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dralarel.qwq.video.v.sdk.R

class SearchEditorActionListener(val fragment: SearchFragment) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val key: String

        val doneAction = (actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event?.action == KeyEvent.ACTION_DOWN
                        && event.keyCode == KeyEvent.KEYCODE_ENTER))

        if (doneAction) {
            val searchEditText = fragment.requireView().findViewById<EditText>(R.id.search_text)

            // An empty field searches for the hint text instead
            if (searchEditText.text?.isEmpty() == true) {
                // Writing the hint into the field makes the text non-empty, so the fragment's text
                // watcher shows the clear button.
                fragment.requireView().findViewById<EditText>(R.id.search_text).setText(fragment.requireView().findViewById<EditText>(R.id.search_text).hint)
                key = fragment.requireView().findViewById<EditText>(R.id.search_text).hint.toString()
            } else {
                key = fragment.requireView().findViewById<EditText>(R.id.search_text).text.toString()
            }

            fragment.performSearch(key)

            return true
        }
        return false
    }
}
