/*
 * Hands FileUtils.prepareDir a "loader" path inside the app's external files directory.
 */
package app.feed2

import app.collection.App
import app.logging.FileUtils
import java.io.File

object CacheDirInitTask : Runnable {
    override fun run() {
        FileUtils.prepareDir(File(App.getInstance().mContext?.getExternalFilesDir(null)!!.absolutePath + File.separator + "loader"))
    }
}
