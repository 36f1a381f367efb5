/*
 * Shows one badge league entry with a chart area beneath it. The badge comes from the fragment
 * arguments (badgeId, badgeName, badgeCode). When an ID is present, a Firestore snapshot listener
 * on badge_leagues/{id} keeps a one-item list current, and a price chart child fragment is placed
 * in contentContainer. The three buttons swap that child for a price, sparkline or bar chart, each
 * given the same badge arguments. The listener is registered in onViewCreated and removed in
 * onDestroyView.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Adapter.BadgeLeagueAdapter;
import com.pririnia.hudo.Model.BadgeLeagueModel;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.List;

public class ChartFragment extends Fragment {

    private Button btnPriceChart, btnSparkline, btnBarChart;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout errorState;
    private TextView tvError;
    private BadgeLeagueAdapter adapter;
    /**
     * Stays null until a badge ID is known, so onDestroyView checks it before calling remove.
     */
    private ListenerRegistration badgeListener;
    private FirebaseFirestore firestore;
    private String selectedBadgeId = null;
    private String selectedBadgeName = null;
    private final List<BadgeLeagueModel> badgeList = new ArrayList<>();
    /**
     * Starts from the arguments and is overwritten with the stored code on each snapshot, so chart
     * children opened after the first load receive the document's code.
     */
    private String selectedBadgeCode = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize Views
        btnPriceChart = view.findViewById(R.id.btnPriceChart);
        btnSparkline = view.findViewById(R.id.btnSparkline);
        btnBarChart = view.findViewById(R.id.btnBarChart);
        recyclerView = view.findViewById(R.id.chartRecyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        errorState = view.findViewById(R.id.errorState);
        tvError = view.findViewById(R.id.tvError);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The third argument opens the trade screen for a model. The last one makes the model the
        // selected badge and reloads the price chart. It sets only the ID and name, so
        // selectedBadgeCode keeps its previous value until the next snapshot.
        adapter = new BadgeLeagueAdapter(
                requireContext(),
                badgeList,
                this::openTradeFragment,
                null,
                model -> {
                    selectedBadgeId = model.getBadgeId();
                    selectedBadgeName = model.getBadgeName();
                    loadChartForSelectedBadge();
                }
        );
        recyclerView.setAdapter(adapter);

        // Arguments are read before any listener or chart starts, since both need selectedBadgeId.
        // Without an ID nothing is loaded and the list stays empty.
        if (getArguments() != null) {
            selectedBadgeId = getArguments().getString("badgeId");
            selectedBadgeName = getArguments().getString("badgeName");
            selectedBadgeCode = getArguments().getString("badgeCode");
        }

        firestore = FirebaseFirestore.getInstance();

        // The first chart does not wait for the snapshot, so it gets the code from the arguments,
        // or an empty string if there was none.
        if (selectedBadgeId != null) {
            startListeningForBadge(selectedBadgeId);
            // Default: show price chart after load
            loadChartForSelectedBadge();
        }

        // Button Click Listeners
        btnPriceChart.setOnClickListener(v -> loadChartForSelectedBadge());

        btnSparkline.setOnClickListener(v -> {
            if (selectedBadgeId != null) {
                openChild(new BadgeSparkleChartFragment());
            }
        });

        btnBarChart.setOnClickListener(v -> {
            if (selectedBadgeId != null) {
                openChild(new BadgeBarChartFragment());
            }
        });
    }

    /**
     * replace keeps one chart at a time in contentContainer, and no back-stack entry is added, so
     * Back does not step through earlier charts.
     */
    private void loadFragment(Fragment fragment) {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.contentContainer, fragment)
                .commit();
    }

    /**
     * Builds the arguments every chart child reads. A null code becomes an empty string, but the
     * name is passed as is and can be null.
     */
    private void openChild(Fragment fragment) {
        if (selectedBadgeId == null) return;
        Bundle args = new Bundle();
        args.putString("badgeId", selectedBadgeId);
        args.putString("badgeName", selectedBadgeName);
        args.putString("badgeCode", selectedBadgeCode != null ? selectedBadgeCode : "");
        fragment.setArguments(args);

        loadFragment(fragment);
    }

    private void loadChartForSelectedBadge() {
        if (selectedBadgeId == null) return;
        openChild(new BadgePriceChartFragment());
    }

    /**
     * Opens the trade screen in the activity's fragment_container and adds a back-stack entry, so
     * Back returns here. A null code or name is sent as an empty string, while the ID and the two
     * dates are passed unchanged.
     */
    private void openTradeFragment(BadgeLeagueModel model) {
        TradeFragment tradeFragment = new TradeFragment();

        Bundle bundle = new Bundle();
        bundle.putString("badgeId", model.getBadgeId());

        bundle.putString("badgeCode", model.getBadgeCode() != null ? model.getBadgeCode() : "");
        bundle.putString("badgeName",model.getBadgeName() != null ? model.getBadgeName() : "");

        // extra
        bundle.putDouble("badgePrice", model.getBadgePrice());
        bundle.putLong("badgeQuantity", model.getQuantity());
        bundle.putString("createdAt", model.getCreatedAt());
        bundle.putString("launchingAt", model.getLaunchingAt());

        tradeFragment.setArguments(bundle);

        // open trade screen
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, tradeFragment)
                .addToBackStack(null)
                .commit();

        // handle bottom nav update
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).setActiveBottomNavForFragment(tradeFragment);
        }
    }

    /**
     * The sparkline button stays disabled until the first snapshot arrives. Each callback hides
     * the progress bar and then takes one of three paths: show the error text, rebuild the
     * one-item list from the document, or show "Badge not found" when the document is missing or
     * deleted.
     */
    private void startListeningForBadge(@NonNull String badgeId) {
        progressBar.setVisibility(View.VISIBLE);
        btnSparkline.setEnabled(false);
        badgeListener = firestore.collection("badge_leagues").document(badgeId)
                .addSnapshotListener((snap, err) -> {
                    progressBar.setVisibility(View.GONE);
                    if (err != null) {
                        recyclerView.setVisibility(View.GONE);
                        errorState.setVisibility(View.VISIBLE);
                        tvError.setText("Error: " + err.getMessage());
                        return;
                    }
                    if (snap != null && snap.exists()) {
                        // Clearing before adding keeps the list at exactly one entry however often
                        // the document changes.
                        badgeList.clear();
                        BadgeLeagueModel model = mapDocToBadge(snap, snap.getId());
                        badgeList.add(model);
                        adapter.notifyDataSetChanged();
                        // Storing the code here is what later openChild calls pass on. Enabling
                        // the sparkline button only after this means a sparkline opened from then
                        // on gets the stored code.
                        selectedBadgeCode = model.getBadgeCode();
                        btnSparkline.setEnabled(true);
                        recyclerView.setVisibility(View.VISIBLE);
                        errorState.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        errorState.setVisibility(View.VISIBLE);
                        tvError.setText("Badge not found");
                    }
                });
    }

    /**
     * Turns a badge_leagues document into the model. Missing numeric fields become 0, a missing
     * imageUrl becomes "" and a missing favorite flag becomes false. code, name, createdAt and
     * launchingAt stay null when absent.
     */
    private BadgeLeagueModel mapDocToBadge(@NonNull DocumentSnapshot d, @NonNull String id) {
        String imageUrl = d.getString("imageUrl") != null ? d.getString("imageUrl") : "";
        String code = d.getString("code");   // Firebase field: code
        String name = d.getString("name");   // Firebase field: name
        double price = d.getDouble("price") != null ? d.getDouble("price") : 0.0;
        // Counts are read as longs and narrowed with intValue, which keeps only the low 32 bits; a
        // stored 7 stays 7.
        int buyCount = d.getLong("buyCount") != null ? d.getLong("buyCount").intValue() : 0;
        int sellCount = d.getLong("sellCount") != null ? d.getLong("sellCount").intValue() : 0;
        double maxPrice = d.getDouble("maxPrice") != null ? d.getDouble("maxPrice") : 0.0;
        double minPrice = d.getDouble("minPrice") != null ? d.getDouble("minPrice") : 0.0;
        long quantity = d.getLong("quantity") != null ? d.getLong("quantity") : 0;
        String createdAt = d.getString("createdAt");
        String launchingAt = d.getString("launchingAt");
        double changePercent = d.getDouble("changePercent") != null ? d.getDouble("changePercent") : 0.0;
        double volume = d.getDouble("volume") != null ? d.getDouble("volume") : 0.0;
        long lastUpdated = d.getLong("lastUpdated") != null ? d.getLong("lastUpdated") : 0L;
        boolean isFavorite = d.getBoolean("favorite") != null && d.getBoolean("favorite");

        return new BadgeLeagueModel(
                id,
                imageUrl,
                code,
                name,
                price,
                buyCount,
                sellCount,
                maxPrice,
                minPrice,
                quantity,
                createdAt,
                launchingAt,
                changePercent,
                volume,
                lastUpdated,
                isFavorite
        );
    }

    /**
     * Removing the listener stops snapshot callbacks from updating views of a destroyed layout. A
     * new view registers a fresh listener in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (badgeListener != null) badgeListener.remove();
    }
}
