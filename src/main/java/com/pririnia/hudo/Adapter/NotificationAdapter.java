/*
 * Lists notifications in a RecyclerView and styles each row by whether the current user has read
 * it. Read state lives in each item's readBy map, keyed by user id. Tapping an unread row first
 * sets that map entry on the item, then asks NotificationRepository to save the read mark, then
 * rebinds just that row so the style changes without a reload. setNotifications swaps in a new
 * list and redraws every row.
 */
package com.pririnia.hudo.Adapter;

import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Model.NotificationModel;
import com.pririnia.hudo.R;
import com.pririnia.hudo.Utils.NotificationRepository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /**
     * Built by the adapter itself and used only by the click handler to save read marks.
     */
    private final NotificationRepository repository;
    private final String currentUserId;
    /**
     * May be null, and getItemCount reports zero rows then, so onBindViewHolder is never asked for
     * an item from a null list.
     */
    private List<NotificationModel> notifications;

    public NotificationAdapter(List<NotificationModel> notifications, String currentUserId) {
        this.notifications = notifications;
        this.repository = new NotificationRepository();
        this.currentUserId = currentUserId;
    }

    public void setNotifications(List<NotificationModel> notifications) {
        // Keeps the caller's list reference as is; notifyDataSetChanged makes every visible row
        // rebind against it.
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        NotificationModel item = notifications.get(position);

        holder.title.setText(item.getTitle());
        holder.message.setText(item.getMessage());

        // Built on every bind and follows the device locale and time zone; getTimestamp is read as
        // epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        holder.time.setText(sdf.format(new Date(item.getTimestamp())));

        // Highlight unread in bold/normal font
        Map<String, Boolean> readBy = item.getReadBy();
        // Only an explicit TRUE counts as read; a missing map, a missing entry or a false value
        // all leave the row bold and fully opaque.
        boolean isRead = readBy != null && Boolean.TRUE.equals(readBy.get(currentUserId));
        holder.title.setTypeface(null, isRead ? Typeface.NORMAL : Typeface.BOLD);
        holder.itemView.setAlpha(isRead ? 0.5f : 1f);

        holder.itemView.setOnClickListener(v -> {
            // Without an id the repository cannot target a record, so the tap only logs and leaves
            // the row unchanged.
            if (item.getId() == null) {
                Log.w("NotificationAdapter", "Skipping markAsRead: notif ID is null for " + item.getTitle());
                return;
            }

            Map<String, Boolean> readMap = item.getReadBy();
            // The new map is attached to the item so the local read flag stays for later binds of
            // this row.
            if (readMap == null) {
                readMap = new HashMap<>();
                item.setReadBy(readMap);
            }

            // Already-read rows skip the write, so repeated taps don't send repeated updates.
            if (!Boolean.TRUE.equals(readMap.get(currentUserId))) {
                readMap.put(currentUserId, true);
                repository.markAsRead(item.getId(), currentUserId);
                // position is the one captured at bind time; rebinding re-runs the readBy check
                // above, which now yields normal font and 0.5 alpha.
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notifications != null ? notifications.size() : 0;
    }

    /**
     * Caches the three text views of item_notification so binding skips repeated lookups.
     */
    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView title, message, time;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.notifTitle);
            message = itemView.findViewById(R.id.notifMessage);
            time = itemView.findViewById(R.id.notifTime);
        }
    }
}
