/*
 * Static helpers called from Java through @JvmStatic and @JvmField. They cover a media content URI
 * test, a combined runtime-permission and app-op check, status bar icon tinting, span replacement,
 * an RTP DataSpec builder, identity-string formatting, failure wrapping, a size bound check and a
 * set of attribute id arrays. Tinting goes through either the public light-status-bar flag or
 * hidden window fields reached by reflection. The helpers share no state and can be called in any
 * order. setStatusBarDarkMode hands every mode other than 0 and 1 to setLightStatusBarMarshmallow,
 * and instances add only empty view callbacks and an overridable applyOffset.
 */
package app.compat

import result.Failure
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.MediaStore
import android.text.Spannable
import android.view.View
import android.view.WindowManager
import listener.ViewListener

/**
 * Open so subclasses can replace applyOffset; because overrides stay open in Kotlin, the empty
 * view callbacks can be overridden too.
 */
open class WindowCompat : ViewListener {

    /**
     * Does nothing on attach or detach; the class keeps no per-view state to set up or tear down.
     */
    override fun onViewAttached(view: View) {

    }

    override fun onViewDetached(view: View) {

    }

    /**
     * Only x reaches the translation, paired with 0F; y and z are accepted but not used. For
     * example, (12F, 5F, 3F) sets a translation of (12F, 0F).
     */
    open fun applyOffset(x: Float, y: Float, z: Float, translation: Translation) {
        translation.setTranslation(x, 0F)
    }

