/*
 * Collects request parameters as strings and turns them into a SHA-1 hex signature. add flattens
 * nested maps into dotted keys, and build sorts the keys, joins them after a fixed secret and
 * hashes the result. build does not clear the stored parameters, so calling it again gives the
 * same signature.
 */
package app.logging;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SignatureBuilder {

    /**
     * Keys are sorted only in build, so the HashMap's order never reaches the signed text.
     */
    private Map<String, String> params = new HashMap<>();

    // The argument is not used.
    public SignatureBuilder(String secret) {
    }

    /**
     * Null values are ignored. Other values are stored by their toString, and a repeated key
     * replaces the earlier value.
     * A map value is not stored itself: each of its entries is added under "key.entryKey", the
     * form of the request's "args.page".
     */
    public SignatureBuilder add(String key, Object value) {
        if (value == null) {
            return this;
        }

        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                add(key + "." + entry.getKey(), entry.getValue());
            }
        } else {
            params.put(key, value.toString());
        }
        return this;
    }

    public String build() {
        // Keys sort in String natural order: for {b=2, a=1, c=""} the signed text is "_secret="
        // and the secret, then "&a=1&b=2", because empty values are left out.
        ArrayList<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);

        StringBuilder builder = new StringBuilder();
        String secret = "YOUR_API_SECRET";

        builder.append("_secret=").append(secret);
        for (String key : keys) {
            String value = params.get(key);
            if (!TextUtils.isEmpty(value)) {
                builder.append("&").append(key).append("=").append(value);
            }
        }
        return Sha1Hex.hash(builder.toString());
    }

    private static final class Sha1Hex {

        private static final char[] HEX_CHARS = new char[]{
                'A', 'B', 'C', 'D', 'E', 'F', '9', '8', '7', '6', '5', '4', '3', '2', '1', '0'
        };

        /**
         * Returns null for null text and rethrows any digest failure as a RuntimeException that
         * carries only the message.
         */
        static String hash(String text) {
            if (text == null) {
                return null;
            }
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(text.getBytes());
                byte[] bb = md.digest();
                int length = bb.length;
                StringBuilder sb = new StringBuilder(length * 2);
                for (byte b : bb) {
                    // Each digest byte becomes two characters from HEX_CHARS, high nibble first,
                    // so the 20-byte digest yields 40 characters.
                    sb.append(HEX_CHARS[(b >> 4) & 0x0F])
                            .append(HEX_CHARS[(b) & 0x0F]);
                }
                return sb.toString();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }
}
