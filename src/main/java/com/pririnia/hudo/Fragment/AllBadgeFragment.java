/*
 * Shows the badge_leagues collection as a live list. startListening attaches a Firestore snapshot
 * listener whose changes are applied to badgeList, the same list the BadgeLeagueAdapter displays,
 * and mapDocToBadge turns each document into a BadgeLeagueModel. Swipe-to-refresh drops the
 * current listener and starts a new one, and onDestroyView removes it. Tapping a badge opens
 * TradeFragment with its details as arguments, while the chart callback opens ChartFragment with
 * only id, code and name. The loading, empty, error and list views are switched from inside the
 * listener.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Adapter.BadgeLeagueAdapter;
import com.pririnia.hudo.Model.BadgeLeagueModel;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AllBadgeFragment extends Fragment {

    private RecyclerView rvBadges;
    private LinearLayout emptyState, errorState;
    private TextView tvError;
    private View loadingOverlay;
    private SwipeRefreshLayout swipeRefresh;

    private BadgeLeagueAdapter adapter;
    /**
     * This instance is shared with the adapter; listener callbacks change it and then call the
     * matching notify method.
     */
    private final List<BadgeLeagueModel> badgeList = new ArrayList<>();
    private FirebaseFirestore firestore;
    /**
     * Kept so a refresh or view destruction can detach the listener; with two listeners attached,
     * each change would be applied twice.
     */
    private ListenerRegistration badgeListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_badge, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        rvBadges = view.findViewById(R.id.rvBadges);
        emptyState = view.findViewById(R.id.emptyState);
        errorState = view.findViewById(R.id.errorState);
        tvError = view.findViewById(R.id.tvError);
        loadingOverlay = view.findViewById(R.id.loadingOverlay);

        rvBadges.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new BadgeLeagueAdapter(
                requireContext(),
                badgeList,
                badgeModel -> {
                    TradeFragment tradeFragment = new TradeFragment();
                    Bundle args = new Bundle();
                    args.putString("badgeId", badgeModel.getBadgeId());
                    args.putString("badgeCode", badgeModel.getBadgeCode());
                    args.putString("badgeName", badgeModel.getBadgeName());
                    args.putDouble("badgePrice", badgeModel.getBadgePrice());
                    args.putLong("badgeQuantity", badgeModel.getQuantity());
                    args.putString("createdAt", badgeModel.getCreatedAt());
                    args.putString("launchingAt", badgeModel.getLaunchingAt());
                    args.putString("imageUrl", badgeModel.getImageUrl());
                    tradeFragment.setArguments(args);

                    // The trade screen replaces the current content and goes on the back stack, so
                    // Back returns to this list.
                    requireActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, tradeFragment)
                            .addToBackStack(null)
                            .commit();

                    // Highlight the bottom nav entry for TradeFragment
                    ((MainActivity) requireActivity()).setActiveBottomNavForFragment(tradeFragment);
                },
                null,
                badgeModel -> {
                    ChartFragment chartFragment = new ChartFragment();
                    Bundle args = new Bundle();
                    args.putString("badgeId", badgeModel.getBadgeId());
                    args.putString("badgeCode", badgeModel.getBadgeCode());
                    args.putString("badgeName", badgeModel.getBadgeName());
                    chartFragment.setArguments(args);

                    // Unlike the trade callback, this uses the parent fragment manager and leaves
                    // the bottom navigation unchanged.
                    getParentFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, chartFragment)
                            .addToBackStack(null)
                            .commit();
                }
        );



        rvBadges.setAdapter(adapter);

        firestore = FirebaseFirestore.getInstance();
        swipeRefresh.setOnRefreshListener(this::reloadBadges);
        startListening();
    }

    private void startListening() {
        loadingOverlay.setVisibility(View.VISIBLE);
        // The list is emptied before attaching because a new listener's first snapshot reports
        // every existing document as ADDED; keeping old rows would duplicate them.
        badgeList.clear();
        adapter.notifyDataSetChanged();

        badgeListener = firestore.collection("badge_leagues")
                .addSnapshotListener((snapshots, error) -> {
                    // Both indicators are cleared on every callback, whatever its outcome, so an
                    // error or empty result also ends the refresh spinner.
                    loadingOverlay.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);

                    if (error != null) {
                        rvBadges.setVisibility(View.GONE);
                        errorState.setVisibility(View.VISIBLE);
                        tvError.setText("Error: " + error.getMessage());
                        return;
                    }

                    // An empty result returns before the loop, so rows left from earlier snapshots
                    // are cleared here.
                    if (snapshots == null || snapshots.isEmpty()) {
                        badgeList.clear();
                        adapter.notifyDataSetChanged();
                        rvBadges.setVisibility(View.GONE);
                        emptyState.setVisibility(View.VISIBLE);
                        errorState.setVisibility(View.GONE);
                        return;
                    }

                    // Only the differences since the previous snapshot are processed, so the list
                    // follows the collection without being rebuilt.
                    for (DocumentChange dc : snapshots.getDocumentChanges()) {
                        BadgeLeagueModel updatedBadge = mapDocToBadge(dc.getDocument().getData(), dc.getDocument().getId());

                        switch (dc.getType()) {
                            case ADDED:
                                badgeList.add(updatedBadge);
                                // New documents are appended, so rows keep the order in which the
                                // listener reported them.
                                adapter.notifyItemInserted(badgeList.size() - 1);
                                break;
                            case MODIFIED:
                                // The change is passed to adapter.updateBadge; this method does
                                // not replace the entry in badgeList itself.
                                adapter.updateBadge(updatedBadge);
                                break;
                            case REMOVED:
                                // A removed document still carries its id, which is used to find
                                // the row; an id not in the list is ignored.
                                int index = findBadgeIndexById(updatedBadge.getBadgeId());
                                if (index != -1) {
                                    badgeList.remove(index);
                                    adapter.notifyItemRemoved(index);
                                }
                                break;
                        }
                    }

                    rvBadges.setVisibility(View.VISIBLE);
                    emptyState.setVisibility(View.GONE);
                    errorState.setVisibility(View.GONE);
                });
    }

    private void reloadBadges() {
        // The old listener is detached before a new one starts; otherwise both would keep
        // delivering changes into badgeList.
        if (badgeListener != null) badgeListener.remove();
        startListening();
    }

    private int findBadgeIndexById(String badgeId) {
        // A linear scan comparing ids with equals; it returns -1 when nothing matches.
        for (int i = 0; i < badgeList.size(); i++) if (badgeList.get(i).getBadgeId().equals(badgeId)) return i;
        return -1;
    }

    private BadgeLeagueModel mapDocToBadge(Map<String, Object> data, String docId) {
        // Missing fields fall back to defaults, such as code "CODE", name "Badge" and 0 for
        // numbers. Numeric fields accept any Number type, so a Long price of 100 becomes 100.0,
        // while a price stored as text becomes 0.0. Quantity prefers availableQuantity and falls
        // back to quantity: {availableQuantity: 5, quantity: 10} gives 5, and {quantity: 10} gives
        // 10. getOrDefault uses its default only when a key is absent, so a string field stored as
        // null stays null.
        return new BadgeLeagueModel(
                docId,
                (String) data.getOrDefault("imageUrl", ""),
                (String) data.getOrDefault("code", "CODE"),
                (String) data.getOrDefault("name", "Badge"),
                data.get("price") instanceof Number ? ((Number) data.get("price")).doubleValue() : 0.0,
                data.get("buyCount") instanceof Number ? ((Number) data.get("buyCount")).intValue() : 0,
                data.get("sellCount") instanceof Number ? ((Number) data.get("sellCount")).intValue() : 0,
                data.get("maxPrice") instanceof Number ? ((Number) data.get("maxPrice")).doubleValue() : 0.0,
                data.get("minPrice") instanceof Number ? ((Number) data.get("minPrice")).doubleValue() : 0.0,
                data.get("availableQuantity") instanceof Number ? ((Number) data.get("availableQuantity")).longValue() :
                        (data.get("quantity") instanceof Number ? ((Number) data.get("quantity")).longValue() : 0),
                (String) data.getOrDefault("createdAt", ""),
                (String) data.getOrDefault("launchingAt", ""),
                data.get("changePercent") instanceof Number ? ((Number) data.get("changePercent")).doubleValue() : 0.0,
                data.get("volume") instanceof Number ? ((Number) data.get("volume")).doubleValue() : 0.0,
                data.get("lastUpdated") instanceof Number ? ((Number) data.get("lastUpdated")).longValue() : 0L,
                data.get("favorite") instanceof Boolean ? (Boolean) data.get("favorite") : false
        );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here stops callbacks from touching views that no longer exist once the view is
        // destroyed.
        if (badgeListener != null) badgeListener.remove();
    }
}
