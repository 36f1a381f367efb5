/*
 * Lists posted orders with badge name and code, type, quantity, price, total, status and a date.
 * The date view is not found in post_order_item. The holder creates it and appends it to the
 * inflated root, which must therefore be a ViewGroup. A null list gives zero rows.
 */
package com.pririnia.hudo.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.pririnia.hudo.Model.PostOrderModel;
import com.pririnia.hudo.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PostOrderAdapter extends RecyclerView.Adapter<PostOrderAdapter.OrderViewHolder> {

    /**
     * May be null; getItemCount checks for it.
     */
    private List<PostOrderModel> orderList;

    public PostOrderAdapter(List<PostOrderModel> orderList) {
        this.orderList = orderList;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.post_order_item, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        PostOrderModel order = orderList.get(position);

        // Badge info
        holder.tvBadge.setText(order.getBadgeName() + " (" + order.getBadgeCode() + ")");
        // Type, quantity, price, total and status are shown by plain string concatenation with no
        // number formatting.
        holder.tvType.setText(order.getType());
        holder.tvQuantity.setText("Qty: " + order.getQuantity());
        holder.tvPrice.setText("Price: ₹" + order.getPrice());
        holder.tvTotal.setText("Total: ₹" + order.getTotal());
        holder.tvStatus.setText("Status: " + order.getStatus());

        // Display created date
        if (order.getCreatedAt() != null) {
            // This text is always replaced in the next block, which sets tvDate again in both of
            // its branches.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            String dateStr = sdf.format(order.getCreatedAt().toDate());
            holder.tvDate.setText(dateStr);
        } else {
            holder.tvDate.setText("--");
        }

        // Display date using the effective timestamp
        Timestamp effectiveTimestamp = order.getEffectiveTimestamp();
        // The visible date is therefore the effective timestamp in the device locale with a
        // 24-hour clock, or "--" when it is null.
        if (effectiveTimestamp != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            String dateStr = sdf.format(effectiveTimestamp.toDate());
            holder.tvDate.setText(dateStr);
        } else {
            holder.tvDate.setText("--");
        }
    }

    @Override
    public int getItemCount() {
        return orderList != null ? orderList.size() : 0;
    }

    /**
     * Looks up six views by id and builds the seventh in code.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView tvBadge, tvType, tvQuantity, tvPrice, tvTotal, tvStatus, tvDate;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBadge = itemView.findViewById(R.id.tvBadge);
            tvType = itemView.findViewById(R.id.tvType);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            tvStatus = itemView.findViewById(R.id.tvStatus);

            // Created in code and added last, so it sits after the layout's other children; the
            // cast throws ClassCastException if the root is not a ViewGroup.
            tvDate = new TextView(itemView.getContext());
            ((ViewGroup) itemView).addView(tvDate);
        }
    }

}
