/*
 * Parses each push message's data map into a DatingNotice and drops messages that yield null.
 * Otherwise, it prepares the notice with a live server and passes the result to
 * PushConfiguration.notifyUpdate.
 */
package app.selvifen.dating;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Turns incoming push data into a dating notice. */
public final class DatingMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        DatingNotice update = DatingNotice.fromPush(message.getData());
        if (update != null) {
            PushConfiguration.notifyUpdate(this, update.prepare(
                    this, DatingServer.live(this)));
        }
    }
}
