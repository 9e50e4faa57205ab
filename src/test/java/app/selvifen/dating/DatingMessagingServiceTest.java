package app.selvifen.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import app.selvifen.dating.backend.BackendStub;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push message as the push service hands it to DatingMessagingService, for a subscribed app. */
@RunWith(RobolectricTestRunner.class)
public class DatingMessagingServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStub.start();
    }

    @Before
    public void subscribed() {
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushConfiguration.preferences(application).edit().putBoolean(PushConfiguration.SUBSCRIBED, true).commit();
        notifications = Shadows.shadowOf(application.getSystemService(NotificationManager.class));
    }

    private void push(String expiresAt) {
        Robolectric.buildService(DatingMessagingService.class).create().get().onMessageReceived(new RemoteMessage(Map.of(
                "type", "dating_update", "notification_id", "n-7", "expires_at", expiresAt, "profile_id", "3")));
    }

    @Test
    public void pushPostsTheProfileNotice() {
        push(String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        Notification posted = notifications.getNotification(1);
        assertEquals("Новая анкета · Екатерина", posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void pushWithABadExpiryIsDropped() {
        push("soon");
        push("0");
        assertEquals(0, notifications.size());
    }
}
