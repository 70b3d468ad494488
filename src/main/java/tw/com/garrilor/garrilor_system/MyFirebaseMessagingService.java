/*
 * Turns each incoming push into an in-process broadcast that carries the notification's title and
 * body, so whichever screen has registered for it can react.
 */
package tw.com.garrilor.garrilor_system;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each push notice's title and body on to the open screen as the local broadcast
 * chargeCarLocalBroadcast, which WebActivity and BleActivity show as a charging dialog.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages have no notification part and are dropped here without any broadcast.
        if (notification == null) {
            return;
        }
        Intent intent = new Intent("chargeCarLocalBroadcast");
        intent.putExtra("title", notification.getTitle());
        intent.putExtra("message", notification.getBody());
        // LocalBroadcastManager reaches only receivers registered through it in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
