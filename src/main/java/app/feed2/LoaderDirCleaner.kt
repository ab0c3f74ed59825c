package app.feed2

import app.collection.App
import app.logging.FileUtils
import java.io.File

object LoaderDirCleaner : Runnable {
    override fun run() {
        // Removes the "loader" folder inside the app's external files directory
        val externalFilesDir = App.getInstance().mContext.getExternalFilesDir(null)!!
        FileUtils.deleteFile(File(externalFilesDir.absolutePath + File.separator + "loader"))
    }
}
