// Stand-in for the Azure Notification Hubs client (push service, not served): it keeps each
// registration (token and tags) in memory, under the hub's name, and returns its id.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationHub {
    public static class Registration {
        public final String id = UUID.randomUUID().toString();
        public final String token;
        public final List<String> tags;

        Registration(String token, String[] tags) {
            this.token = token;
            this.tags = Arrays.asList(tags);
        }
    }

    public static final Map<String, List<Registration>> registrations = new ConcurrentHashMap<>();
    private final String hubName;

    public NotificationHub(String hubName, String connectionString, Context context) {
        this.hubName = hubName;
    }

    public String register(String token, String... tags) {
        Registration registration = new Registration(token, tags);
        registrations.computeIfAbsent(hubName, k -> Collections.synchronizedList(new ArrayList<>())).add(registration);
        return registration.id;
    }
}
