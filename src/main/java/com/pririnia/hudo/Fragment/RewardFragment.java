/*
 * Shows the signed-in user's reward points, level and progress, plus a history list, kept current
 * by two Firestore snapshot listeners under rewards/<phone number>. The summary listener fills the
 * text views and progress bar from one document. The history listener rebuilds the adapter list
 * from a date-ordered subcollection. With no signed-in user the view is returned without
 * listeners, adapter or redeem handler, and onDestroyView removes only the listeners that exist.
 */
package com.pririnia.hudo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.pririnia.hudo.Activity.RedeemActivity;
import com.pririnia.hudo.Adapter.RewardHistoryAdapter;
import com.pririnia.hudo.Model.RewardHistory;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.List;

public class RewardFragment extends Fragment {

    private TextView tvRewardPoints, tvRewardLevel;
    private ProgressBar progressLevel;
    private Button btnRedeem;
    private RecyclerView recyclerRewardHistory;

    private FirebaseFirestore firestore;
    private FirebaseUser currentUser;

    private RewardHistoryAdapter adapter;
    /**
     * Backing list for the adapter, created only when a user is signed in. The history listener
     * clears and refills it in place.
     */
    private List<RewardHistory> historyList;

    // Keep references to remove listeners when fragment is destroyed
    private ListenerRegistration summaryListener;
    /**
     * Both registrations stay null if no user was signed in, so onDestroyView checks each one.
     */
    private ListenerRegistration historyListener;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reward, container, false);

        // Initialize Views
        tvRewardPoints = view.findViewById(R.id.tvRewardPoints);
        tvRewardLevel = view.findViewById(R.id.tvRewardLevel);
        progressLevel = view.findViewById(R.id.progressLevel);
        btnRedeem = view.findViewById(R.id.btnRedeem);
        recyclerRewardHistory = view.findViewById(R.id.recyclerRewardHistory);

        firestore = FirebaseFirestore.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Returning here leaves the history list, adapter and redeem click unset; the layout keeps
        // its default values.
        if (currentUser == null) {
            Toast.makeText(getContext(), "User not logged in", Toast.LENGTH_SHORT).show();
            return view;
        }

        // Setup RecyclerView
        historyList = new ArrayList<>();
        adapter = new RewardHistoryAdapter(historyList);
        recyclerRewardHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerRewardHistory.setAdapter(adapter);

        // Load real-time data
        listenRewardSummary();
        // Both listeners build their paths from currentUser's phone number, so they are registered
        // only after the null check above.
        listenRewardHistory();

        // Redeem button click
        btnRedeem.setOnClickListener(v ->
                startActivity(new Intent(requireContext(), RedeemActivity.class))
        );

        return view;
    }

    /**
     * Listens to rewards/<phone>/summary/main; each change redraws the points, level and progress.
     */
    private void listenRewardSummary() {
        summaryListener = firestore.collection("rewards")
                .document(currentUser.getPhoneNumber())
                .collection("summary")
                .document("main")
                .addSnapshotListener((snapshot, error) -> {

                    // An error or a missing document leaves the last shown values in place.
                    if (error != null || snapshot == null || !snapshot.exists()) return;

                    // Missing fields fall back to 0 points, level Bronze and 0 progress.
                    long totalPoints = snapshot.contains("totalPoints") ? snapshot.getLong("totalPoints") : 0L;
                    String level = snapshot.contains("level") ? snapshot.getString("level") : "Bronze";
                    long progress = snapshot.contains("progress") ? snapshot.getLong("progress") : 0L;

                    // Clamp progress between 0 and 100
                    progress = Math.min(Math.max(progress, 0L), 100L);

                    // Progress has already been clamped, so a stored 150 shows as 100 and -5 shows
                    // as 0, keeping the bar within 0 to 100.
                    tvRewardPoints.setText(totalPoints + " Points");
                    tvRewardLevel.setText("Level: " + level);
                    progressLevel.setProgress((int) progress);
                });
    }

    /**
     * Lists history entries newest date first, and each snapshot rebuilds the whole list.
     */
    private void listenRewardHistory() {
        historyListener = firestore.collection("rewards")
                .document(currentUser.getPhoneNumber())
                .collection("history")
                .orderBy("date", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshots, error) -> {

                    // On error the list is left untouched, unlike a snapshot with no documents,
                    // which clears it.
                    if (error != null) return;

                    historyList.clear();

                    if (snapshots != null) {
                        for (QueryDocumentSnapshot doc : snapshots) {
                            try {
                                // A document that fails to map to RewardHistory is printed and
                                // skipped, so one bad entry does not hide the rest.
                                RewardHistory item = doc.toObject(RewardHistory.class);
                                historyList.add(item);
                            } catch (Exception e) {
                                e.printStackTrace(); // log parsing issues
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Prevent memory leaks
        if (summaryListener != null) summaryListener.remove();
        // Removing both registrations stops snapshot callbacks from writing to views after the
        // view is destroyed.
        if (historyListener != null) historyListener.remove();
    }
}
