/*
 * Collects two click handlers, then shows a ConfirmDialog whose buttons reach them through the
 * companion's onPositiveClick and onNegativeClick with this builder.
 */
package app.dialog

import android.app.Activity
import android.view.View
import app.click.EditModeClickHandler
import app.click.SettingsClickHandler
import com.dralarel.qwq.video.v.sdk.widget.ConfirmDialog

/**
 * The agreement dialog shown on first start: agree runs the positive handler, disagree the
 * negative one. Either button closes the dialog first; back does not close it.
 */
class AlertBuilder(private val activity: Activity) {
    /**
     * Read only when a button is clicked, so a handler set after show still takes effect; a null
     * one means that click calls nothing here.
     */
    private var positiveHandler: View.OnClickListener? = null
    private var negativeHandler: View.OnClickListener? = null

    fun setPositiveHandler(handler: View.OnClickListener): AlertBuilder {
        positiveHandler = handler
        return this
    }

    fun setNegativeHandler(handler: View.OnClickListener): AlertBuilder {
        negativeHandler = handler
        return this
    }

    fun show() {
        // Both handlers get kind 1 and this builder; the About page uses the same handler classes
        // with kind 0.
        val dialog = ConfirmDialog(activity, "用户协议与隐私政策", "请阅读并同意《用户协议》和《隐私政策》后开始使用。", "同意")
            .ok(EditModeClickHandler(this, 1))
            .cancel(SettingsClickHandler(this, 1))
        // A dialog that is not cancelable also ignores touches outside it.
        dialog.setCancelable(false)
        dialog.show()
    }

    companion object {
        @JvmStatic
        fun onPositiveClick(builder: AlertBuilder, view: View?) {
            builder.positiveHandler?.onClick(view)
        }

        @JvmStatic
        fun onNegativeClick(builder: AlertBuilder, view: View?) {
            builder.negativeHandler?.onClick(view)
        }
    }
}
