/*
 * Checks that a notification registration call registers the GCM token with the hub under the
 * given tag. The registration completes off the main thread, so the test polls the hub's recorded
 * registrations.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.util.List;

import org.junit.Test;

public class PushTest extends EngineTest {
    @Test
    public void registrationIsMadeUnderTheTagForTheGcmToken() throws Exception {
        MainActivity.callNotificationRegistration("class-3A");
        idle();
        List<NotificationHub.Registration> registrations = null;
        // Polls up to 100 times at 50 ms, about five seconds, until the hub named in
        // NotificationSettings has a registration list.
        for (int i = 0; i < 100 && registrations == null; i++, Thread.sleep(50))
            registrations = NotificationHub.registrations.get(NotificationSettings.HubName);
        assertEquals(1, registrations.size());
        assertEquals(List.of("class-3A"), registrations.get(0).tags);
        assertEquals(GoogleCloudMessaging.getInstance(app).register(NotificationSettings.SenderId),
                registrations.get(0).token);
    }
}
