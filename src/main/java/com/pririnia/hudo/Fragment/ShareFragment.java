/*
 * Shows the documents of the "badge_leagues" collection in two lists: every badge in a vertical
 * list, and, in a horizontal list, those whose ids are in a favorites set saved in
 * SharedPreferences. onCreateView binds the views, builds both adapters over the two field lists,
 * then registers one snapshot listener that applies each document change to the lists in place.
 * Tapping a badge runs shareBadgeImage, which fetches or draws an image on a background thread,
 * saves it as a PNG in the cache directory and opens a share chooser with a FileProvider URI. The
 * button shares a store link instead. The listener is removed in onDestroyView.
 */
package com.pririnia.hudo.Fragment;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.pririnia.hudo.Adapter.BadgeShareAdapter;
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

public class ShareFragment extends Fragment {

    private RecyclerView recyclerFavoriteBadges;
    private RecyclerView recyclerAllBadges;
    private Button btnShareApp;
    private TextView emptyStateFav;
    private TextView emptyStateAll;
    private View loadingOverlay;

    private FirebaseFirestore firestore;
    private ListenerRegistration badgeListener;

    private BadgeShareAdapter favoriteAdapter;
    private BadgeShareAdapter allBadgesAdapter;

    /**
     * Final, so the references handed to the adapters never change; the lists are mutated in place
     * and then followed by notifyDataSetChanged.
     */
    private final List<BadgeLeagueModel> favoriteBadgeList = new ArrayList<>();
    private final List<BadgeLeagueModel> allBadgeList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_share, container, false);

        recyclerFavoriteBadges = view.findViewById(R.id.recyclerFavoriteBadges);
        recyclerAllBadges = view.findViewById(R.id.recyclerAllBadges);
        btnShareApp = view.findViewById(R.id.btnShareApp);
        emptyStateFav = view.findViewById(R.id.emptyFavoriteState);
        emptyStateAll = view.findViewById(R.id.emptyAllState);
        loadingOverlay = view.findViewById(R.id.loadingOverlay);

        firestore = FirebaseFirestore.getInstance();

        // Must run before startListening, which calls notifyDataSetChanged on both adapters.
        setupRecyclerViews();
        startListening();

        btnShareApp.setOnClickListener(v -> shareApp());

        return view;
    }

    private void setupRecyclerViews() {
        favoriteAdapter = new BadgeShareAdapter(getContext(), favoriteBadgeList,
                this::shareBadgeImage);
        recyclerFavoriteBadges.setLayoutManager(
                new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerFavoriteBadges.setAdapter(favoriteAdapter);

        allBadgesAdapter = new BadgeShareAdapter(getContext(), allBadgeList,
                this::shareBadgeImage);
        recyclerAllBadges.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerAllBadges.setAdapter(allBadgesAdapter);
    }

    private void startListening() {
        loadingOverlay.setVisibility(View.VISIBLE);

        // The lists are fields and outlive a destroyed view, and the first snapshot reports every
        // existing document as ADDED; clearing first keeps a recreated view from listing each
        // badge twice.
        favoriteBadgeList.clear();
        allBadgeList.clear();
        favoriteAdapter.notifyDataSetChanged();
        allBadgesAdapter.notifyDataSetChanged();

        SharedPreferences prefs =
                getContext().getSharedPreferences("user_favorites", Context.MODE_PRIVATE);
        // The favorites set is read once here, so favorites saved later are not seen until the
        // view is recreated and this runs again.
        Set<String> favSet = prefs.getStringSet("favorites", new HashSet<>());

        badgeListener = firestore.collection("badge_leagues")
                .addSnapshotListener((snapshots, e) -> {
                    // The overlay is hidden on the first callback, whether it carries data or an
                    // error.
                    loadingOverlay.setVisibility(View.GONE);

                    // On an error both lists keep their current contents.
                    if (e != null) {
                        Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // This returns before applying document changes, so the lists are cleared here.
                    if (snapshots == null || snapshots.isEmpty()) {
                        favoriteBadgeList.clear();
                        allBadgeList.clear();
                        favoriteAdapter.notifyDataSetChanged();
                        allBadgesAdapter.notifyDataSetChanged();
                        emptyStateFav.setVisibility(View.VISIBLE);
                        emptyStateAll.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Apply only the changes since the previous snapshot to the existing lists
                    for (DocumentChange dc : snapshots.getDocumentChanges()) {
                        // REMOVED changes are mapped too, but only the badge id of the result is
                        // used.
                        BadgeLeagueModel badge = mapDocToBadge(dc.getDocument().getData(), dc.getDocument().getId());
                        switch (dc.getType()) {
                            case ADDED:
                                allBadgeList.add(badge);
                                // Favorite membership is decided by the document id being in
                                // favSet; the document's own "favorite" field plays no part here.
                                if (favSet.contains(badge.getBadgeId())) favoriteBadgeList.add(badge);
                                break;
                            case MODIFIED:
                                // Modified documents are handed to the adapters' updateBadge;
                                // membership of the favorites list is not re-evaluated here.
                                allBadgesAdapter.updateBadge(badge);
                                if (favSet.contains(badge.getBadgeId())) favoriteAdapter.updateBadge(badge);
                                break;
                            case REMOVED:
                                // The mapped badge is a new object, so entries are located by id;
                                // -1 means that list never held it and nothing is removed.
                                int idxAll = findBadgeIndexById(allBadgeList, badge.getBadgeId());
                                if (idxAll != -1) allBadgeList.remove(idxAll);
                                int idxFav = findBadgeIndexById(favoriteBadgeList, badge.getBadgeId());
                                if (idxFav != -1) favoriteBadgeList.remove(idxFav);
                                break;
                        }
                    }

                    // One full refresh of both adapters after every change in the snapshot has
                    // been applied.
                    favoriteAdapter.notifyDataSetChanged();
                    allBadgesAdapter.notifyDataSetChanged();

                    emptyStateFav.setVisibility(favoriteBadgeList.isEmpty() ? View.VISIBLE : View.GONE);
                    emptyStateAll.setVisibility(allBadgeList.isEmpty() ? View.VISIBLE : View.GONE);
                });
    }

    /**
     * Linear scan that returns the first index whose id equals badgeId, or -1 when none does.
     */
    private int findBadgeIndexById(List<BadgeLeagueModel> list, String badgeId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getBadgeId().equals(badgeId)) return i;
        }
        return -1;
    }

    private BadgeLeagueModel mapDocToBadge(Map<String, Object> d, String docId) {
        // getOrDefault uses the default only when the key is absent; a key stored with a null
        // value yields null.
        String imageUrl = (String) d.getOrDefault("imageUrl", "");
        String code = (String) d.getOrDefault("code", "CODE");
        String name = (String) d.getOrDefault("name", "Badge");

        // Firestore numbers can arrive as Long or Double, so any Number is accepted and converted;
        // for example, a price stored as 12 becomes 12.0. A missing or non-numeric field becomes
        // 0.
        double price = d.get("price") instanceof Number ? ((Number) d.get("price")).doubleValue() : 0.0;
        int buyCount = d.get("buyCount") instanceof Number ? ((Number) d.get("buyCount")).intValue() : 0;
        int sellCount = d.get("sellCount") instanceof Number ? ((Number) d.get("sellCount")).intValue() : 0;
        double maxPrice = d.get("maxPrice") instanceof Number ? ((Number) d.get("maxPrice")).doubleValue() : 0.0;
        double minPrice = d.get("minPrice") instanceof Number ? ((Number) d.get("minPrice")).doubleValue() : 0.0;
        long quantity = d.get("quantity") instanceof Number ? ((Number) d.get("quantity")).longValue() : 0;

        String createdAt = (String) d.getOrDefault("createdAt", "");
        String launchingAt = (String) d.getOrDefault("launchingAt", "");

        double changePercent = d.get("changePercent") instanceof Number ? ((Number) d.get("changePercent")).doubleValue() : 0.0;
        double volume = d.get("volume") instanceof Number ? ((Number) d.get("volume")).doubleValue() : 0.0;
        long lastUpdated = d.get("lastUpdated") instanceof Number ? ((Number) d.get("lastUpdated")).longValue() : 0;

        // A missing or non-Boolean "favorite" field becomes false.
        boolean isFavorite = d.get("favorite") instanceof Boolean ? (Boolean) d.get("favorite") : false;

        return new BadgeLeagueModel(
                docId,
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

    private void shareBadgeImage(BadgeLeagueModel badge) {
        // The download and the file write run off the main thread, since Android rejects network
        // calls on it. UI work is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                Bitmap bitmap;
                if (!TextUtils.isEmpty(badge.getImageUrl())) {
                    URL url = new URL(badge.getImageUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // The stream is closed by try-with-resources, and the connection is
                    // disconnected in finally, even if decoding throws.
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    // With no image URL, the app's launcher foreground drawable is rasterized and
                    // shared instead.
                    bitmap = drawableToBitmap(R.drawable.ic_launcher_foreground);
                }

                // Naming the file by badge id makes repeated shares of one badge overwrite the
                // same cache file.
                File imagePath = new File(getContext().getCacheDir(), "badge_" + badge.getBadgeId() + ".png");
                try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                    // PNG is lossless, so Android ignores the quality value of 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }

                // The authority, package name plus ".provider", must match a FileProvider declared
                // for the app, or getUriForFile throws. The read-grant flag lets the receiving app
                // open the content URI.
                Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", imagePath);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out my badge: " + badge.getBadgeName());
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // requireActivity throws if the fragment has been detached; the catch below then
                // finds no activity and skips the toast.
                requireActivity().runOnUiThread(() ->
                        startActivity(Intent.createChooser(shareIntent, "Share Badge via")));

            } catch (Exception e) {
                e.printStackTrace();
                // After the screen is left there is no activity, and nothing to tell.
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() ->
                        Toast.makeText(activity, "Failed to share badge", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private Bitmap drawableToBitmap(int drawableId) {
        // A BitmapDrawable's own bitmap is returned directly. Any other drawable is drawn onto a
        // new ARGB_8888 bitmap at its intrinsic size.
        Drawable drawable = getResources().getDrawable(drawableId);
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Shares only text: a store link built from the app's package name, with no network access or
     * file.
     */
    private void shareApp() {
        String appPackage = getContext().getPackageName();
        String playStoreUrl = "https://play.google.com/store/apps/details?id=" + appPackage;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this app!");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download the app: " + playStoreUrl);
        startActivity(Intent.createChooser(shareIntent, "Share App via"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops callbacks reaching the released views; the next onCreateView clears the lists and
        // registers a fresh listener.
        if (badgeListener != null) badgeListener.remove();
    }
}
