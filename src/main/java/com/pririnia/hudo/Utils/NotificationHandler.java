/*
 * Shows a long toast for each notification the repository reports as newly added, provided its
 * delivery value contains "in_app". listenNotifications hands the repository a snapshot callback
 * for the given uid. That callback ignores errors and the first snapshot, then converts each
 * change into a NotificationModel carrying its document id.
 */
package com.pririnia.hudo.Utils;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.firestore.DocumentChange;
import com.pririnia.hudo.Model.NotificationModel;

public class NotificationHandler {
    private final NotificationRepository repository;
    private final Context context;

    public NotificationHandler(Context context) {
        this.context = context;
        this.repository = new NotificationRepository();
    }

    public void listenNotifications(String uid) {
        // An array holds the flag because the lambda cannot reassign a local variable.
        boolean[] initial = {true};
        repository.listenNotifications(uid,(snapshot, e) -> {
            if (e != null || snapshot == null) return;
            // The first snapshot reports every existing document as ADDED; it is skipped, so only
            // notifications added after listening starts are toasted.
            if (initial[0]) {
                initial[0] = false;
                return;
            }

            for (DocumentChange change : snapshot.getDocumentChanges()) {
                NotificationModel notif = change.getDocument().toObject(NotificationModel.class);
                notif.setId(change.getDocument().getId());

                // Modified and removed documents are converted but never shown.
                if (change.getType() == DocumentChange.Type.ADDED) {
                    showInAppNotification(notif);
                }
            }
        });
    }

    private void showInAppNotification(NotificationModel notif) {
        if (notif.getDelivery() != null && notif.getDelivery().contains("in_app")) {
            Toast.makeText(context,
                    notif.getTitle() + "\n" + notif.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
