/*
 * Loads a badge's price history from Firestore once and hands it to an AreaChartView. The badge id
 * comes from the "badgeId" fragment argument; without it no query is made and the placeholder
 * keeps its layout text. On success the results become three parallel lists of closes, volumes and
 * timestamps. On empty results or failure, only the placeholder text changes.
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
import com.pririnia.hudo.Utils.AreaChartView;

import java.util.ArrayList;
import java.util.List;

public class BadgePriceChartFragment extends Fragment {

    private AreaChartView areaChartView;
    private TextView tvPlaceholder;
    private FirebaseFirestore firestore;
    private String badgeId;

    public BadgePriceChartFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_badge_price_chart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        areaChartView = view.findViewById(R.id.areaChartView);
        tvPlaceholder = view.findViewById(R.id.tvChartPlaceholder);

        if (getArguments() != null) {
            badgeId = getArguments().getString("badgeId");
        }

        firestore = FirebaseFirestore.getInstance();

        if (badgeId != null) {
            loadPriceHistory(badgeId);
        }
    }

    /**
     * Reads the price_history subcollection in ascending timestamp order and keeps the first 100
     * entries, which for longer histories are the oldest 100.
     */
    private void loadPriceHistory(String badgeId) {
        firestore.collection("badge_leagues")
                .document(badgeId)
                .collection("price_history")
                .orderBy("timestamp")
                .limit(100)
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (snapshot != null && !snapshot.isEmpty()) {
                        List<Float> closes = new ArrayList<>();
                        List<Float> volumes = new ArrayList<>();
                        List<Long> timestamps = new ArrayList<>();

                        // Every document adds exactly one entry to each list, so index i refers to
                        // the same document in all three. A missing close or volume becomes 0 and
                        // a missing timestamp becomes the current time, so a document holding only
                        // close 2.5 yields 2.5, 0 and now.
                        for (QueryDocumentSnapshot doc : snapshot) {
                            Double close = doc.getDouble("close");
                            Double volume = doc.getDouble("volume");
                            Long timestamp = doc.getLong("timestamp");

                            if (close != null) closes.add(close.floatValue());
                            else closes.add(0f); // fallback

                            if (volume != null) volumes.add(volume.floatValue());
                            else volumes.add(0f);

                            if (timestamp != null) timestamps.add(timestamp);
                            else timestamps.add(System.currentTimeMillis());
                        }

                        // The placeholder is hidden only here; in the empty and failure branches
                        // it stays visible with a message.
                        tvPlaceholder.setVisibility(View.GONE);
                        areaChartView.setData(closes, volumes, timestamps);
                    } else {
                        tvPlaceholder.setText("No price history available");
                    }
                })
                .addOnFailureListener(e -> {
                    tvPlaceholder.setText("Error loading chart: " + e.getMessage());
                });
    }
}
