/*
 * Shows the badge_leagues documents from Firestore in two lists, a horizontal one of favorites and
 * a vertical one of all badges, and lets the user share a badge's image. onViewCreated binds the
 * views, builds both adapters over the fragment's own lists and then starts a snapshot listener,
 * so the adapters exist before the first callback arrives. Each snapshot's document changes are
 * mapped to BadgeLeagueModel objects and applied to the lists, with favorites picked by ids saved
 * in the user_favorites preferences. The share callback given to both adapters loads or renders
 * the image off the main thread, caches it as a PNG and opens a share chooser. The listener is
 * removed in onDestroyView.
 */
package com.pririnia.hudo.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.pririnia.hudo.Adapter.BadgeFundingAdapter;
import com.pririnia.hudo.Model.BadgeLeagueModel;
import com.pririnia.hudo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BadgeFundingFragment extends Fragment {

    private RecyclerView recyclerFavoriteBadges, recyclerAllBadges;
    private BadgeFundingAdapter favoriteAdapter, allBadgesAdapter;
    /**
     * The fragment owns these lists and hands them to the adapters in setupRecyclerViews. The
     * listener changes these same instances, so they are final and only cleared and refilled.
     */
    private final List<BadgeLeagueModel> favoriteBadgeList = new ArrayList<>();
    private final List<BadgeLeagueModel> allBadgeList = new ArrayList<>();
    private TextView emptyStateFav, emptyStateAll;

    private FirebaseFirestore firestore;
    /**
     * Kept so onDestroyView can detach the snapshot listener; it stays null until startListening
     * runs.
     */
    private ListenerRegistration badgeListener;

    /**
     * Shown while the first snapshot is awaited and hidden on the first callback, whether that
     * callback carries data or an error.
     */
    private View loadingOverlay;

    public BadgeFundingFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_badge_funding, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerFavoriteBadges = view.findViewById(R.id.recyclerFavoriteBadges);
        recyclerAllBadges = view.findViewById(R.id.recyclerAllBadges);
        emptyStateFav = view.findViewById(R.id.emptyFavoriteState);
        emptyStateAll = view.findViewById(R.id.emptyAllState);
        loadingOverlay = view.findViewById(R.id.loadingOverlay);

        firestore = FirebaseFirestore.getInstance();

        // setupRecyclerViews must run first, because startListening calls notifyDataSetChanged on
        // both adapters.
        setupRecyclerViews();
        startListening();
    }

    /**
     * Both adapters receive shareBadgeImage as their callback, so either list can start a share
     * for one of its badges.
     */
    private void setupRecyclerViews() {
        // Favorites adapter (horizontal)
        favoriteAdapter = new BadgeFundingAdapter(getContext(), favoriteBadgeList, this::shareBadgeImage);
        recyclerFavoriteBadges.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerFavoriteBadges.setAdapter(favoriteAdapter);

        // All badges adapter (vertical)
        allBadgesAdapter = new BadgeFundingAdapter(getContext(), allBadgeList, this::shareBadgeImage);
        recyclerAllBadges.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerAllBadges.setAdapter(allBadgesAdapter);
    }

    private void startListening() {
        loadingOverlay.setVisibility(View.VISIBLE);

        // The first snapshot of a new listener reports every existing document as ADDED, so the
        // lists are emptied first. Otherwise a second call to startListening would append
        // duplicates.
        favoriteBadgeList.clear();
        allBadgeList.clear();
        favoriteAdapter.notifyDataSetChanged();
        allBadgesAdapter.notifyDataSetChanged();

        // The favorite ids are read once here, and every later change is checked against this same
        // set. A missing key yields an empty set, so no badge is treated as a favorite.
        SharedPreferences prefs = getContext().getSharedPreferences("user_favorites", Context.MODE_PRIVATE);
        Set<String> favoriteIds = prefs.getStringSet("favorites", new HashSet<>());

        // Each callback brings either an error or a snapshot of the whole collection, together
        // with its changes since the previous callback.
        badgeListener = firestore.collection("badge_leagues")
                .addSnapshotListener((snapshots, e) -> {
                    loadingOverlay.setVisibility(View.GONE);

                    // On error, the lists and empty-state labels keep whatever the last successful
                    // snapshot left.
                    if (e != null) {
                        Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Returns before applying document changes, so the lists are cleared here.
                    if (snapshots == null || snapshots.isEmpty()) {
                        favoriteBadgeList.clear();
                        allBadgeList.clear();
                        favoriteAdapter.notifyDataSetChanged();
                        allBadgesAdapter.notifyDataSetChanged();
                        emptyStateFav.setVisibility(View.VISIBLE);
                        emptyStateAll.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Changes are applied incrementally to the lists kept from earlier snapshots
                    for (DocumentChange dc : snapshots.getDocumentChanges()) {
                        // The document id is passed separately because it is not part of the
                        // document's data map.
                        BadgeLeagueModel badge = mapDocToBadge(dc.getDocument().getData(), dc.getDocument().getId());

                        switch (dc.getType()) {
                            case ADDED:
                                allBadgeList.add(badge);
                                // A badge whose id is in the saved set is added to both lists, so
                                // the same object sits in each.
                                if (favoriteIds.contains(badge.getBadgeId())) {
                                    favoriteBadgeList.add(badge);
                                }
                                break;
                            case MODIFIED:
                                // Updates go through each adapter's updateBadge rather than these
                                // lists. The favorites adapter is only called when the id is a
                                // saved favorite.
                                allBadgesAdapter.updateBadge(badge);
                                if (favoriteIds.contains(badge.getBadgeId())) {
                                    favoriteAdapter.updateBadge(badge);
                                }
                                break;
                            case REMOVED:
                                // The removed badge was freshly mapped, so it is a different
                                // instance from the stored one, and the lookup is by id rather
                                // than by object. A result of -1 means the badge was never listed,
                                // and that list is skipped.
                                int index = findBadgeIndexById(allBadgeList, badge.getBadgeId());
                                if (index != -1) {
                                    allBadgeList.remove(index);
                                }
                                index = findBadgeIndexById(favoriteBadgeList, badge.getBadgeId());
                                if (index != -1) {
                                    favoriteBadgeList.remove(index);
                                }
                                break;
                        }
                    }

                    // Both lists are refreshed once, after the whole batch. The empty-state labels
                    // then follow the list sizes: three badges with none saved as favorites show
                    // the all-badges list and the favorites empty label.
                    favoriteAdapter.notifyDataSetChanged();
                    allBadgesAdapter.notifyDataSetChanged();

                    emptyStateFav.setVisibility(favoriteBadgeList.isEmpty() ? View.VISIBLE : View.GONE);
                    emptyStateAll.setVisibility(allBadgeList.isEmpty() ? View.VISIBLE : View.GONE);
                });
    }

    /**
     * Scans the list in order and returns the index of the first badge whose id equals badgeId. It
     * returns -1 when nothing matches or the list is empty.
     */
    private int findBadgeIndexById(List<BadgeLeagueModel> list, String badgeId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getBadgeId().equals(badgeId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each field is read with a fallback, so incomplete documents still map. For the string
     * fields, getOrDefault applies the default only when the key is absent.
     */
    private BadgeLeagueModel mapDocToBadge(Map<String, Object> data, String docId) {
        String imageUrl = (String) data.getOrDefault("imageUrl", "");
        String code = (String) data.getOrDefault("code", "CODE");
        String name = (String) data.getOrDefault("name", "Badge");

        // Any Number is accepted and narrowed as needed, because Firestore returns integers as
        // Long and decimals as Double. For example, a stored price of 5 gives 5.0, a buyCount of
        // 3.7 gives 3, and a missing or non-numeric value gives 0.
        double price = (data.get("price") instanceof Number) ? ((Number) data.get("price")).doubleValue() : 0.0;
        int buyCount = (data.get("buyCount") instanceof Number) ? ((Number) data.get("buyCount")).intValue() : 0;
        int sellCount = (data.get("sellCount") instanceof Number) ? ((Number) data.get("sellCount")).intValue() : 0;
        double maxPrice = (data.get("maxPrice") instanceof Number) ? ((Number) data.get("maxPrice")).doubleValue() : 0.0;
        double minPrice = (data.get("minPrice") instanceof Number) ? ((Number) data.get("minPrice")).doubleValue() : 0.0;
        long quantity = (data.get("quantity") instanceof Number) ? ((Number) data.get("quantity")).longValue() : 0L;

        String createdAt = (String) data.getOrDefault("createdAt", "");
        String launchingAt = (String) data.getOrDefault("launchingAt", "");
        double changePercent = (data.get("changePercent") instanceof Number) ? ((Number) data.get("changePercent")).doubleValue() : 0.0;
        double volume = (data.get("volume") instanceof Number) ? ((Number) data.get("volume")).doubleValue() : 0.0;
        long lastUpdated = (data.get("lastUpdated") instanceof Number) ? ((Number) data.get("lastUpdated")).longValue() : 0L;
        // Anything other than a stored Boolean, including a missing field, counts as false.
        boolean favorite = (data.get("favorite") instanceof Boolean) ? (Boolean) data.get("favorite") : false;

        return new BadgeLeagueModel(
                docId, imageUrl, code, name,
                price, buyCount, sellCount, maxPrice, minPrice,
                quantity, createdAt, launchingAt, changePercent, volume, lastUpdated,
                favorite
        );
    }

    /**
     * A new thread is used because Android rejects network I/O on the main thread. The chooser is
     * then posted back to the UI thread.
     */
    private void shareBadgeImage(BadgeLeagueModel badge) {
        new Thread(() -> {
            try {
                Bitmap bitmap;
                // An empty or null URL falls back to the launcher foreground drawable, rendered to
                // a bitmap.
                if (!TextUtils.isEmpty(badge.getImageUrl())) {
                    URL url = new URL(badge.getImageUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        // This runs in finally, after try-with-resources has closed the stream,
                        // whether decoding succeeded or threw.
                        connection.disconnect();
                    }
                } else {
                    bitmap = drawableToBitmap(R.drawable.ic_launcher_foreground);
                }

                // There is one cache file per badge id, so sharing the same badge again overwrites
                // its earlier PNG. The quality value of 100 is ignored for PNG, which is lossless.
                File file = new File(getContext().getCacheDir(), "badge_" + badge.getBadgeId() + ".png");
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }
                file.setReadable(true, false);

                // getUriForFile requires this authority to match a FileProvider declared for the
                // app, with the file under a path that provider exposes. Otherwise it throws, and
                // the catch below reports the failure.
                Uri imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out my badge: " + badge.getBadgeName());
                // Lets the app chosen in the chooser read the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // requireActivity throws if the fragment is detached by this point, and that case
                // also ends in the catch.
                requireActivity().runOnUiThread(() -> startActivity(Intent.createChooser(shareIntent, "Share Badge via")));

            } catch (Exception e) {
                e.printStackTrace();
                // After the screen is left there is no activity, and nothing to tell.
                android.app.Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() ->
                        Toast.makeText(activity, "Failed to share badge", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable. Otherwise it draws the
     * drawable onto a new ARGB_8888 bitmap at its intrinsic size, using 1 pixel for any dimension
     * that is not positive. It returns null when getDrawable yields null.
     */
    private Bitmap drawableToBitmap(int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(requireContext(), drawableRes);
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1,
                drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set before drawing because a drawable's default bounds are empty, and it
        // would paint nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener stops callbacks that would touch the views and adapters after the
        // view is gone. badgeListener is null only if startListening never ran.
        if (badgeListener != null) {
            badgeListener.remove();
        }
    }
}
