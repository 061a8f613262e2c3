/*
 * Returns a random UUID string that is generated on the first call and saved in preferences under
 * a fixed key. Later calls return the same value while that preference stays non-empty.
 */
package com.garbemex.ina.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class UUIDUtils {

    public static String getUniqueUUID(Context context) {
        final String UUID_KEY_V = "UUID_KEY_V";
        String uuid = PrefUtils.getPrefString(UUID_KEY_V, null, context);
        if( TextUtils.isEmpty( uuid)) {
            uuid = UUID.randomUUID().toString();
            PrefUtils.setPrefString(UUID_KEY_V, uuid, context);
        }
        return uuid;
    }
}
