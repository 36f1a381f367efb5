/*
 * Shows the badges the user marked as favorites. Their IDs come from a string set in the
 * user_favorites SharedPreferences, and each ID gets its own one-time read from badge_leagues.
 * Each document that exists is turned into a model and appended to the shared list. Tapping a
 * badge opens the trade screen with its details. The list is loaded once, when the view is
 * created.
 */
package com.pririnia.hudo.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Adapter.BadgeLeagueAdapter;
import com.pririnia.hudo.Model.BadgeLeagueModel;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoriteBadgeFragment extends Fragment {

    private RecyclerView favoriteRecyclerView;
    private TextView emptyStateText;
    private List<BadgeLeagueModel> favoriteBadgeList;
    private BadgeLeagueAdapter badgeAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_badge, container, false);

        favoriteRecyclerView = view.findViewById(R.id.favoriteRecyclerView);
        emptyStateText = view.findViewById(R.id.emptyStateText);

        favoriteBadgeList = new ArrayList<>();
        // The third argument builds the trade screen's arguments from the model and adds the
        // transaction to the back stack, so Back returns here. The fourth argument is null and the
        // last listener ignores its model.
        badgeAdapter = new BadgeLeagueAdapter(requireContext(), favoriteBadgeList,
                model -> {
                    // Navigate to TradeFragment
                    TradeFragment tradeFragment = new TradeFragment();

                    // pass data
                    Bundle args = new Bundle();
                    args.putString("badgeId", model.getBadgeId());
                    args.putString("badgeCode", model.getBadgeCode());
                    args.putString("badgeName", model.getBadgeName());
                    args.putDouble("badgePrice", model.getBadgePrice());
                    args.putLong("badgeQuantity", model.getQuantity());
                    args.putString("createdAt", model.getCreatedAt());
                    args.putString("launchingAt", model.getLaunchingAt());
                    tradeFragment.setArguments(args);

                    requireActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, tradeFragment)
                            .addToBackStack(null)
                            .commit();

                    ((MainActivity) requireActivity()).setActiveBottomNavForFragment(tradeFragment);
                },
                null,
                model -> {});

        // Set before the adapter is attached to the list.
        badgeAdapter.setAllowFavoriteClick(false);
        favoriteRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        favoriteRecyclerView.setAdapter(badgeAdapter);

        loadFavoriteBadges();

        return view;
    }

    private void loadFavoriteBadges() {
        // A missing key yields the empty HashSet default, which leads straight to the empty state.
        SharedPreferences prefs = getContext().getSharedPreferences("user_favorites", Context.MODE_PRIVATE);
        Set<String> favIds = prefs.getStringSet("favorites", new HashSet<>());

        // Cleared before the reads start, so a new load does not keep entries from an earlier one.
        favoriteBadgeList.clear();

        if (favIds.isEmpty()) {
            emptyStateText.setVisibility(View.VISIBLE);
            favoriteRecyclerView.setVisibility(View.GONE);
            return;
        }

        // The reads run in parallel and each success appends one model, so list order follows the
        // order responses arrive, not the order of the set. An ID with no document adds nothing. A
        // failed read has no failure listener, so it is simply skipped.
        for (String id : favIds) {
            FirebaseFirestore.getInstance()
                    .collection("badge_leagues")
                    .document(id)
                    .get()
                    .addOnSuccessListener(doc -> {
                        // Visibility is only updated inside this branch. If no stored ID has a
                        // document, the visibility set by the layout stays in place.
                        if (doc.exists() && doc.getData() != null) {
                            Map<String, Object> data = doc.getData();

                            // getOrDefault substitutes only for absent keys, so a field that is
                            // present but null stays null. Numbers go through instanceof Number,
                            // so integer and floating values both work and anything else becomes
                            // 0; for example, a price stored as 5 gives 5.0. favorite is true
                            // because every entry came from the favorites set.
                            BadgeLeagueModel model = new BadgeLeagueModel(
                                    doc.getId(),
                                    (String) data.getOrDefault("imageUrl", ""),
                                    (String) data.getOrDefault("code", "CODE"),   // Firebase → code
                                    (String) data.getOrDefault("name", "Badge"),  // Firebase → name
                                    data.get("price") instanceof Number ? ((Number) data.get("price")).doubleValue() : 0.0,
                                    data.get("buyCount") instanceof Number ? ((Number) data.get("buyCount")).intValue() : 0,
                                    data.get("sellCount") instanceof Number ? ((Number) data.get("sellCount")).intValue() : 0,
                                    data.get("maxPrice") instanceof Number ? ((Number) data.get("maxPrice")).doubleValue() : 0.0,
                                    data.get("minPrice") instanceof Number ? ((Number) data.get("minPrice")).doubleValue() : 0.0,
                                    data.get("quantity") instanceof Number ? ((Number) data.get("quantity")).longValue() : 0L,
                                    (String) data.getOrDefault("createdAt", ""),
                                    (String) data.getOrDefault("launchingAt", ""),
                                    data.get("changePercent") instanceof Number ? ((Number) data.get("changePercent")).doubleValue() : 0.0,
                                    data.get("volume") instanceof Number ? ((Number) data.get("volume")).doubleValue() : 0.0,
                                    data.get("lastUpdated") instanceof Number ? ((Number) data.get("lastUpdated")).longValue() : 0L,
                                    true // favorite = true
                            );


                            favoriteBadgeList.add(model);
                            badgeAdapter.notifyDataSetChanged();

                            // Recomputed after each append. Once the first badge arrives, the list
                            // shows and the empty text hides.
                            emptyStateText.setVisibility(favoriteBadgeList.isEmpty() ? View.VISIBLE : View.GONE);
                            favoriteRecyclerView.setVisibility(favoriteBadgeList.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    });
        }
    }
}