    companion object {

        @JvmStatic
        fun isMediaContentUri(uri: Uri?): Boolean {
            if ((uri != null)
                && (ContentResolver.SCHEME_CONTENT == uri.scheme)) {
                // The scheme check above keeps this from being reached for non-content URIs whose
                // authority might happen to match.
                return MediaStore.AUTHORITY == uri.authority
            }
            return false
        }

        // Returns -1 when the permission is denied, -2 when the app op is not allowed, else 0
        @JvmStatic
        fun checkOpPermission(context: Context, permission: String): Int {
            // Both checks run against this app's own process and uid, not a calling process.
            val pid = Process.myPid()
            val uid = Process.myUid()
            var packageName: String? = context.packageName
            // A denied runtime permission ends the check at once with -1 (PERMISSION_DENIED),
            // before app ops are consulted.
            if (context.checkPermission(permission, pid, uid)
                == PackageManager.PERMISSION_DENIED) {
                return PackageManager.PERMISSION_DENIED
            }
            val op: String?
            if (Build.VERSION.SDK_INT >= 23) {
                // A permission with no matching app op has nothing more to check, so it counts as
                // granted.
                op = AppOpsManager.permissionToOp(permission)
                if (op == null) {
                    return PackageManager.PERMISSION_GRANTED
                }
            } else {
                // Below API 23 the app-op lookup is not used and a granted runtime permission is
                // enough.
                return PackageManager.PERMISSION_GRANTED
            }
            // If the context reports no package name, the first package registered for the uid
            // stands in; a uid with no packages is treated as denied.
            if (packageName == null) {
                val packagesForUid = context.packageManager.getPackagesForUid(uid)
                if ((packagesForUid == null)
                    || (packagesForUid.size <= 0)) {
                    return PackageManager.PERMISSION_DENIED
                }
                packageName = packagesForUid[0]
            }
            // noteProxyOpNoThrow returns a mode instead of throwing. Any mode other than
            // MODE_ALLOWED, such as ignored or errored, maps to -2, and only MODE_ALLOWED yields
            // 0.
            return if ((if (Build.VERSION.SDK_INT >= 23) {
                (context.getSystemService(AppOpsManager::class.java))!!
                    .noteProxyOpNoThrow(op, packageName)
            } else {
                // This branch is not reached, because every API level below 23 has already
                // returned above.
                1
            }) != AppOpsManager.MODE_ALLOWED) -2 else PackageManager.PERMISSION_GRANTED
        }

        /**
         * Passing dark = true sets the light-status-bar flag, which asks for dark icons on a light
         * bar, and false clears it. The result is true on API 23 and above even when nothing
         * changed, and false below, where the flag does not exist.
         */
        @JvmStatic
        fun setLightStatusBarMarshmallow(activity: Activity, dark: Boolean): Boolean {
            if (Build.VERSION.SDK_INT >= 23) {
                val decorView: View = activity.window.decorView
                var vis: Int = decorView.systemUiVisibility
                // Only the single flag bit is toggled; every other bit of the current system UI
                // visibility is kept as it was.
                vis = if (dark) {
                    vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
                // The visibility is written back only when the bit actually changed.
                if (decorView.systemUiVisibility != vis) {
                    decorView.systemUiVisibility = vis
                }
                return true
            }
            return false
        }

        // mode 0 uses MIUI's extra window flags, mode 1 Meizu's window flags, any other the system flag
        @JvmStatic
        fun setStatusBarDarkMode(activity: Activity, mode: Int, dark: Boolean): Boolean {
            if (mode != 0) {
                if (mode != 1) {
                    if (mode != 3) {
                        return setLightStatusBarMarshmallow(activity, dark)
                    }
                    return setLightStatusBarMarshmallow(activity, dark)
                } else {
                    // Any missing field or denied access on this reflection path is caught and
                    // printed, and the method then falls through to return false.
                    try {
                        val window = activity.window
                        val windowlp = window.attributes
                        // The flag's value is read from a static field, hence getInt(null). The
                        // flags word it is combined with lives on this window's own attributes
                        // instance.
                        val DARK_FLAG = WindowManager.LayoutParams::class.java
                            .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                        val meizuFlags = WindowManager.LayoutParams::class.java
                            .getDeclaredField("meizuFlags")
                        DARK_FLAG.isAccessible = true
                        meizuFlags.isAccessible = true
                        val fx = DARK_FLAG.getInt(null)
                        var flags = meizuFlags.getInt(windowlp)
                        // Setting or clearing only the flag bit leaves any other bits in that
                        // flags word untouched.
                        flags = if (dark) {
                            flags or fx
                        } else {
                            flags and fx.inv()
                        }
                        meizuFlags.setInt(windowlp, flags)
                        // Reassigning window.attributes is what pushes the changed layout params
                        // to the window; changing the field alone would not apply.
                        window.attributes = windowlp
                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Exceptions from class lookup, field read or method invocation are caught and
                // printed, and the method then returns false.
                try {
                    var window = activity.window
                    var clazz = activity.window.javaClass
                    var layoutParams =
                        Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                    val darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams)
                    // getDeclaredMethod searches only the window's runtime class itself, not its
                    // superclasses, so the method must be declared directly there.
                    var extraFlagField = clazz.getDeclaredMethod("setExtraFlags", Integer.TYPE, Integer.TYPE)
                    extraFlagField.isAccessible = true
                    // The call takes (value, mask). With dark it passes the flag as both value and
                    // mask, which sets the bit; otherwise it passes 0 under the same mask, which
                    // clears just that bit.
                    if (dark) {
                        extraFlagField.invoke(window, darkModeFlag, darkModeFlag)
                    } else {
                        extraFlagField.invoke(window, 0, darkModeFlag)
                    }
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return false
        }

        @JvmField
        val ATTRS_BLOCK_1 = intArrayOf(
            2130969335,
            2130969336,
            2130969340,
            2130969341,
            2130969342,
            2130969343,
            2130969344,
            2130969345,
            2130969354,
            2130969365,
            2130969378,
            2130969381,
            2130969382,
            2130969383,
            2130969385,
            2130969386,
            2130969387,
            2130969388,
            2130969389,
            2130969390,
            2130969391,
            2130969392)
        @JvmField
        val ATTRS_BLOCK_2 = intArrayOf(2130969102, 2130969103)
        @JvmField
        val ATTRS_BLOCK_3 = intArrayOf(
            android.R.attr.maxWidth,
            android.R.attr.elevation,
            2130968649,
            2130968662,
            2130968663,
            2130968664,
            2130968665,
            2130968666,
            2130968668,
            2130968669,
            2130968670,
            2130968962,
            2130969221,
            2130969223,
            2130969224,
            2130969227,
            2130969297,
            2130969300)
        @JvmField
        val ATTRS_BLOCK_4 = intArrayOf(
            android.R.attr.textAppearance,
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.ellipsize,
            android.R.attr.maxWidth,
            android.R.attr.text,
            android.R.attr.checkable,
            2130968715,
            2130968716,
            2130968719,
            2130968720,
            2130968722,
            2130968723,
            2130968724,
            2130968726,
            2130968727,
            2130968728,
            2130968729,
            2130968730,
            2130968731,
            2130968732,
            2130968737,
            2130968738,
            2130968739,
            2130968741,
            2130968749,
            2130968750,
            2130968751,
            2130968752,
            2130968753,
            2130968754,
            2130968755,
            2130968892,
            2130968973,
            2130968987,
            2130968991,
            2130969277,
            2130969297,
            2130969300,
            2130969306,
            2130969483,
            2130969487)
        @JvmField
        val ATTRS_BLOCK_5 = intArrayOf(
            2130968714,
            2130968733,
            2130968734,
            2130968735,
            2130969295,
            2130969322,
            2130969323)
        @JvmField
        val ATTRS_BLOCK_6 = intArrayOf(2130968745, 2130968748)
        @JvmField
        val ATTRS_BLOCK_7 = intArrayOf(2130968746, 2130969152, 2130969296)
        @JvmField
        val ATTRS_BLOCK_8 = intArrayOf(2130968660, 2130968661)
        @JvmField
        val ATTRS_BLOCK_9 = intArrayOf(2130968660)
        @JvmField
        val ATTRS_BLOCK_10 = intArrayOf(2130969024, 2130969110)
        @JvmField
        val ATTRS_BLOCK_11 = intArrayOf(android.R.attr.foreground, android.R.attr.foregroundGravity, 2130968959)
        @JvmField
        val ATTRS_BLOCK_12 = intArrayOf(android.R.attr.inputType)
        @JvmField
        val ATTRS_BLOCK_13 = intArrayOf(
            android.R.attr.background,
            android.R.attr.insetLeft,
            android.R.attr.insetRight,
            android.R.attr.insetTop,
            android.R.attr.insetBottom,
            android.R.attr.checkable,
            2130968649,
            2130968650,
            2130968817,
            2130968880,
            2130968986,
            2130968988,
            2130968989,
            2130968990,
            2130968992,
            2130968993,
            2130969277,
            2130969297,
            2130969300,
            2130969409,
            2130969410)
        @JvmField
        val ATTRS_BLOCK_14 = intArrayOf(2130968713, 2130969295, 2130969323)
        @JvmField
        val ATTRS_BLOCK_15 = intArrayOf(
            android.R.attr.windowFullscreen,
            2130968841,
            2130968842,
            2130968843,
            2130968844,
            2130969209,
            2130969265,
            2130969577,
            2130969578,
            2130969579)
        @JvmField
        val ATTRS_BLOCK_16 = intArrayOf(
            android.R.attr.insetLeft,
            android.R.attr.insetRight,
            android.R.attr.insetTop,
            android.R.attr.insetBottom,
            2130969008,
            2130969017,
            2130969018,
            2130969025,
            2130969026,
            2130969030)
        @JvmField
        val ATTRS_BLOCK_17 = intArrayOf(2130968701, 2130969553)
        @JvmField
        val ATTRS_BLOCK_18 = intArrayOf(2130968701, 2130969553)
        @JvmField
        val ATTRS_BLOCK_19 = intArrayOf(2130969297, 2130969300)
        @JvmField
        val ATTRS_BLOCK_20 = intArrayOf(android.R.attr.letterSpacing, android.R.attr.lineHeight, 2130969109)
        @JvmField
        val ATTRS_BLOCK_21 = intArrayOf(android.R.attr.textAppearance, android.R.attr.lineHeight, 2130969109)
        @JvmField
        val ATTRS_BLOCK_22 = intArrayOf(2130969204, 2130969414, 2130969510)
        @JvmField
        val ATTRS_BLOCK_23 = intArrayOf(2130969152)
        @JvmField
        val ATTRS_BLOCK_24 = intArrayOf(2130968667)
        @JvmField
        val ATTRS_BLOCK_25 = intArrayOf(
            2130968812,
            2130968813,
            2130968814,
            2130968815,
            2130968816,
            2130968818,
            2130968819,
            2130968820,
            2130968821,
            2130968822)
        @JvmField
        val ATTRS_BLOCK_26 = intArrayOf(
            android.R.attr.maxWidth,
            2130968610,
            2130968624,
            2130968646,
            2130968649,
            2130968650,
            2130968880,
            2130969158)
        @JvmField
        val ATTRS_BLOCK_27 = intArrayOf(
            2130969427,
            2130969428,
            2130969429,
            2130969430,
            2130969431,
            2130969432,
            2130969433,
            2130969434,
            2130969435,
            2130969436,
            2130969437,
            2130969438,
            2130969439,
            2130969440,
            2130969441,
            2130969442,
            2130969443,
            2130969444,
            2130969445,
            2130969446,
            2130969447,
            2130969448,
            2130969449,
            2130969451,
            2130969452,
            2130969453)
        @JvmField
        val ATTRS_BLOCK_28 = intArrayOf(
            android.R.attr.textSize,
            android.R.attr.typeface,
            android.R.attr.textStyle,
            android.R.attr.textColor,
            android.R.attr.textColorHint,
            android.R.attr.textColorLink,
            android.R.attr.shadowColor,
            android.R.attr.shadowDx,
            android.R.attr.shadowDy,
            android.R.attr.shadowRadius,
            android.R.attr.fontFamily,
            android.R.attr.textFontWeight,
            2130968947,
            2130968956,
            2130969458,
            2130969486)
        @JvmField
        val ATTRS_BLOCK_29 = intArrayOf(2130969484)
        @JvmField
        val ATTRS_BLOCK_30 = intArrayOf(
            android.R.attr.enabled,
            android.R.attr.textColorHint,
            android.R.attr.maxWidth,
            android.R.attr.minWidth,
            android.R.attr.hint,
            2130968677,
            2130968678,
            2130968679,
            2130968680,
            2130968681,
            2130968682,
            2130968683,
            2130968684,
            2130968685,
            2130968686,
            2130968687,
            2130968823,
            2130968824,
            2130968825,
            2130968826,
            2130968827,
            2130968828,
            2130968884,
            2130968885,
            2130968886,
            2130968887,
            2130968888,
            2130968889,
            2130968893,
            2130968894,
            2130968895,
            2130968896,
            2130968897,
            2130968898,
            2130968899,
            2130968902,
            2130968968,
            2130968969,
            2130968970,
            2130968971,
            2130968978,
            2130968979,
            2130968980,
            2130968981,
            2130969231,
            2130969232,
            2130969233,
            2130969234,
            2130969235,
            2130969244,
            2130969245,
            2130969246,
            2130969255,
            2130969256,
            2130969257,
            2130969297,
            2130969300,
            2130969395,
            2130969396,
            2130969397,
            2130969398,
            2130969399,
            2130969418,
            2130969419,
            2130969420)
        @JvmField
        val ATTRS_BLOCK_31 = intArrayOf(android.R.attr.textAppearance, 2130968890, 2130968891)
        @JvmField
        val ATTRS_BLOCK_32 = intArrayOf(android.R.attr.name, android.R.attr.id, android.R.attr.tag)
        @JvmField
        val ATTRS_BLOCK_33 = intArrayOf(android.R.attr.name, android.R.attr.tag)

        /**
         * Before the new span is set, any span of the same class with exactly the same start, end
         * and flags is removed. Spans that only overlap the range, or differ in flags, are left in
         * place. For example, an existing span at 2..5 is removed when replacing at 2..5 with
         * equal flags, but one at 2..6 stays.
         */
        @JvmStatic
        fun replaceSpan(spannable: Spannable, o: Any, start: Int, end: Int, flags: Int) {
            // getSpans uses the runtime class of o, so only spans of that same type are
            // candidates.
            val array = spannable.getSpans(start, end, o.javaClass)
            val size = array.size
            for (i in 0 until size) {
                val otherSpan = array[i]
                if (spannable.getSpanStart(otherSpan) == start
                    && spannable.getSpanEnd(otherSpan) == end
                    && spannable.getSpanFlags(otherSpan) == flags) {
                    spannable.removeSpan(otherSpan)
                }
            }
            spannable.setSpan(o, start, end, flags)
        }

        @JvmStatic
        fun createRtpSource(port: Int): DataSpec {
            return DataSpec(Uri.parse(Util.formatInvariant("%s:%d", "rtp://0.0.0.0", port)))
        }

        /**
         * Appends the class name, an opening brace and the identity hash in hex, as in
         * "Foo{1b6d3586"; null appends the word null. The closing brace is not appended here.
         */
        @JvmStatic
        fun appendObjectIdentity(o: Any?, stringBuilder: StringBuilder) {
            if (o == null) {
                stringBuilder.append("null")
            } else {
                var simpleName = o.javaClass.simpleName
                // Anonymous classes have an empty simple name, so the full name is used with its
                // package stripped after the last dot. For example, com.x.Outer$1 becomes Outer$1.
                if (simpleName.length <= 0) {
                    simpleName = o.javaClass.name
                    (simpleName.lastIndexOf('.')).also {
                        if (it > 0) {
                            simpleName = simpleName.substring(it + 1)
                        }
                    }
                }
                stringBuilder.append(simpleName)
                stringBuilder.append('{')
                // The identity hash is used instead of hashCode, so an overridden hashCode does
                // not change the output.
                stringBuilder.append(Integer.toHexString(System.identityHashCode(o)))
            }
        }

        @JvmStatic
        fun wrapFailure(exception: Throwable): Any {
            // The Failure is returned typed as Any, so callers receive it without its concrete
            // type.
            return Failure(exception)
        }

        /**
         * Both dimensions must be set, which here means not Int.MIN_VALUE, and within 512 wide and
         * 384 high. For example, 512x384 passes, 513x100 fails, and 300xInt.MIN_VALUE fails.
         */
        @JvmStatic
        fun isValidSize(width: Int, height: Int): Boolean {
            return (width != Int.MIN_VALUE) && (width <= 512) && (height != Int.MIN_VALUE) && (height <= 384)
        }
    }
}
