/*
 * Shows each badge in a card with its image, name, code with quantity and rupee price, plus a
 * favourite toggle and a share button. Each bind starts its own image download on a new thread and
 * posts the result back to the row's view. Favourite state lives in the "favorites" string set of
 * the "user_favorites" preferences file, keyed by badge id, and is read on every bind, so storage,
 * not the model, decides the icon. Share clicks go to the listener, and updateBadge lets the host
 * replace one badge by id and redraw that row.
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

public class BadgeShareAdapter extends RecyclerView.Adapter<BadgeShareAdapter.ShareViewHolder> {

    private Context context;
    private List<BadgeLeagueModel> badgeList;
    /**
     * Opened once in the constructor; its "favorites" key holds the set of favourite badge ids
     * that every row reads and writes.
     */
    private SharedPreferences prefs;
    /**
     * May be null; both places that notify it check for null first.
     */
    private OnShareClickListener shareListener;

    /**
     * Receives the bound badge when its share button is pressed, and from shareBadgeImage after
     * the chooser has been started.
     */
    public interface OnShareClickListener {
        void onBadgeShared(BadgeLeagueModel badge);
    }

    public BadgeShareAdapter(Context context, List<BadgeLeagueModel> badgeList, OnShareClickListener shareListener) {
        this.context = context;
        this.badgeList = badgeList;
        this.shareListener = shareListener;
        this.prefs = context.getSharedPreferences("user_favorites", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public ShareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_badge_share, parent, false);
        return new ShareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShareViewHolder holder, int position) {
        BadgeLeagueModel badge = badgeList.get(position);

        String imageUrl = badge.getImageUrl();

        // A null or empty URL skips the network and shows the launcher foreground drawable
        // straight away. The image view is tagged with the URL it waits for, so a download that
        // ends after the row was rebound to another badge is dropped.
        holder.ivBadge.setTag(imageUrl);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Load image in background
            new Thread(() -> {
                try {
                    // Nothing is cached here, so scrolling back to a row downloads its image
                    // again.
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    Bitmap bitmap;
                    try (InputStream input = connection.getInputStream()) {
                        // A stream that is not a decodable image gives null, and that null is what
                        // gets set on the view below.
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        // Disconnecting in finally releases the connection even when reading or
                        // decoding throws.
                        connection.disconnect();
                    }

                    // Set bitmap on main thread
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

        holder.tvBadgeName.setText(badge.getBadgeName());
        // Example: code "B12" with quantity 5 shows as "B12 / Qty: 5".
        holder.tvBadgeCode.setText(badge.getBadgeCode() + " / Qty: " + badge.getQuantity());
        // The %.2f pattern rounds to two decimals in the default locale, so 49.5 shows as "₹
        // 49.50" where the decimal separator is a dot.
        holder.tvPrice.setText("₹ " + String.format("%.2f", badge.getBadgePrice()));

        // Set the correct favorite icon initially
        Set<String> favs = prefs.getStringSet("favorites", new HashSet<>());
        // The stored set overwrites whatever flag the model carried; an id absent from the set
        // reads as not favourite.
        badge.setFavorite(favs.contains(badge.getBadgeId()));
        holder.favoriteIcon.setImageResource(badge.isFavorite() ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);

        holder.favoriteIcon.setOnClickListener(v -> {
            // The flag flips and the icon is redrawn from the new value before the change is
            // stored.
            badge.setFavorite(!badge.isFavorite());
            holder.favoriteIcon.setImageResource(
                    badge.isFavorite() ? R.drawable.ic_favorite : R.drawable.ic_favorite_border
            );

            // The set returned by getStringSet is copied before it is changed, and the changed
            // copy is what gets written back under the same key.
            Set<String> favoritesSet = new HashSet<>(
                    prefs.getStringSet("favorites", new HashSet<>())
            );

            if (badge.isFavorite()) {
                favoritesSet.add(badge.getBadgeId());
            } else {
                favoritesSet.remove(badge.getBadgeId());
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next bind of any row already sees the new set.
            prefs.edit().putStringSet("favorites", favoritesSet).apply();
        });

        holder.btnShare.setOnClickListener(v -> {
            if (shareListener != null) {
                shareListener.onBadgeShared(badge);
            }
        });

        // Setting a listener, even an empty one, makes the card clickable, so taps on it are
        // consumed here.
        holder.cardView.setOnClickListener(v -> {
            // No action on card click
        });
    }

    @Override
    public int getItemCount() {
        return badgeList.size();
    }

    /**
     * Matches by badge id with equals, replaces only the first match and redraws just that row; an
     * id not in the list leaves everything unchanged.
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

    /**
     * Assumes the root view of item_badge_share is itself a CardView, since the constructor casts
     * itemView to it.
     */
    public static class ShareViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView ivBadge;
        ImageView favoriteIcon;

        TextView tvBadgeName, tvBadgeCode, tvPrice;
        Button btnShare;

        public ShareViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = (CardView) itemView;
            ivBadge = itemView.findViewById(R.id.badgeLeagueImage);
            favoriteIcon = itemView.findViewById(R.id.favoriteIcon);

            tvBadgeName = itemView.findViewById(R.id.badgeLeagueName);
            tvBadgeCode = itemView.findViewById(R.id.badgeLeagueCode);
            tvPrice = itemView.findViewById(R.id.badgeLeaguePrice);
            btnShare = itemView.findViewById(R.id.budgeLeagueBuyButton);
        }
    }

    /**
     * Shares whatever bitmap the image view currently shows, so it depends on the download having
     * finished; a view with no drawable only gets a toast.
     */
    private void shareBadgeImage(ImageView imageView, BadgeLeagueModel badge) {
        try {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            if (bitmapDrawable == null) {
                Toast.makeText(context, "Badge not available", Toast.LENGTH_SHORT).show();
                return;
            }

            Bitmap bitmap = bitmapDrawable.getBitmap();

            // Save image to cache folder
            File imagePath = new File(context.getCacheDir(), "badge_" + badge.getBadgeId() + ".png");
            FileOutputStream stream = new FileOutputStream(imagePath);
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
            imagePath.setReadable(true, false);

            // Get URI via the app's FileProvider authority
            Uri contentUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    imagePath
            );

            // Create share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out my badge: " + badge.getBadgeName());
            // The read grant lets the receiving app open the content URI that the FileProvider
            // issued for the cached file.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The listener is notified right after the chooser is started, before the user has
            // picked a target.
            context.startActivity(Intent.createChooser(shareIntent, "Share Badge via"));

            if (shareListener != null) {
                shareListener.onBadgeShared(badge);
            }

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to share badge", Toast.LENGTH_SHORT).show();
        }
    }
}
