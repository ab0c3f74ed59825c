/*
 * Small helpers for deleting, measuring and creating folders on disk.
 */
package app.logging

import java.io.File

object FileUtils {
    /** Deletes the file, or the folder with everything in it. */
    @JvmStatic
    fun deleteFile(file: File) {
        file.deleteRecursively()
    }

    /** Total size of the files under the folder, in whole MB. */
    @JvmStatic
    fun getFolderSize(file: File): Long =
        file.walkTopDown().filter { it.isFile }.sumOf { it.length() } / (1024 * 1024)

    /**
     * mkdirs also creates missing parents; nothing happens if the path already exists, even as a
     * plain file.
     */
    @JvmStatic
    fun prepareDir(file: File) {
        if (!file.exists()) {
            file.mkdirs()
        }
    }
}
