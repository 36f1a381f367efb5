/*
 * Reads and updates per-user notifications in the Firestore "notifications" collection, where a
 * document targets either one user id or all users through the value "all". The one-shot fetch and
 * the live listener run the same query, newest timestamp first, and pass the raw snapshot to the
 * caller's EventListener. Read state is kept per user in a readBy map inside each document, which
 * markAsRead and markAllAsRead set through dotted field paths. The write methods report their
 * outcome only through the log.
 */
package com.pririnia.hudo.Utils;

import android.util.Log;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.pririnia.hudo.Model.NotificationModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NotificationRepository {

    private static final String TAG = "NotificationRepo";

    /**
     * Both fields are built once per instance, and every method works on this one collection
     * reference.
     */
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance() ;
    private final CollectionReference notifRef = firestore.collection("notifications") ;


    public void addNotification(NotificationModel notification) {
        notifRef.add(notification)
                .addOnSuccessListener(doc ->
                        Log.d(TAG, "Notification added: " + doc.getId())
                )
                .addOnFailureListener(e ->
                        Log.e(TAG, "Add failed: " + e.getMessage())
                );
    }

    public void fetchNotifications(String userId, EventListener<QuerySnapshot> callback) {
        // whereIn matches documents addressed to this user or to "all". The results come newest
        // first by timestamp.
        notifRef.whereIn("userId", Arrays.asList(userId, "all"))
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(task -> {
                    // On success the whole result goes to the callback with a null error, and the
                    // callback runs even when the result has no documents.
                    if (task.isSuccessful() && task.getResult() != null) {
                        for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                            NotificationModel model = doc.toObject(NotificationModel.class);
                            if (model != null) {
                                model.setId(doc.getId());
                            }
                        }
                        callback.onEvent(task.getResult(), null);
                        return;
                    }
                    // Failure path: the callback gets a null snapshot, plus the task's exception
                    // only when it is a FirebaseFirestoreException, otherwise null for both.
                    callback.onEvent(null, task.getException() instanceof FirebaseFirestoreException ? (FirebaseFirestoreException) task.getException() : null);
                });
    }



    /**
     * Returns the registration so the caller can remove the listener later. Snapshots and errors
     * are forwarded as they come, and a null snapshot on error skips the per-document loop.
     */
    public ListenerRegistration listenNotifications(String userId, EventListener<QuerySnapshot> callback) {
        return notifRef.whereIn("userId", Arrays.asList(userId, "all"))
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshots, e) -> {
                    if (snapshots != null) {
                        for (DocumentSnapshot doc : snapshots.getDocuments()) {
                            NotificationModel model = doc.toObject(NotificationModel.class);
                            if (model != null) {
                                model.setId(doc.getId());
                            }
                        }
                    }
                    callback.onEvent(snapshots, e);
                });
    }



    public void markAsRead(String notificationId, String userId) {
        Map<String, Object> updates = new HashMap<>();
        // The dotted key sets only this user's entry inside readBy and leaves other users' flags
        // alone; for example, user "u1" writes readBy.u1 = true. update fails if the document does
        // not exist.
        updates.put("readBy." + userId, true);

        notifRef.document(notificationId)
                .update(updates)
                .addOnSuccessListener(aVoid ->
                        Log.d(TAG, "Notification marked as read by user: " + userId)
                )
                .addOnFailureListener(e ->
                        Log.e(TAG, "Failed to mark as read: " + e.getMessage())
                );
    }


    public void markAllAsRead(String userId) {
        // This query has no ordering. Each matching document gets its own separate update, so some
        // may succeed while others fail, and the success log is written before those updates
        // finish.
        notifRef.whereIn("userId", Arrays.asList(userId, "all"))
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (snapshot.isEmpty()) return;
                    for (DocumentSnapshot doc : snapshot.getDocuments()) {
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("readBy." + userId, true);
                        doc.getReference().update(updates);
                    }
                    Log.d(TAG, "All notifications marked as read by user: " + userId);
                })
                .addOnFailureListener(e ->
                        Log.e(TAG, "Failed to mark all notifications as read: " + e.getMessage())
                );
    }



    public void listenUnreadCount(String userId, EventListener<QuerySnapshot> callback) {
        // Unread means readBy.<userId> is stored as false, so a document with no entry for this
        // user is not matched. The callback receives the matching documents, and the count is
        // their number.
        notifRef.whereIn("userId", Arrays.asList(userId != null ? userId : "guest", "all"))
                .whereEqualTo("readBy." + userId, false)
                .addSnapshotListener(callback);
    }



}
