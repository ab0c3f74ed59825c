/*
 * Runs VideoIndexer.insert2 against Robolectric's content resolver and reads back the rows it
 * recorded. It checks which MediaStore video columns come from the file, from its name and from
 * the passed times. The insert helper writes a 10-byte file into the cache directory, or leaves it
 * absent, and returns the values of the latest recorded insert.
 */
package app.logging

import android.content.ContentValues
import android.provider.MediaStore.Video.Media
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoIndexerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the insert statements recorded up to that moment.
     */
    private val inserts get() = shadowOf(context.contentResolver).insertStatements

    private fun insert(name: String, exists: Boolean = true): ContentValues? {
        val file = File(context.cacheDir, name)
        if (exists) file.writeBytes(ByteArray(10))
        VideoIndexer.insert2(context, file.path, 1_700_000_000_000L, 15_000L)
        // When nothing new was inserted, this still returns the earlier insert's values, which is
        // why the skip test counts inserts instead.
        return inserts.lastOrNull()?.contentValues
    }

    @Test
    fun existingFileGoesIntoMediaStore() {
        val values = insert("clip.mp4")!!
        assertEquals(Media.EXTERNAL_CONTENT_URI, inserts[0].uri)
        assertEquals("clip.mp4", values.getAsString(Media.TITLE))
        assertEquals(10L, values.getAsLong(Media.SIZE))
        // DATE_ADDED is in seconds, so 1_700_000_000_000 ms / 1000 = 1_700_000_000, while
        // DATE_TAKEN keeps the milliseconds.
        assertEquals(1_700_000_000L, values.getAsLong(Media.DATE_ADDED))
        assertEquals(1_700_000_000_000L, values.getAsLong(Media.DATE_TAKEN))
        assertEquals(15_000L, values.getAsLong(Media.DURATION))
        assertEquals("video/mp4", values.getAsString(Media.MIME_TYPE))
    }

    @Test
    fun mimeFollowsTheNameAndMissingFilesAreSkipped() {
        assertEquals("video/3gpp", insert("clip.3gp")!!.getAsString(Media.MIME_TYPE))
        insert("gone.mp4", exists = false)
        // Only the 3gp insert was recorded; the absent file added none.
        assertEquals(1, inserts.size)
    }
}
