/*
 * Creates a high-importance channel with a custom sound, lights and vibration, then posts a
 * notification through it for each added document. listenNotifications removes any earlier
 * listener first, so at most one registration is active. It reads the user id at call time, so a
 * later sign-in is picked up only when it is called again. Each post raises badgeCount, shown as
 * the notification number, until resetBadgeCount sets it back to zero.
 */
package com.pririnia.hudo.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.R;

import java.util.Arrays;

/**
 * Posts a system notification for every notification added for the signed-in user (or "guest") or
 * for "all", listening from construction onward.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "user_notifications_channel";
    private static final String CHANNEL_NAME = "User Notifications";
    /**
     * Counts notifications posted since construction or the last resetBadgeCount; every post from
     * this instance shares it.
     */
    private int badgeCount = 0;
    private FirebaseFirestore db;
    private Context context;
    /**
     * Handle of the active snapshot listener, used by stopListening to detach it.
     */
    private ListenerRegistration registration;
    public NotificationHelper(Context context) {
        this.context = context;
        this.db = FirebaseFirestore.getInstance();
        createNotificationChannel();
        // The listener starts in the constructor; listenNotifications starts it again for the
        // user signed in now, and stopListening ends it.
        listenNotifications();
    }
    public void listenNotifications() {
        stopListening();
        String userId = FirebaseAuth.getInstance().getCurrentUser() != null
                ? FirebaseAuth.getInstance().getCurrentUser().getUid() : "guest";
        boolean[] initial = {true};
        // Matches documents whose userId is this user's id or "all", so broadcast notifications
        // reach every user.
        registration = db.collection("notifications")
                .whereIn("userId", Arrays.asList(userId, "all"))
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .addSnapshotListener((snapshots, e) -> {
                    if (e != null || snapshots == null) return;
                    // The first snapshot lists the notifications that already exist; none is posted.
                    if (initial[0]) {
                        initial[0] = false;
                        return;
                    }

                    // Only additions are posted; edits and deletions in later snapshots are
                    // ignored.
                    for (DocumentChange dc : snapshots.getDocumentChanges()) {
                        if (dc.getType() == DocumentChange.Type.ADDED) {
                            String title = dc.getDocument().getString("title");
                            String message = dc.getDocument().getString("message");
                            showNotification(title, message);
                        }
                    }
                });
    }
    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Android 8.0 there are no channels and this does nothing; sound, lights and
        // vibration then come from the builder in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Admin messages channel");
            channel.enableLights(true);
            channel.enableVibration(true);
            // On Android 8.0 and later the channel's sound is used instead of the builder's, and
            // it cannot be changed once the channel has been created.
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound), null);
            manager.createNotificationChannel(channel);
        }
    }
    private void showNotification(String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound);

        // The count is raised before use, so with badgeCount at 2 the next post shows 3.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_notifications_active_24)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(++badgeCount) // Badge count increase
                .setLights(0xFFFF0000, 300, 1000)                // red LED
                .setVibrate(new long[]{0, 500, 200, 500});        // vibrate pattern

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // A time-derived id differs between posts in practice, so notifications stack rather than
        // replace one another.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
    public void resetBadgeCount() {
        // Only later notifications get the restarted number; those already posted keep theirs.
        badgeCount = 0;
    }
    public void stopListening() {
        // Nothing is posted after this until listenNotifications is called again.
        if (registration != null) registration.remove();
    }



}
