/*
 * Loads a badge's price history from Firestore once and draws it as a sparkline. The badge id is
 * read from the "badgeId" argument; if it is missing, the placeholder says so and no query runs.
 * Closing prices and timestamps go to SparklineView as two parallel lists, built only from
 * documents that carry both values.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.pririnia.hudo.R;
import com.pririnia.hudo.Utils.SparklineView;

import java.util.ArrayList;
import java.util.List;

public class BadgeSparkleChartFragment extends Fragment {

    private SparklineView sparklineView;
    private TextView tvPlaceholder;
    private FirebaseFirestore firestore;
    private String badgeId;

    public BadgeSparkleChartFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_badge_sparkle_chart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sparklineView = view.findViewById(R.id.sparklineView);
        tvPlaceholder = view.findViewById(R.id.tvChartPlaceholder);

        if (getArguments() != null) {
            badgeId = getArguments().getString("badgeId");
        }

        firestore = FirebaseFirestore.getInstance();

        if (badgeId != null) {
            loadPriceHistory(badgeId);
        } else {
            tvPlaceholder.setText("No badge selected");
        }
    }

    /**
     * Runs the same query as the area chart: ascending by timestamp, keeping the first 100
     * documents.
     */
    private void loadPriceHistory(String badgeId) {
        firestore.collection("badge_leagues")
                .document(badgeId)
                .collection("price_history")
                .orderBy("timestamp")
                .limit(100)
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (snapshot == null || snapshot.isEmpty()) {
                        tvPlaceholder.setText("No price history available");
                        return;
                    }

                    List<Float> prices = new ArrayList<>();
                    List<Long> timestamps = new ArrayList<>();

                    for (QueryDocumentSnapshot doc : snapshot) {
                        // Fields are read as Number, so both Long and Double values are accepted.
                        // A document missing close or timestamp is skipped entirely, which keeps
                        // the two lists the same length: three documents, one without a timestamp,
                        // give two points.
                        Number close = (Number) doc.get("close");
                        Number ts = (Number) doc.get("timestamp");
                        if (close != null && ts != null) {
                            prices.add(close.floatValue());
                            timestamps.add(ts.longValue());
                        }
                    }

                    // This branch differs from the empty-snapshot case: documents existed, but
                    // none had both fields.
                    if (!prices.isEmpty()) {
                        tvPlaceholder.setVisibility(View.GONE);
                        sparklineView.setChartData(prices, timestamps);
                    } else {
                        tvPlaceholder.setText("No price data found");
                    }

                })
                .addOnFailureListener(e -> {
                    tvPlaceholder.setText("Error loading chart: " + e.getMessage());
                });
    }
}
