// Stand-in for Google Cloud Messaging (not served; needs Play services): it hands out one
// registration token per app and sender, kept until the process ends.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final Map<String, String> tokens = new HashMap<>();
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0)
            throw new IOException("MISSING_SENDER");
        String key = packageName + "/" + String.join(",", senderIds);
        synchronized (tokens) {
            if (!tokens.containsKey(key))
                tokens.put(key, UUID.randomUUID().toString());
            return tokens.get(key);
        }
    }
}
