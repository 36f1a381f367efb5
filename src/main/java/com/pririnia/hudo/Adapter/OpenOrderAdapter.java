/*
 * Shows the user's open orders, one row each: type, price, total and remaining quantity, status
 * and time. The host supplies the list and an OnOrderActionListener. A row tap and a cancel tap
 * are both passed to that listener with the bound order, and the adapter itself changes no data.
 * Type and status come from enum getters on the model, and a null from either gets a neutral
 * fallback rather than a crash.
 */
package com.pririnia.hudo.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.pririnia.hudo.Model.OpenOrderModel;
import com.pririnia.hudo.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class OpenOrderAdapter extends RecyclerView.Adapter<OpenOrderAdapter.OrderViewHolder> {

    /**
     * Used to resolve color resources and to show toasts from the click handler.
     */
    private final Context context;
    /**
     * Held by reference with no null check in getItemCount, so the host must pass a list and
     * notify the adapter after changing it.
     */
    private final List<OpenOrderModel> orderList;
    /**
     * May be null; both click handlers check it before calling.
     */
    private final OnOrderActionListener actionListener;

    public OpenOrderAdapter(Context context, List<OpenOrderModel> orderList, OnOrderActionListener listener) {
        this.context = context;
        this.orderList = orderList;
        this.actionListener = listener;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_open_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        OpenOrderModel order = orderList.get(position);
        // May be null, which the else branch shows as gray "N/A".
        OpenOrderModel.OrderType type = order.getTypeEnum();

        // ---------------- Type ----------------
        if (type != null) {
            holder.tvOrderType.setText(type.name());
            // Only BUY is green; every other non-null type gets the red color.
            int typeColor = (type == OpenOrderModel.OrderType.BUY)
                    ? ContextCompat.getColor(context, R.color.green)
                    : ContextCompat.getColor(context, R.color.red_active);
            holder.tvOrderType.setTextColor(typeColor);
        } else {
            holder.tvOrderType.setText("N/A");
            holder.tvOrderType.setTextColor(Color.DKGRAY);
        }

        // ---------------- Price ----------------
        holder.tvOrderPrice.setText(String.format("₹%.2f", order.getPrice()));

        // ---------------- Qty ----------------
        long totalQty = order.getMatchedQty() + order.getRemainingQty();
        // Total quantity is matched plus remaining, e.g. matched 3 and remaining 7 shows "Qty: 10
        // / Rem: 7".
        holder.tvOrderQty.setText(String.format("Qty: %d / Rem: %d", totalQty, order.getRemainingQty()));

        // ---------------- Status ----------------
        OpenOrderModel.OrderStatus status = order.getStatusEnum();
        if (status != null) {
            // Underscores become spaces, so PARTIALLY_FILLED shows as "PARTIALLY FILLED".
            holder.tvOrderStatus.setText(status.name().replace("_", " "));
            switch (status) {
                case OPEN:
                    holder.tvOrderStatus.setBackgroundResource(R.drawable.bg_status_open);
                    break;
                case PARTIALLY_FILLED:
                    holder.tvOrderStatus.setBackgroundResource(R.drawable.gradient_background);
                    break;
                case FILLED:
                    // FILLED takes a plain color resource as its background, while the other
                    // statuses use drawables.
                    holder.tvOrderStatus.setBackgroundResource(R.color.blue);
                    break;
                case CANCELLED:
                    holder.tvOrderStatus.setBackgroundResource(R.drawable.bg_status_cancelled);
                    break;
                default:
                    // Any status constant without its own case gets the OPEN background.
                    holder.tvOrderStatus.setBackgroundResource(R.drawable.bg_status_open);
                    break;
            }
        } else {
            // A null status still gets a background, so a recycled row doesn't keep the previous
            // order's status style.
            holder.tvOrderStatus.setText("UNKNOWN");
            holder.tvOrderStatus.setBackgroundResource(R.drawable.bg_status_open);
        }

        // ---------------- Time ----------------
        if (order.getTime() != null && !order.getTime().isEmpty()) {
            // A non-empty time string is preferred; otherwise createdAt is formatted, and a null
            // createdAt leaves the field empty.
            holder.tvOrderTime.setText(order.getTime());
        } else {
            holder.tvOrderTime.setText(formatTimestamp(order.getCreatedAt()));
        }

        // ---------------- Click Row ----------------
        holder.itemView.setOnClickListener(v -> {
            if (actionListener != null) {
                try {
                    // Any exception thrown by the host handler is caught and shown as a toast, so
                    // a failing detail screen doesn't bring down the list.
                    actionListener.onOrderClick(order);
                } catch (Exception e) {
                    Toast.makeText(context, "Unable to open order details", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ---------------- Cancel Button ----------------
        holder.btnCancelOrder.setOnClickListener(v -> {
            if (actionListener != null) {
                // Only forwards the order; the row stays until the host changes orderList and
                // notifies the adapter.
                actionListener.onCancelOrder(order);
            }
        });
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    /**
     * Null and any formatting failure both give an empty string; the pattern uses a 12-hour clock
     * with an AM/PM marker in the device locale.
     */
    private String formatTimestamp(Timestamp timestamp) {
        if (timestamp == null) return "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
            return sdf.format(timestamp.toDate());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * btnCancelOrder is a TextView bound to R.id.cancelOrder, and the cancel click listener is set
     * on it.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderType;
        TextView tvOrderPrice;
        TextView tvOrderQty;
        TextView tvOrderStatus;
        TextView tvOrderTime;
        TextView btnCancelOrder;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrderType = itemView.findViewById(R.id.tvOrderType);
            tvOrderPrice = itemView.findViewById(R.id.tvOrderPrice);
            tvOrderQty = itemView.findViewById(R.id.tvOrderQty);
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus);
            tvOrderTime = itemView.findViewById(R.id.tvOrderTime);
            btnCancelOrder = itemView.findViewById(R.id.cancelOrder);
        }
    }

    /**
     * The host implements this; both methods receive the bound row's model object.
     */
    public interface OnOrderActionListener {
        void onOrderClick(OpenOrderModel order);

        void onCancelOrder(OpenOrderModel order);
    }
}
