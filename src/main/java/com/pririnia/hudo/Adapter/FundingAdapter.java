/*
 * Shows funding records that arrive as string-keyed maps, one row each with badge name, code,
 * amount, the funder's phone and a timestamp. Every field is read by key with its own fallback, so
 * a missing or null entry becomes placeholder text instead of an error. The timestamp accepts
 * either a plain number or a Firestore Timestamp.
 */
package com.pririnia.hudo.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.pririnia.hudo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FundingAdapter extends RecyclerView.Adapter<FundingAdapter.ViewHolder> {

    private final List<Map<String, Object>> items;

    public FundingAdapter(List<Map<String, Object>> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_funding, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, Object> data = items.get(position);

        // A missing or null badgeName shows "Unknown"; any other value is shown through toString.
        holder.tvBadgeName.setText(
                data.get("badgeName") != null ? data.get("badgeName").toString() : "Unknown"
        );

        // Without a code the field stays blank instead of showing a bare "Code: " label.
        holder.tvBadgeCode.setText(
                data.get("badgeCode") != null ? "Code: " + data.get("badgeCode") : ""
        );

        // The amount is shown as its toString, with no rounding: 250 gives "Funding: ₹250", 250.0
        // gives "Funding: ₹250.0", and a missing amount gives "Funding: ₹0".
        holder.tvFundingAmount.setText(
                "Funding: ₹" + (data.get("amount") != null ? data.get("amount").toString() : "0")
        );

        holder.tvUserPhone.setText(
                data.get("userPhone") != null ? data.get("userPhone").toString() : ""
        );

        // Stays at the current time when the stored value is missing or of another type, such as a
        // string, so such rows show the moment they were bound.
        long timestamp = System.currentTimeMillis();
        Object storedTimestamp = data.get("timestamp");
        // Numbers are taken as epoch milliseconds; Firestore Timestamp values are converted
        // through Date to milliseconds.
        if (storedTimestamp instanceof Number) timestamp = ((Number) storedTimestamp).longValue();
        else if (storedTimestamp instanceof Timestamp) timestamp = ((Timestamp) storedTimestamp).toDate().getTime();

        // HH gives 24-hour time; with no explicit locale, month names follow the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
        holder.tvTimestamp.setText(sdf.format(new Date(timestamp)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvBadgeName, tvBadgeCode, tvFundingAmount, tvUserPhone, tvTimestamp;
        CardView cardView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.fundingCard);
            tvBadgeName = itemView.findViewById(R.id.tvBadgeName);
            tvBadgeCode = itemView.findViewById(R.id.tvBadgeCode);
            tvFundingAmount = itemView.findViewById(R.id.tvFundingAmount);
            tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
            tvUserPhone = itemView.findViewById(R.id.tvUserPhone);
        }
    }
}
