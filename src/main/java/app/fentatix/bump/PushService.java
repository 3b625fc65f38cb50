package app.fentatix.bump;

import app.fentatix.shared.Push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Keep the token on this phone.
        Push.save(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Runs for every message; the message's contents are never read.
        Watch.now(this);
        // Let the web side know a push came in.
        Push.tell("pushArrived");
    }
}
