/*
 * Loads the closing-price history of one badge, named by the badgeId argument, and hands it to
 * BadgeBarChartView as three parallel lists of price, badge label and timestamp. The progress bar
 * and error text are switched around this single Firestore read, and without a badgeId no read is
 * made.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.pririnia.hudo.R;
import com.pririnia.hudo.Utils.BadgeBarChartView;

import java.util.ArrayList;
import java.util.List;

public class BadgeBarChartFragment extends Fragment {

    private BadgeBarChartView chartView;
    private ProgressBar progressBar;
    private TextView tvError;

    private FirebaseFirestore firestore;
    private String badgeId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_badge_bar_chart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chartView = view.findViewById(R.id.barChartView);
        progressBar = view.findViewById(R.id.barChartProgress);
        tvError = view.findViewById(R.id.barChartError);

        firestore = FirebaseFirestore.getInstance();

        // Get badgeId from arguments
        if (getArguments() != null) {
            badgeId = getArguments().getString("badgeId");
        }

        // Without a badgeId no query runs, and the progress and error views keep whatever state
        // the layout gives them.
        if (badgeId != null) {
            loadPriceHistory(badgeId);
        }
    }

    private void loadPriceHistory(String badgeId) {
        progressBar.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);

        // Ordered ascending by timestamp, so the lists reach the chart oldest first.
        firestore.collection("badge_leagues")
                .document(badgeId)
                .collection("price_history")
                .orderBy("timestamp")
                .get()
                .addOnSuccessListener(priceSnapshot -> {
                    progressBar.setVisibility(View.GONE);

                    if (priceSnapshot == null || priceSnapshot.isEmpty()) {
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText("No price history available");
                        return;
                    }

                    List<Float> prices = new ArrayList<>();
                    List<String> badges = new ArrayList<>();
                    List<Long> timestamps = new ArrayList<>();

                    for (QueryDocumentSnapshot doc : priceSnapshot) {
                        // Casting to Number accepts any numeric type, so Long and Double closes
                        // both work.
                        Number closePrice = (Number) doc.get("close");
                        Number ts = (Number) doc.get("timestamp");

                        // Entries with no close, a close of zero or less, or no timestamp are
                        // dropped. All three lists are appended together, so index i refers to the
                        // same entry in each; closes of 10, 0 and 12 give prices [10.0, 12.0].
                        if (closePrice == null || closePrice.floatValue() <= 0f || ts == null) continue;

                        prices.add(closePrice.floatValue());
                        timestamps.add(ts.longValue());
                        // A missing badge field becomes an empty label, so this list keeps the
                        // same length as the other two.
                        badges.add(doc.contains("badge") ? doc.getString("badge") : "");
                    }

                    // Reached when documents exist but every one was dropped above, which is
                    // reported differently from having no documents at all.
                    if (prices.isEmpty()) {
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText("No trades available");
                        return;
                    }

                    // Pass data to chart view
                    chartView.setData(prices, badges, timestamps);
                })
                .addOnFailureListener(e -> {
                    progressBar.setVisibility(View.GONE);
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("Error loading chart: " + e.getMessage());
                });
    }
}
