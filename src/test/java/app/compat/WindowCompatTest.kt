/*
 * Robolectric tests of WindowCompat helpers: the status-bar light flag per mode number, the three
 * results of checkOpPermission, and smaller utilities for media URIs, span replacement, RTP
 * sources, object identity text and size checks.
 */
package app.compat

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.net.Uri
import android.os.Process
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WindowCompatTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun statusBarDarkModePerMode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val decor = activity.window.decorView
        // Modes 2 and 3 succeed and set or clear the light-status-bar flag on the decor view;
        // modes 0 and 1 report false.
        assertTrue(WindowCompat.setStatusBarDarkMode(activity, 2, true))
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        assertTrue(WindowCompat.setStatusBarDarkMode(activity, 3, false))
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        assertFalse(WindowCompat.setStatusBarDarkMode(activity, 0, true))
        assertFalse(WindowCompat.setStatusBarDarkMode(activity, 1, true))
    }

    @Test
    fun checkOpPermissionResults() {
        val camera = Manifest.permission.CAMERA
        // The result is -1 without the permission, 0 once it is granted, and -2 when it is granted
        // but the camera app op is set to ignored.
        assertEquals(-1, WindowCompat.checkOpPermission(context, camera))
        shadowOf(context).grantPermissions(camera)
        assertEquals(0, WindowCompat.checkOpPermission(context, camera))
        val appOps = context.getSystemService(AppOpsManager::class.java)
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_CAMERA, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(-2, WindowCompat.checkOpPermission(context, camera))
    }

    @Test
    fun smallHelpers() {
        assertTrue(WindowCompat.isMediaContentUri(Uri.parse("content://media/external/video/media/1")))
        assertFalse(WindowCompat.isMediaContentUri(Uri.parse("content://other/1")))
        assertFalse(WindowCompat.isMediaContentUri(Uri.parse("file://media/1")))

        val text = SpannableString("abcdef")
        val kept = StyleSpan(1)
        text.setSpan(StyleSpan(2), 1, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(kept, 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val added = StyleSpan(3)
        // The StyleSpan over the same range 1..3 is removed while the one over 1..4 stays, and the
        // new span is added.
        WindowCompat.replaceSpan(text, added, 1, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        assertEquals(setOf(kept, added), text.getSpans(0, 6, StyleSpan::class.java).toSet())

        // Port 5004 gives an RTP source on the wildcard address 0.0.0.0.
        assertEquals(Uri.parse("rtp://0.0.0.0:5004"), WindowCompat.createRtpSource(5004).uri)
        val o = object {} // anonymous: the full name after its last dot
        val sb = StringBuilder().also { WindowCompat.appendObjectIdentity(o, it) }
        // The text ends with '{' and the hex identity hash, so only its start and end are checked.
        assertTrue(sb.startsWith("WindowCompatTest$") && sb.endsWith("{" + Integer.toHexString(System.identityHashCode(o))))
        // 512×384 passes, while a width of 513 and a negative width fail.
        assertTrue(WindowCompat.isValidSize(512, 384))
        assertFalse(WindowCompat.isValidSize(513, 10))
        assertFalse(WindowCompat.isValidSize(Int.MIN_VALUE, 10))
    }
}
