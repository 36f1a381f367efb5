/*
 * Shows badges as market-style cards with a network image, a code with quantity, a name, a price
 * colored by its change, a favorite star and a buy button that is enabled only for a signed-in
 * Firebase user. Taps are routed outward: buy and favorite go to listeners given to the
 * constructor, a tap on the card goes to the chart listener, and a tap on the name or code opens
 * BadgeDescriptionActivity with the badge id. Favorites share the user_favorites preferences file
 * with the funding list. Because each tap checks allowFavoriteClick, favorite taps can be switched
 * off without a rebind.
 */
package com.pririnia.hudo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.pririnia.hudo.Activity.BadgeDescriptionActivity;
import com.pririnia.hudo.Model.BadgeLeagueModel;
import com.pririnia.hudo.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BadgeLeagueAdapter extends RecyclerView.Adapter<BadgeLeagueAdapter.BadgeLeagueViewHolder> {
    /**
     * Read when a tap happens rather than at bind time, so a change takes effect on rows already
     * on screen. The star keeps its color either way.
     */
    private boolean allowFavoriteClick = true;

    public void setAllowFavoriteClick(boolean allow) {
        this.allowFavoriteClick = allow;
    }

    private Context context;
    private List<BadgeLeagueModel> badgeList;
    private OnBadgeBuyClickListener buyListener;
    private OnFavoriteToggleListener favoriteListener;
    private OnChartClickListener chartListener;
    public BadgeLeagueAdapter(Context context,
                              List<BadgeLeagueModel> badgeList,
                              OnBadgeBuyClickListener buyListener,
                              OnFavoriteToggleListener favoriteListener,OnChartClickListener chartListener) {
        this.context = context;
        this.badgeList = badgeList;
        this.buyListener = buyListener;
        this.favoriteListener = favoriteListener;
        this.chartListener = chartListener;
    }

    @NonNull
    @Override
    public BadgeLeagueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_badge_league, parent, false);
        return new BadgeLeagueViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BadgeLeagueViewHolder holder, int position) {
        BadgeLeagueModel badge = badgeList.get(position);

        // Load image
        String imageUrl = badge.getImageUrl();
        // A null or empty URL shows the placeholder. Otherwise the image is downloaded on a new
        // thread and the result is posted back to the main thread, where it is dropped if the
        // row has since been bound to another image URL (the tag).
        holder.ivBadge.setTag(imageUrl);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            new Thread(() -> {
                try {
                    URL url = new URL(imageUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    Bitmap bitmap;
                    // The stream is closed and the connection dropped even when reading fails.
                    // That failure is caught below and shows the placeholder.
                    try (InputStream input = conn.getInputStream()) {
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

        // Code and quantity are joined with no Qty: label, so code GLD with quantity 3 shows GLD /
        // 3.
        holder.tvCode.setText(badge.getBadgeCode() + " / " + badge.getQuantity());
        holder.tvName.setText(badge.getBadgeName());
        double price = badge.getBadgePrice();
        double change = badge.getChangePercent();

        holder.tvPrice.setText("₹ " + String.format("%.2f", price));

        // Color and arrow are handled on every bind because rows are recycled: setText above
        // clears an old arrow, and each branch sets a color. For example, price 12.5 with change
        // -1.2 shows ₹ 12.50  🔽 in red, and a change of exactly 0 shows white with no arrow.
        if (change > 0) {
            holder.tvPrice.setTextColor(Color.GREEN);
            holder.tvPrice.append("  🔼");
        } else if (change < 0) {
            holder.tvPrice.setTextColor(Color.RED);
            holder.tvPrice.append("  🔽");
        } else {
            holder.tvPrice.setTextColor(Color.WHITE);
        }

        // Favorite logic
        SharedPreferences prefs = context.getSharedPreferences("user_favorites", Context.MODE_PRIVATE);
        Set<String> favSet = prefs.getStringSet("favorites", new HashSet<>());
        badge.setFavorite(favSet.contains(badge.getBadgeId()));
        // One icon serves both states, and only the tint marks them: yellow for a favorite, gray
        // otherwise.
        holder.favoriteIcon.setImageResource(R.drawable.ic_favorite);
        holder.favoriteIcon.setColorFilter(badge.isFavorite() ? Color.YELLOW : Color.GRAY);

        holder.favoriteIcon.setOnClickListener(v -> {
            if (!allowFavoriteClick) return; // Safety double-check

            badge.setFavorite(!badge.isFavorite());
            holder.favoriteIcon.setColorFilter(badge.isFavorite() ? Color.YELLOW : Color.GRAY);
            // The stored set must not be modified in place, so a copy is edited and written back
            // with apply, which saves asynchronously.
            Set<String> updated = new HashSet<>(prefs.getStringSet("favorites", new HashSet<>()));
            if (badge.isFavorite()) updated.add(badge.getBadgeId());
            else updated.remove(badge.getBadgeId());
            prefs.edit().putStringSet("favorites", updated).apply();

            // The listener gets the new state once it has been queued for saving.
            if (favoriteListener != null) favoriteListener.onFavoriteToggled(badge, badge.isFavorite());
        });

        // Buy button
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        boolean isLoggedIn = currentUser != null;
        holder.btnBuy.setEnabled(isLoggedIn);
        holder.btnBuy.setAlpha(isLoggedIn ? 1.0f : 0.5f);

        holder.btnBuy.setOnClickListener(v -> {
            // Only logged-in users can trade
            if (!isLoggedIn) {
                Toast.makeText(context, "Please login to trade", Toast.LENGTH_SHORT).show();
                return;
            }

            if (buyListener != null) {
                buyListener.onBuyClick(badge);
            }
        });

        //for chart
        holder.cardView.setOnClickListener(v -> {
            if (chartListener != null) {
                chartListener.onChartClick(badge);
            }
        });

        View.OnClickListener openDescriptionListener = v -> {
            Intent intent = new Intent(context, BadgeDescriptionActivity.class);
            // Only the badge id travels in this intent.
            intent.putExtra("badgeId", badge.getBadgeId());
            context.startActivity(intent);
        };

        holder.tvName.setOnClickListener(openDescriptionListener);
        holder.tvCode.setOnClickListener(openDescriptionListener);


    }


    @Override
    public int getItemCount() {
        return badgeList.size();
    }

    /**
     * Replaces the first badge with a matching id in the caller's list and redraws only that row.
     * If nothing matches, nothing changes.
     */
    public void updateBadge(BadgeLeagueModel updated) {
        for (int i = 0; i < badgeList.size(); i++) {
            if (badgeList.get(i).getBadgeId().equals(updated.getBadgeId())) {
                badgeList.set(i, updated);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public interface OnBadgeBuyClickListener { void onBuyClick(BadgeLeagueModel badge); }
    public interface OnFavoriteToggleListener { void onFavoriteToggled(BadgeLeagueModel badge, boolean isFavorite); }
    public interface OnChartClickListener { void onChartClick(BadgeLeagueModel badge); }


    public static class BadgeLeagueViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView ivBadge, favoriteIcon;
        TextView tvCode, tvName, tvPrice;
        Button btnBuy;

        public BadgeLeagueViewHolder(@NonNull View itemView) {
            super(itemView);
            // Expects the root view of the layout to be a CardView.
            cardView = (CardView) itemView;
            ivBadge = itemView.findViewById(R.id.badgeLeagueImage);
            favoriteIcon = itemView.findViewById(R.id.favoriteIcon);
            tvCode = itemView.findViewById(R.id.badgeLeagueCode);
            tvName = itemView.findViewById(R.id.badgeLeagueName);
            tvPrice = itemView.findViewById(R.id.badgeLeaguePrice);
            btnBuy = itemView.findViewById(R.id.budgeLeagueBuyButton);
        }
    }
}
