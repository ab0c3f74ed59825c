/*
 * Produces the lowercase hex MD5 of two strings joined together: md5 hashes the joined string's
 * bytes in the platform default charset, and toHex writes each of the 16 digest bytes as two
 * characters.
 */
package app.logging;

import java.security.MessageDigest;

public class Md5Util {

    private static final String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    /**
     * Hashes the bytes of str + str2 (string concatenation), as lowercase hex. Returns null
     * if hashing throws.
     */
    public static String md5(String str, String str2) {
        String s = str + str2;
        String resultString = null;
        try {
            resultString = new String(s);
            MessageDigest md = MessageDigest.getInstance("MD5");
            resultString = toHex(md.digest(resultString.getBytes()));
        } catch (Exception expn) {
        }
        return resultString;
    }

    private static String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so adding 256 turns -1 into 255, which splits into 15 and 15
            // and prints as "ff".
            int iRet = bytes[i];
            if (iRet < 0) {
                iRet += 256;
            }
            int iD1 = iRet / 16;
            int iD2 = iRet % 16;
            buffer.append(HEX_DIGITS[iD1]+HEX_DIGITS[iD2]);
        }

        return buffer.toString();
    }
}
