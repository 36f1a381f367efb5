/*
 * Turns push messages that carry a notificationId data field into system notifications, and stores
 * refreshed push tokens on the signed-in user's document. For such a message it reads the
 * notifications document with that id. showIfUnread then posts it through sendNotification unless
 * the document's readBy map marks the current uid as read. The read is asynchronous, so the
 * notification appears only after it succeeds; a failed read is only logged. Messages without
 * notificationId are logged and otherwise ignored.
 */
package com.pririnia.hudo.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.R;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("FCMService", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData() != null) {
            Log.d("FCMService", "Data Payload: " + remoteMessage.getData().toString());
        }
        if (remoteMessage.getNotification() != null) {
            Log.d("FCMService", "Notification Payload - Title: " + remoteMessage.getNotification().getTitle()
                    + ", Body: " + remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();
            if (data.containsKey("notificationId")) {
                String notificationId = data.get("notificationId");
                // With no signed-in user, the read check looks up the key "guest".
                String currentUid = FirebaseAuth.getInstance().getCurrentUser() != null
                        ? FirebaseAuth.getInstance().getCurrentUser().getUid()
                        : "guest";
                Log.d("FCMService", "Notification ID received: " + notificationId + ", Current UID: " + currentUid);
                FirebaseFirestore.getInstance()
                        .collection("notifications")
                        .document(notificationId)
                        .get()
                        .addOnSuccessListener(doc -> {
                            Log.d("FCMService", "Firestore doc fetched: " + doc.getId() + ", Exists: " + doc.exists());
                            showIfUnread(doc, currentUid);
                        })
                        .addOnFailureListener(e -> {
                            Log.e("FCMService", "Failed to fetch notification: " + e.getMessage());
                        });
            }
        }
    }

    private void showIfUnread(DocumentSnapshot doc, String uid) {
        // readBy is treated as a map from uid to value. Only a value equal to Boolean true counts
        // as read, so a missing map, a missing key or any other value shows the notification.
        Map<String, Object> readBy = (Map<String, Object>) doc.get("readBy");

        if (readBy != null && Boolean.TRUE.equals(readBy.get(uid))) {
            Log.d("FCMService", "Notification already read by user: " + uid);
            return; // already read — don’t show
        }

        // Title and text come from the document's fields, not from the push payload; a missing
        // field gives null text.
        sendNotification(doc.getString("title"), doc.getString("message"));
    }

    private void sendNotification(String title, String message) {
        // This id is used both to create the channel and to build the notification, so the two
        // must stay equal.
        String channelId = "hudo_notifications";

        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
        // activities above it are closed, instead of another one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification shares this PendingIntent, so it must fire more than once.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 and later require the channel to exist before posting to it, so it is
        // created here on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Hudo Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // A time-derived id differs between posts in practice, so each notification is added
        // rather than replacing the previous one.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d("FCMService", "FCM Token refreshed");
        // Save token to Firestore for this user
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Reached only with a signed-in user; otherwise the new token is not stored.
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            // update fails when the users document does not exist, and that failure is only
            // logged.
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(uid)
                    .update("fcmToken", token)
                    .addOnSuccessListener(aVoid -> Log.d("FCMService", "Token saved for user: " + uid))
                    .addOnFailureListener(e -> Log.e("FCMService", "Failed to save token: " + e.getMessage()));
        }
    }
}
