/*
 * Shows launching badges from Firestore in a list, upcoming ones first and live ones after, each
 * group in ascending launchingAt order. A one-second main-thread tick redraws the list for the
 * countdowns and, once an upcoming badge's launch time has passed, copies it into badge_leagues
 * and then sets its status to live. movedIds ties the tick to the move so each badge is sent at
 * most once per fragment instance. The tick starts in onCreateView and is removed in
 * onDestroyView.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.pririnia.hudo.Adapter.LaunchingAdapter;
import com.pririnia.hudo.Model.Launching;
import com.pririnia.hudo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LaunchingFragment extends Fragment {

    private RecyclerView recyclerView;
    private LaunchingAdapter adapter;
    private FirebaseFirestore firestore;
    /**
     * Passed to the adapter, then cleared and refilled in place rather than reassigned, with a
     * notify call after each change.
     */
    private final List<Launching> launchingList = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable refreshRunnable;
    /** Ids of the badges whose move has been sent, so a pending or failed move is not sent every second. */
    private final Set<String> movedIds = new HashSet<>();
    /**
     * Parses launchingAt in the default time zone; a value in another form throws ParseException
     * and that badge is skipped for the tick.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_launching, container, false);
        recyclerView = view.findViewById(R.id.launchingRecyclerView);
        firestore = FirebaseFirestore.getInstance();

        adapter = new LaunchingAdapter(requireContext(), launchingList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Load badges from Firestore
        loadLaunchingBadges();

        // Start countdown handler
        startCountdownHandler();

        return view;
    }

    private void loadLaunchingBadges() {
        firestore.collection("launching_badges")
                .orderBy("launchingAt", Query.Direction.ASCENDING) // sort by date
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    List<Launching> upcomingList = new ArrayList<>();
                    List<Launching> liveList = new ArrayList<>();

                    for (QueryDocumentSnapshot doc : querySnapshot) {
                        Launching launching = doc.toObject(Launching.class);
                        // The document id becomes the badge id used by movedIds and as the
                        // document id in both writes of the move.
                        launching.setBadgeId(doc.getId());

                        // Only a live status (any case) goes to the bottom group; any other value,
                        // null included, lands in the upcoming group, though the tick moves only
                        // those marked upcoming.
                        if ("live".equalsIgnoreCase(launching.getStatus())) {
                            liveList.add(launching);
                        } else {
                            upcomingList.add(launching);
                        }
                    }

                    // Clear main list and add upcoming first, then live at bottom
                    launchingList.clear();
                    launchingList.addAll(upcomingList);
                    launchingList.addAll(liveList);

                    // Notify adapter
                    adapter.notifyDataSetChanged();
                })
                .addOnFailureListener(e -> {
                    // The screen may have been left while the read was pending.
                    if (getContext() != null) Toast.makeText(getContext(),
                            "Error loading badges: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
    }

    // Live countdown handler
    private void startCountdownHandler() {
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();

                // Check each badge for launch
                for (Launching launching : new ArrayList<>(launchingList)) {
                    try {
                        Date launchDate = sdf.parse(launching.getLaunchingAt());
                        if (launchDate == null) continue;

                        // The status and time checks run before movedIds.add, so an id is recorded
                        // only when its move actually starts; add returns false for a recorded id,
                        // which blocks a resend on later ticks. The set is not cleared in
                        // onDestroyView, so this holds across view recreation while the instance
                        // lives.
                        if ("upcoming".equalsIgnoreCase(launching.getStatus()) && currentTime >= launchDate.getTime()
                                && movedIds.add(launching.getBadgeId())) {
                            // Move badge to league automatically
                            moveToBadgeLeague(launching);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Always refresh UI to show updated timers
                adapter.notifyDataSetChanged();

                // Run again after 1 sec for ticking countdown
                handler.postDelayed(this, 1000);
            }
        };
        // post runs the first tick at once rather than after a second; later ticks come from the
        // runnable reposting itself.
        handler.post(refreshRunnable);
    }

    private void moveToBadgeLeague(Launching badge) {
        // set replaces the whole badge_leagues document; quantity is stored as a long (0 when
        // missing) and a missing imageUrl as an empty string, while the other fields are written
        // as the model returns them.
        Map<String, Object> badgeData = new HashMap<>();
        badgeData.put("code", badge.getCode());
        badgeData.put("name", badge.getName());
        badgeData.put("price", badge.getPrice());
        badgeData.put("quantity", badge.getQuantity() != null ? badge.getQuantity().longValue() : 0L);
        badgeData.put("createdAt", badge.getCreatedAt());
        badgeData.put("launchingAt", badge.getLaunchingAt());
        badgeData.put("imageUrl", badge.getImageUrl() != null ? badge.getImageUrl() : "");

        // The status update starts only after the league write succeeds; if it then fails, the
        // league document exists while the launch document keeps its old status, and movedIds
        // keeps this instance from sending the move again.
        firestore.collection("badge_leagues")
                .document(badge.getBadgeId())
                .set(badgeData)
                .addOnSuccessListener(unused ->
                        firestore.collection("launching_badges")
                                .document(badge.getBadgeId())
                                .update("status", "live")
                                .addOnSuccessListener(unused2 -> {
                                    // The local status changes only after both writes succeed, so
                                    // later ticks skip the badge by status as well as by movedIds.
                                    badge.setStatus("live");
                                    adapter.notifyDataSetChanged();
                                    // The screen may have been left while the writes were pending.
                                    if (getContext() != null) Toast.makeText(getContext(),
                                            badge.getName() + " is now Live!",
                                            Toast.LENGTH_SHORT).show();
                                })
                                .addOnFailureListener(e -> {
                                    if (getContext() != null) Toast.makeText(getContext(),
                                            "Error updating launch status: " + e.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                })
                )
                .addOnFailureListener(e -> {
                    if (getContext() != null) Toast.makeText(getContext(),
                            "Error sending badge to leagues: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null && refreshRunnable != null) {
            // Stops the tick chain so no notify runs against the destroyed list view; removal
            // matches the runnable by identity.
            handler.removeCallbacks(refreshRunnable);
        }
    }
}
