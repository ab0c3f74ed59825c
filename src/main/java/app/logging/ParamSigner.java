/*
 * Signs a raw map by feeding every entry into a SignatureBuilder; each key is cast to String, so a
 * key of another type throws ClassCastException.
 */
package app.logging;

import java.util.Map;
import java.util.Set;

public class ParamSigner {
	public static String sign(Map params) {
		SignatureBuilder builder = new SignatureBuilder("YOUR_API_SECRET");
		for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			builder.add(key, value);
		}
		return builder.build();
	}
}
