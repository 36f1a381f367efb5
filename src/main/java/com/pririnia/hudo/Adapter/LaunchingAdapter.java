/*
 * Lists badge launches with an image, name, code, quantity, creation time, status and a countdown,
 * and opens BadgeDescriptionActivity with the badge id when a row is tapped. Images pass through
 * two caches: a memory map keyed by URL, then a PNG in the app cache directory named after the
 * URL, and only then a download on a new thread that fills both. The countdown is computed once
 * per bind from launchingAt and the current clock, so it changes only when the row is bound again.
 */
package com.pririnia.hudo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Activity.BadgeDescriptionActivity;
import com.pririnia.hudo.Model.Launching;
import com.pririnia.hudo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LaunchingAdapter extends RecyclerView.Adapter<LaunchingAdapter.ViewHolder> {

    private final List<Launching> list;
    /**
     * Expects launchingAt as year-month-day hour:minute, read in the device time zone; it is only
     * used from onBindViewHolder.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    /**
     * Taken from the context once, so the adapter keeps no reference to the context itself.
     */
    private final File cacheDir;
    /**
     * Keyed by image URL. Entries are only ever added, never removed. Synchronized, because the
     * download threads write it while the main thread reads it.
     */
    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<>());

    public LaunchingAdapter(Context context, List<Launching> list) {
        this.list = list;
        this.cacheDir = context.getCacheDir();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_launching, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Launching badge = list.get(position);

        loadBadgeImage(holder, badge);

        holder.name.setText(badge.getName());
        holder.code.setText(badge.getCode());
        holder.quantity.setText("Quantity: " + badge.getQuantity());
        holder.launchDate.setText("Created At: " + badge.getCreatedAt());
        // Any status other than "live", ignoring case and including null, shows "Upcoming".
        holder.tvStatus.setText("live".equalsIgnoreCase(badge.getStatus()) ? "Live" : "Upcoming");

        try {
            // Text that does not match the pattern throws ParseException and ends up as "Invalid
            // Date".
            Date launchDate = sdf.parse(badge.getLaunchingAt());
            if (launchDate != null) {
                long millisUntilLaunch = launchDate.getTime() - System.currentTimeMillis();

                // The countdown appears only for an upcoming badge whose launch is still ahead; a
                // live badge, or an upcoming one whose time has passed, shows "Live".
                if ("upcoming".equalsIgnoreCase(badge.getStatus()) && millisUntilLaunch > 0) {
                    long days = TimeUnit.MILLISECONDS.toDays(millisUntilLaunch);
                    // Each unit is taken modulo the next larger one. Example: 90,061,000 ms is 1
                    // day, 1 hour, 1 minute and 1 second, shown as "01D 01H 01M 01S".
                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilLaunch) % 24;
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilLaunch) % 60;
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilLaunch) % 60;

                    holder.countdown.setText(String.format(
                            Locale.getDefault(),
                            "%02dD %02dH %02dM %02dS",
                            days, hours, minutes, seconds
                    ));
                } else {
                    holder.countdown.setText("Live");
                }
            } else {
                holder.countdown.setText("Invalid Date");
            }
        } catch (ParseException e) {
            e.printStackTrace();
            holder.countdown.setText("Invalid Date");
        }

        // Captures the badge bound now, so each rebind replaces the listener with one for the new
        // item.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), BadgeDescriptionActivity.class);
            intent.putExtra("badgeId", badge.getBadgeId());
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView badgeIcon;
        TextView name, code, quantity, launchDate, countdown, tvStatus;

        ViewHolder(View v) {
            super(v);
            badgeIcon = v.findViewById(R.id.badgeLeagueImage);
            name = v.findViewById(R.id.tvName);
            code = v.findViewById(R.id.tvCode);
            quantity = v.findViewById(R.id.tvQuantity);
            launchDate = v.findViewById(R.id.tvCreatedAt);
            countdown = v.findViewById(R.id.countdownText);
            tvStatus = v.findViewById(R.id.tvStatus);
        }
    }

    /**
     * Tries in order: no URL, memory map, cache file, network; the first three set the image at
     * once and return.
     */
    private void loadBadgeImage(ViewHolder holder, Launching badge) {
        // The icon is tagged with the URL it waits for, so a download that ends after the row was
        // rebound to another badge is dropped.
        holder.badgeIcon.setTag(badge.getImageUrl());
        if (badge.getImageUrl() == null || badge.getImageUrl().isEmpty()) {
            holder.badgeIcon.setImageResource(R.drawable.ic_launcher_foreground);
            return;
        }

        String imageUrl = badge.getImageUrl();
        // Every character other than an ASCII letter or digit becomes an underscore, e.g.
        // "a/b.png" becomes "a_b_png", so two URLs that differ only in such characters share one
        // file.
        String cacheFileName = imageUrl.replaceAll("[^a-zA-Z0-9]", "_");
        File cacheFile = new File(cacheDir, cacheFileName);

        // A memory hit is set synchronously on the main thread, so no tag check is needed.
        if (memoryCache.containsKey(imageUrl)) {
            holder.badgeIcon.setImageBitmap(memoryCache.get(imageUrl));
            return;
        }

        // A file that exists but does not decode falls through to a fresh download, which then
        // overwrites it.
        if (cacheFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (bitmap != null) {
                memoryCache.put(imageUrl, bitmap);
                holder.badgeIcon.setImageBitmap(bitmap);
                return;
            }
        }

        new Thread(() -> {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                Bitmap bitmap;
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }

                // Only a decoded bitmap is cached, so a failed download is tried again on the next
                // bind.
                if (bitmap != null) {
                    memoryCache.put(imageUrl, bitmap);
                    // The file lets a new adapter instance skip the download, since the memory map
                    // belongs to this instance only.
                    saveBitmapToFile(bitmap, cacheFile);
                    holder.itemView.post(() -> {
                        if (imageUrl.equals(holder.badgeIcon.getTag())) holder.badgeIcon.setImageBitmap(bitmap);
                    });
                } else {
                    holder.itemView.post(() -> {
                        if (imageUrl.equals(holder.badgeIcon.getTag())) holder.badgeIcon.setImageResource(R.drawable.ic_launcher_foreground);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                holder.itemView.post(() -> {
                    if (imageUrl.equals(holder.badgeIcon.getTag())) holder.badgeIcon.setImageResource(R.drawable.ic_launcher_foreground);
                });
            }
        }).start();
    }

    /**
     * Overwrites any existing file; a write failure is printed and ignored, leaving the bitmap
     * only in the memory map.
     */
    private void saveBitmapToFile(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
