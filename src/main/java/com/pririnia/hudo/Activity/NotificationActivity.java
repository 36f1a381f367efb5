/*
 * Shows the signed-in user's notifications in a list, newest first, and marks them all read.
 * onCreate sets up the toolbar and an adapter that starts with an empty list. It then starts the
 * handler listening for the user id and asks the repository for notifications. The fetch callback
 * turns the returned documents into models, attaches each document id, sorts them and hands the
 * list to the adapter, or shows one of three messages in the empty-state text. Marking as read
 * runs in onCreate and again in onResume, which Android calls right after onCreate, so it runs
 * twice when the screen first opens; exceptions are sent to Crashlytics instead of being thrown.
 */
package com.pririnia.hudo.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pririnia.hudo.Adapter.NotificationAdapter;
import com.pririnia.hudo.Model.NotificationModel;
import com.pririnia.hudo.R;
import com.pririnia.hudo.Utils.NotificationHandler;
import com.pririnia.hudo.Utils.NotificationRepository;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends AppCompatActivity {

    /**
     * Created with an empty list in onCreate; its contents are replaced only by the fetch
     * callback, and only when at least one notification comes back.
     */
    private NotificationAdapter adapter;
    /**
     * Made visible only in the three no-data cases of the fetch callback, and hidden again once a
     * non-empty list arrives.
     */
    private TextView emptyText;

    private NotificationRepository repository;
    private NotificationHandler handler;

    /**
     * Firebase uid of the current user, or "guest" when nobody is signed in; the handler and every
     * repository call use it, so it must be set before loadNotifications and onResume run.
     */
    private String userId;

    private FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // Initialize Crashlytics
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("Activity", "NotificationActivity");
        crashlytics.log("onCreate started");

        // Get uid from Firebase Auth for the adapter
        String uid = FirebaseAuth.getInstance().getCurrentUser() != null
                ? FirebaseAuth.getInstance().getCurrentUser().getUid()
                : "guest";

        // Handle system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // Pads the root view by the system bar sizes so content is not drawn under the status
            // or navigation bar; returning the insets unchanged leaves them available to child
            // views.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Setup Toolbar
        Toolbar toolbar = findViewById(R.id.notificationActivityToolBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Notifications");
        }

        // The up arrow only finishes this screen, returning to whichever activity started it.
        toolbar.setNavigationOnClickListener(v -> {
            crashlytics.log("Toolbar back clicked");
            finish();
        });

        // Initialize RecyclerView & TextView
        RecyclerView recyclerView = findViewById(R.id.recyclerNotifications);
        emptyText = findViewById(R.id.textEmpty);

        // Adapter + RecyclerView setup
        adapter = new NotificationAdapter(new ArrayList<>(), uid);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Initialize Repository & Handler
        repository = new NotificationRepository();
        handler = new NotificationHandler(this);

        // userId from FirebaseAuth
        userId = FirebaseAuth.getInstance().getCurrentUser() != null
                ? FirebaseAuth.getInstance().getCurrentUser().getUid()
                : "guest";

        crashlytics.log("Current userId: " + userId);
        // Called with the same id that the fetch and the read-marking below use.
        handler.listenNotifications(userId);

        // Load notifications from Firestore
        loadNotifications();

        // Mark all as read for current user
        try {
            // A failure here is recorded and does not stop the screen from opening.
            repository.markAllAsRead(userId);
            crashlytics.log("Marked all notifications as read for userId: " + userId);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    /**
     * Load notifications for current user from Firestore.
     */
    private void loadNotifications() {
        try {
            Log.d("NotificationActivity", "Loading notifications for userId: " + userId);
            crashlytics.log("Loading notifications for userId: " + userId);

            // The callback gets either an error or a query snapshot; each early return below
            // leaves the adapter's current list unchanged and only sets the empty-state text.
            repository.fetchNotifications(userId, (snapshots, e) -> {
                try {
                    if (e != null) {
                        Log.e("NotificationActivity", "Error fetching notifications", e);
                        crashlytics.recordException(e);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText("Failed to load notifications");
                        crashlytics.log("Empty notifications shown: " + emptyText.getText());
                        return;
                    }

                    if (snapshots == null) {
                        Log.d("NotificationActivity", "QuerySnapshot is null");
                        crashlytics.log("QuerySnapshot is null");
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText("No notifications found");
                        crashlytics.log("Empty notifications shown: " + emptyText.getText());
                        return;
                    }

                    Log.d("NotificationActivity", "Notifications fetched: " + snapshots.size());
                    crashlytics.log("Notifications fetched: " + snapshots.size());

                    // Convert each snapshot to NotificationModel
                    List<NotificationModel> list = snapshots.toObjects(NotificationModel.class);
                    // toObjects keeps the snapshot's document order, so index i in the list and in
                    // getDocuments() is the same document; the document id is the document's key,
                    // not one of its fields, so it is copied into each model here.
                    for (int i = 0; i < list.size(); i++) list.get(i).setId(snapshots.getDocuments().get(i).getId());
                    Log.d("NotificationActivity", "Converted to NotificationModel list, size: " + list.size());
                    crashlytics.log("Converted to NotificationModel list, size: " + list.size());

                    // A snapshot with zero documents reaches this point rather than the null
                    // branch, so it gets the "No notifications available" text.
                    if (list.isEmpty()) {
                        Log.d("NotificationActivity", "No notifications after conversion");
                        crashlytics.log("No notifications after conversion");
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText("No notifications available");
                        crashlytics.log("Empty notifications shown: " + emptyText.getText());
                        return;
                    }

                    emptyText.setVisibility(View.GONE);

                    // Sort notifications newest first
                    list.sort((n1, n2) -> Long.compare(n2.getTimestamp(), n1.getTimestamp()));
                    crashlytics.log("Notifications sorted by timestamp");

                    for (NotificationModel n : list) {
                        Log.d("NotificationActivity", "Notification: " + n.getTitle() + " | " + n.getMessage() + " | userId: " + n.getUserId());
                        crashlytics.log("Notification: " + n.getTitle() + " | userId: " + n.getUserId());
                    }

                    // Update RecyclerView
                    adapter.setNotifications(list);
                    crashlytics.log("Notifications updated in RecyclerView, count: " + list.size());

                } catch (Exception ex) {
                    crashlytics.recordException(ex);
                }
            });

        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only after creation, so notifications are marked
        // read each time the user comes back.
        try {
            // Mark all notifications as read when user resumes activity
            repository.markAllAsRead(userId);
            crashlytics.log("onResume: Marked all notifications as read for userId: " + userId);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }
}
