/*
 * Shows a centered confirmation dialog with a title, an optional description and ok and cancel
 * buttons. It is built as a chain: construct it, attach listeners with ok and cancel, then show
 * it. onCreate wires both buttons to the companion handlers, which dismiss the dialog and then
 * call the stored listener.
 */
package com.dralarel.qwq.video.v.sdk.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.dralarel.qwq.video.v.sdk.R

class ConfirmDialog(
    context: Context,
    val dialogTitle: String,
    val dialogDescription: String,
    val okButton: String = "确定"
) : Dialog(context, R.style.frg_loading) {
    /**
     * Set by ok. When it is null, the ok button only dismisses the dialog.
     */
    private var listener1: View.OnClickListener? = null
    /**
     * Set by cancel. When it is null, the cancel button only dismisses the dialog.
     */
    private var listener2: View.OnClickListener? = null

    fun ok(listener: View.OnClickListener): ConfirmDialog {
        listener1 = listener
        return this
    }

    fun cancel(listener: View.OnClickListener): ConfirmDialog {
        listener2 = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)
        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false)

        findViewById<TextView>(R.id.dialog_title).text = dialogTitle
        findViewById<TextView>(R.id.dialog_description).text = dialogDescription
        // An empty description hides its view, so a dialog with only a title leaves no blank gap.
        if (findViewById<TextView>(R.id.dialog_description).text.isEmpty()) {
            findViewById<TextView>(R.id.dialog_description).visibility = View.GONE
        }
        findViewById<TextView>(R.id.button_ok).text = okButton

        findViewById<TextView>(R.id.button_ok).setOnClickListener { view->
            okClick(this, view)
        }
        findViewById<TextView>(R.id.button_cancel).setOnClickListener { view ->
            cancelClick(this, view)
        }
    }

    override fun show() {
        super.show()
        // This runs after super.show, so it changes the attributes of a dialog that is already
        // shown. For example, a 1080-pixel-wide screen with dp_55 resolving to 165 pixels gives a
        // 915-pixel-wide window.
        val layoutParams = window!!.attributes.apply {
            gravity = Gravity.CENTER
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            width =
                displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.dp_55)
        }
        // Reassigning the attributes is what makes the window apply the new gravity and width.
        window!!.attributes = layoutParams
    }

    companion object {
        /** The ok button's click (also for click handlers outside): dismiss, then the ok listener. */
        @JvmStatic
        fun okClick(dialog: ConfirmDialog, view: View?) {
            dialog.dismiss().also { dialog.listener1?.onClick(view) }
        }

        /** The cancel button's click: dismiss, then the cancel listener. */
        @JvmStatic
        fun cancelClick(dialog: ConfirmDialog, view: View?) {
            dialog.dismiss().also { dialog.listener2?.onClick(view) }
        }
    }
}
