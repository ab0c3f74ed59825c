/*
 * Checks request signing and the device uid under Robolectric. ParamSigner.sign is compared with a
 * digest the test builds itself. UidProvider.getUid is read three ways: from nothing, from its
 * in-memory cache and from shared preferences. The uid test clears a static cache field by
 * reflection, so its result never depends on an earlier test's cached value.
 */
package app.logging

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class RequestParamsTest {
    private val context = RuntimeEnvironment.getApplication()

    // "c" comes before "ba" in hash order
    @Test
    fun signSortsKeysDropsEmptyAndNullValuesAndUsesItsOwnAlphabet() {
        // The expected signature is the SHA-1 of the "_secret" pair followed by the remaining
        // pairs in key order, written as 40 lowercase hex digits, two for each of the digest's 20
        // bytes.
        val hex = MessageDigest.getInstance("SHA-1").digest("_secret=YOUR_API_SECRET&ba=2&c=3".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Each hex digit is swapped for the character at the same index in the other alphabet, so
        // '0' becomes 'A' and 'f' becomes '0'.
        val expected = hex.map { "ABCDEF9876543210"["0123456789abcdef".indexOf(it)] }.joinToString("")
        // The keys are inserted as c, e, ba, n, so a match shows that keys are sorted rather than
        // kept in insertion order, and that the empty "e" and null "n" leave no pair.
        assertEquals(expected, ParamSigner.sign(linkedMapOf("c" to "3", "e" to "", "ba" to "2", "n" to null)))
    }

    // The request's own keys name nested arguments "args.page" and so on.
    @Test
    fun aMapValueIsSignedAsItsEntriesUnderTheDottedKey() {
        // The nested Int 2 must sign the same as the flat string "2", so nested values end up as
        // text under the dotted key.
        assertEquals(ParamSigner.sign(mapOf("args.page" to "2", "c" to "3")),
            ParamSigner.sign(mapOf("args" to mapOf("page" to 2), "c" to "3")))
    }

    @Test
    fun uidIsMadeOnceStoredAndReadBack() {
        // cachedUid is static, hence set(null, ...); clearing it makes getUid go past its
        // in-memory copy.
        val cache = UidProvider::class.java.getDeclaredField("cachedUid").apply { isAccessible = true }
        cache.set(null, null)
        val uid = UidProvider.getUid(context)
        // The uid has 50 characters: 32 lowercase hex, then 13 digits, then 5 letters or digits.
        assertTrue(uid.matches(Regex("[0-9a-f]{32}\\d{13}[A-Za-z0-9]{5}")))
        assertEquals(uid, context.getSharedPreferences("fcm", 0).getString("uid", null))
        // With the cache cleared again, the next call can only find the uid in the "fcm"
        // preferences, so equality proves it is read back rather than made anew.
        cache.set(null, null)
        assertEquals(uid, UidProvider.getUid(context))
    }
}
