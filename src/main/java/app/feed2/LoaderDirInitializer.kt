/*
 * When run, builds the path of a "loader" folder under the external files directory and hands it
 * to FileUtils.prepareDir; the !! throws when that directory is unavailable.
 */
package app.feed2

import app.collection.App
import app.logging.FileUtils
import app.paths.PathUtils
import java.io.File

object LoaderDirInitializer : Runnable {
    override fun run() {
        val readDatabaseDir =
            PathUtils.join(
                StringBuilder().append(App.getInstance().mContext.getExternalFilesDir(null)!!.absolutePath),
                File.separator,
                "loader"
            )

        FileUtils.prepareDir(File(readDatabaseDir))
    }
}
