/*
 * Shows badges as funding cards, each with an image loaded over the network, a name, a code with
 * quantity, a price, a favorite toggle and a button that opens FundingActivity with the badge's
 * details. Favorites are kept as a set of badge ids under the key favorites in the user_favorites
 * preferences file. Each bind reads that set to pick the icon, and each tap writes an updated copy
 * back, so after a rebind the stored set decides what shows. updateBadge swaps in a new model by
 * id and redraws only that row.
 */
package com.pririnia.hudo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Activity.FundingActivity;
import com.pririnia.hudo.Model.BadgeLeagueModel;
import com.pririnia.hudo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BadgeFundingAdapter extends RecyclerView.Adapter<BadgeFundingAdapter.FundingViewHolder> {

    private final Context context;
    private final List<BadgeLeagueModel> badgeList;
    /**
     * Notified only from shareBadgeImage, after the share chooser has been started.
     */
    private final OnShareClickListener shareListener;
    /**
     * Opened once here and reused for every bind and tap. BadgeLeagueAdapter reads and writes the
     * same file and key, so a favorite toggled in either list shows in the other on its next bind.
     */
    private final SharedPreferences prefs;

    public BadgeFundingAdapter(Context context, List<BadgeLeagueModel> badgeList,
                               OnShareClickListener listener) {
        this.context = context;
        this.badgeList = badgeList;
        this.shareListener = listener;
        this.prefs = context.getSharedPreferences("user_favorites", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public FundingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_badge_share, parent, false);
        return new FundingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FundingViewHolder holder, int position) {
        BadgeLeagueModel badge = badgeList.get(position);

        // Load Badge Image
        String imageUrl = badge.getImageUrl();
        // A null or empty URL goes straight to the placeholder. Otherwise each bind downloads on a
        // new thread, because network access is not allowed on the main thread. The image view is
        // tagged with the URL it waits for, so a download that ends after the row was rebound to
        // another badge is dropped.
        holder.ivBadge.setTag(imageUrl);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            new Thread(() -> {
                try {
                    URL url = new URL(imageUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    Bitmap bitmap;
                    // The try-with-resources closes the stream and the finally disconnects even
                    // when reading fails. That failure then reaches the outer catch, which shows
                    // the placeholder.
                    try (InputStream input = conn.getInputStream()) {
                        // decodeStream returns null instead of throwing when the bytes are not an
                        // image, so in that case a null bitmap is set rather than the placeholder.
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        conn.disconnect();
                    }
                    holder.itemView.post(() -> {
                        if (imageUrl.equals(holder.ivBadge.getTag())) holder.ivBadge.setImageBitmap(bitmap);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.itemView.post(() -> {
                        if (imageUrl.equals(holder.ivBadge.getTag())) holder.ivBadge.setImageResource(R.drawable.ic_launcher_foreground);
                    });
                }
            }).start();
        } else {
            holder.ivBadge.setImageResource(R.drawable.ic_launcher_foreground);
        }

        // Set Badge Details
        holder.tvBadgeName.setText(badge.getBadgeName());
        holder.tvBadgeCode.setText(badge.getBadgeCode() + " / Qty: " + badge.getQuantity());
        // The price is rounded to two decimals, so 149.5 shows as ₹ 149.50. The decimal separator
        // follows the device's default locale.
        holder.tvPrice.setText("₹ " + String.format("%.2f", badge.getBadgePrice()));

        // Button as Fund button
        holder.btnFund.setText("Funding");

        // Favorite Logic
        Set<String> favSet = prefs.getStringSet("favorites", new HashSet<>());
        // The model flag is reset from the stored set on every bind, so it matches what is saved
        // whenever the row is drawn.
        badge.setFavorite(favSet.contains(badge.getBadgeId()));
        holder.favoriteIcon.setImageResource(
                badge.isFavorite() ? R.drawable.ic_favorite : R.drawable.ic_favorite_border
        );

        holder.favoriteIcon.setOnClickListener(v -> {
            boolean newFav = !badge.isFavorite();
            badge.setFavorite(newFav);
            holder.favoriteIcon.setImageResource(
                    newFav ? R.drawable.ic_favorite : R.drawable.ic_favorite_border
            );

            // The set returned by getStringSet must not be modified in place, so a fresh copy is
            // edited and written back. apply saves it asynchronously.
            Set<String> updatedFav = new HashSet<>(prefs.getStringSet("favorites", new HashSet<>()));
            if (newFav) updatedFav.add(badge.getBadgeId());
            else updatedFav.remove(badge.getBadgeId());
            prefs.edit().putStringSet("favorites", updatedFav).apply();
        });

        // Fund Button Click -> Open FundingActivity
        holder.btnFund.setOnClickListener(v -> {
            // The badge's id, name, code, price and quantity travel under these keys, so whoever
            // reads them must use the same names and the types these getters return.
            Intent intent = new Intent(context, FundingActivity.class);
            intent.putExtra("badgeId", badge.getBadgeId());
            intent.putExtra("badgeName", badge.getBadgeName());
            intent.putExtra("badgeCode", badge.getBadgeCode());
            intent.putExtra("badgePrice", badge.getBadgePrice());
            intent.putExtra("badgeQuantity", badge.getQuantity());
            context.startActivity(intent);
        });

        // Card click does nothing
        holder.cardView.setOnClickListener(v -> {
        });
    }

    @Override
    public int getItemCount() {
        return badgeList.size();
    }

    /**
     * Replaces the first row whose badge id matches and redraws only that row; if nothing matches,
     * nothing changes. The list is the caller's own, so the caller sees the replacement too.
     */
    public void updateBadge(BadgeLeagueModel updatedBadge) {
        for (int i = 0; i < badgeList.size(); i++) {
            if (badgeList.get(i).getBadgeId().equals(updatedBadge.getBadgeId())) {
                badgeList.set(i, updatedBadge);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public interface OnShareClickListener {
        void onBadgeShared(BadgeLeagueModel badge);
    }

    public static class FundingViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView ivBadge, favoriteIcon;
        TextView tvBadgeName, tvBadgeCode, tvPrice;
        Button btnFund;

        public FundingViewHolder(@NonNull View itemView) {
            super(itemView);
            // Expects the root view of the layout to be a CardView.
            cardView = (CardView) itemView;
            ivBadge = itemView.findViewById(R.id.badgeLeagueImage);
            favoriteIcon = itemView.findViewById(R.id.favoriteIcon);
            tvBadgeName = itemView.findViewById(R.id.badgeLeagueName);
            tvBadgeCode = itemView.findViewById(R.id.badgeLeagueCode);
            tvPrice = itemView.findViewById(R.id.badgeLeaguePrice);
            btnFund = itemView.findViewById(R.id.budgeLeagueBuyButton);
        }
    }

    // Shares the badge image through a chooser intent
    private void shareBadgeImage(ImageView ivBadge, BadgeLeagueModel badge) {
        try {
            // The cast expects a bitmap-backed drawable. A null drawable means no image has been
            // set yet, and the share ends with a message.
            BitmapDrawable drawable = (BitmapDrawable) ivBadge.getDrawable();
            if (drawable == null) {
                Toast.makeText(context, "Badge not available", Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap bitmap = drawable.getBitmap();
            // The file is named by badge id, so sharing the same badge again overwrites the
            // earlier file in the app's cache directory.
            File cachePath = new File(context.getCacheDir(), "badge_" + badge.getBadgeId() + ".png");
            try (FileOutputStream stream = new FileOutputStream(cachePath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }

            // The authority is the package name plus .provider and must match a FileProvider
            // declared in the app manifest, or this call throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", cachePath);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out my badge: " + badge.getBadgeName());
            // Without this flag, the app picked in the chooser could not read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(Intent.createChooser(shareIntent, "Share Badge via"));

            // This runs as soon as the chooser opens, whether or not the user finishes the share.
            if (shareListener != null) shareListener.onBadgeShared(badge);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to share badge", Toast.LENGTH_SHORT).show();
        }
    }
}
