/*
 * Scales a count down by a divisor and prints it to a fixed number of decimals, e.g. 1999 / 1000
 * to 1 decimal with mode 1 gives 1.9.
 */
package app.collection

import java.math.BigDecimal
import java.math.RoundingMode

/** Counts shown in units (k, 万): value / divisor to `scale` decimals, e.g. 123456 / 10000 → 12.3. */
object CountFormatter {
    /** roundingMode is a BigDecimal.ROUND_* value (1 = DOWN). */
    @JvmStatic
    fun format(divisor: Int, value: BigDecimal, scale: Int, roundingMode: Int, out: StringBuilder): StringBuilder =
        out.append(value.divide(BigDecimal(divisor), scale, RoundingMode.valueOf(roundingMode)))

    /**
     * Same result as a String, built in a fresh StringBuilder.
     */
    @JvmStatic
    fun format(divisor: Int, value: BigDecimal, scale: Int, roundingMode: Int): String =
        format(divisor, value, scale, roundingMode, StringBuilder()).toString()
}
