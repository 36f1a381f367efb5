/*
 * Shows reward history entries: title, points, type, base amount in rupees, a percentage string
 * and the entry date. Null title, type and percentage get the fallbacks "Unknown", an empty string
 * and "0%". Other fields are written by concatenation without extra formatting. The list is held
 * by reference, so the host changes it and notifies the adapter.
 */
package com.pririnia.hudo.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Model.RewardHistory;
import com.pririnia.hudo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RewardHistoryAdapter extends RecyclerView.Adapter<RewardHistoryAdapter.ViewHolder> {

    /**
     * Never null-checked in getItemCount, so the host must pass a list.
     */
    private final List<RewardHistory> historyList;

    public RewardHistoryAdapter(List<RewardHistory> historyList) {
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reward_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RewardHistory item = historyList.get(position);

        holder.tvTitle.setText(item.getTitle() != null ? item.getTitle() : "Unknown");
        // Points are concatenated as they are, e.g. 50 shows as "50 pts".
        holder.tvPoints.setText(item.getPoints() + " pts");
        holder.tvType.setText(item.getType() != null ? item.getType() : "");
        // No decimal formatting, so the amount shows exactly as Java renders the value.
        holder.tvBaseAmount.setText("₹" + item.getBaseAmount());
        // The percentage comes preformatted as a string and is not computed here.
        holder.tvPercentage.setText(item.getPercentage() != null ? item.getPercentage() : "0%");

        // Format date
        Date date = new Date(item.getDate());
        // getDate is read as epoch milliseconds and shown with a 24-hour clock in the device
        // locale and time zone; a formatter is built on every bind.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
        holder.tvDate.setText(sdf.format(date));
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Caches the six text views of item_reward_history.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvPoints, tvType, tvBaseAmount, tvPercentage, tvDate;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvPoints = itemView.findViewById(R.id.tvPoints);
            tvType = itemView.findViewById(R.id.tvType);
            tvBaseAmount = itemView.findViewById(R.id.tvBaseAmount);
            tvPercentage = itemView.findViewById(R.id.tvPercentage);
            tvDate = itemView.findViewById(R.id.tvDate);
        }
    }
}
