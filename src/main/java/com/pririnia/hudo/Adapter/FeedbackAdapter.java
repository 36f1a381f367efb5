/*
 * Lists feedback messages, one row each, with the message text and the moment it was sent.
 * onBindViewHolder pulls both from the model and hands the stored epoch milliseconds to
 * formatTimestamp for a day, month, year and 12-hour time string.
 */
package com.pririnia.hudo.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Model.FeedbackMessage;
import com.pririnia.hudo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {

    /**
     * Held by reference and never reassigned; the caller changes its contents and then notifies
     * the adapter.
     */
    private final List<FeedbackMessage> feedbackList;

    public FeedbackAdapter(List<FeedbackMessage> feedbackList) {
        this.feedbackList = feedbackList;
    }

    @NonNull
    @Override
    public FeedbackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feedback_message, parent, false);
        return new FeedbackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedbackViewHolder holder, int position) {
        FeedbackMessage item = feedbackList.get(position);
        holder.tvMessage.setText(item.getMessage());
        holder.tvTimestamp.setText(formatTimestamp(item.getTimestamp()));
    }

    @Override
    public int getItemCount() {
        return feedbackList.size();
    }

    /**
     * Reads the value as milliseconds since the epoch and formats it in the default locale and
     * time zone; hh with a gives 12-hour time with an AM/PM marker, separated from the date by a
     * comma. A new formatter is created on each call.
     */
    private String formatTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    static class FeedbackViewHolder extends RecyclerView.ViewHolder {
        TextView tvMessage;
        TextView tvTimestamp;

        public FeedbackViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvFeedbackMessage);
            tvTimestamp = itemView.findViewById(R.id.tvFeedbackTimestamp);
        }
    }
}
