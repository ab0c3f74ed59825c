package launch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cn.oblenex.qqq.other.vip.R
import com.cn.oblenex.qqq.other.vip.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import support.StandIn
import java.io.File

/** The start command's launcher (./start): not a test, run only with -Dtest=Start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        println("API stand-in on 127.0.0.1:" + StandIn.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(2_500)
        val dialog = ShadowDialog.getLatestDialog()
        if (System.getProperty("start.agree") == "true" && dialog != null && dialog.isShowing) {
            println("Tapping agree")
            dialog.findViewById<TextView>(R.id.button_ok).performClick()
            val feed = activity.findViewById<RecyclerView>(R.id.rv_tiktok)
            StandIn.waitUntil { (feed.adapter?.itemCount ?: 0) > 0 }
            settle(1_000)
        }
        val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: activity.window
        val root = window.decorView
        println("On screen:")
        printTexts(root)
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: " + file.absolutePath)
    }

    private fun settle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        StandIn.waitUntil(ms + 1_000) { System.currentTimeMillis() > until }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
