/*
 * Gives the app one persistent ID. It is kept in a static field and in the "fcm" preferences under
 * "uid", and a new one is made only when both are empty.
 */
package app.logging;

import android.content.Context;
import android.text.TextUtils;

import java.util.Random;
import java.util.UUID;

public class UidProvider {

    private static String cachedUid;

    public static String getUid(Context context) {
        if (TextUtils.isEmpty(cachedUid)) {
            String uid = context.getSharedPreferences("fcm", Context.MODE_PRIVATE)
                    .getString("uid", null);

            // A new ID is the UUID's 32 hex digits with the dashes removed, then the current time
            // in decimal milliseconds, then 5 random letters or digits.
            if (TextUtils.isEmpty(uid)) {
                String u = UUID.randomUUID().toString();
                u = u.replace("-", "");
                u = u + System.currentTimeMillis();

                Random random = new Random();
                StringBuffer sb = new StringBuffer();
                String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
                for (int i = 0; i < 5; i++) {
                    int number = random.nextInt(62);
                    sb.append(str.charAt(number));
                }
                u = u + sb.toString();
                uid = u;
                // commit writes synchronously, so the ID is stored before this method returns.
                context.getSharedPreferences("fcm", Context.MODE_PRIVATE)
                        .edit()
                        .putString("uid", uid)
                        .commit();
            }
            cachedUid = uid;
        }
        AppLog.debug("goto", "UID: " + cachedUid);
        return cachedUid;
    }
}
