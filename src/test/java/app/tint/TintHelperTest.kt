/*
 * Checks that TintHelper.createTintFilter picks the tint color for the drawable's current state,
 * and that it returns no filter when no mode is given.
 */
package app.tint

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TintHelperTest {
    @Test
    fun filterTakesTheColorOfTheDrawableStateAndNeedsTintAndMode() {
        val pressed = android.R.attr.state_pressed
        // Pressed maps to red, and the empty state set, which matches any state, maps to blue; a
        // pressed drawable must therefore get red.
        val tint = ColorStateList(arrayOf(intArrayOf(pressed), intArrayOf()), intArrayOf(Color.RED, Color.BLUE))
        val drawable = ColorDrawable().apply { state = intArrayOf(pressed) }
        // PorterDuffColorFilter compares by color and mode, so two separately built filters can be
        // equal.
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
            TintHelper.createTintFilter(drawable, tint, PorterDuff.Mode.SRC_IN))
        assertNull(TintHelper.createTintFilter(drawable, tint, null))
    }
}
