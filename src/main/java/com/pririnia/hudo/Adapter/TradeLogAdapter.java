/*
 * Lists trade log entries: badge id, trade type, price, quantity, total and timestamp. A type
 * equal to "Buy" in any letter case is colored green, and any other type is red. Layouts are
 * inflated with the context given to the constructor, which is also used to resolve the colors.
 */
package com.pririnia.hudo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Model.TradeLogModel;
import com.pririnia.hudo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TradeLogAdapter extends RecyclerView.Adapter<TradeLogAdapter.TradeLogViewHolder> {

    private Context context;
    /**
     * Held by reference with no null check, so the host must pass a list and notify after changing
     * it.
     */
    private List<TradeLogModel> tradeLogs;

    public TradeLogAdapter(Context context, List<TradeLogModel> tradeLogs) {
        this.context = context;
        this.tradeLogs = tradeLogs;
    }

    @NonNull
    @Override
    public TradeLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the stored context rather than the parent's, so its theme applies to the
        // row.
        View view = LayoutInflater.from(context).inflate(R.layout.item_trade_log, parent, false);
        return new TradeLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TradeLogViewHolder holder, int position) {
        TradeLogModel trade = tradeLogs.get(position);

        holder.txtBadgeId.setText("Badge: " + trade.getBadgeId());
        holder.txtTradeType.setText(trade.getTradeType());
        // Handle nullable Double for price
        Double priceValue = trade.getPrice();
        // A null price shows "0.00"; otherwise two decimals with half-up rounding, e.g. 99.999
        // shows as "100.00".
        String priceText = "Price: ₹" + (priceValue != null
                ? String.format(Locale.getDefault(), "%.2f", priceValue)
                : "0.00");
        holder.txtPrice.setText(priceText);

        holder.txtQuantity.setText("Qty: " + trade.getQuantity());
        // Quantity and total are concatenated without formatting.
        holder.txtTotal.setText("Total: ₹" + trade.getTotal());

        // Format date
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        // getTimestamp is read as epoch milliseconds, shown as day/month/year with a 24-hour
        // clock.
        String date = sdf.format(new Date(trade.getTimestamp()));
        holder.txtDate.setText(date);

        // Buy / Sell color
        if ("Buy".equalsIgnoreCase(trade.getTradeType())) {
            // Colors come from platform color resources via the stored context and are set on
            // every bind, so recycled rows never keep the wrong color.
            holder.txtTradeType.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
        } else {
            holder.txtTradeType.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    @Override
    public int getItemCount() {
        return tradeLogs.size();
    }

    /**
     * Caches the six text views of item_trade_log.
     */
    public static class TradeLogViewHolder extends RecyclerView.ViewHolder {
        TextView txtBadgeId, txtTradeType, txtPrice, txtQuantity, txtTotal, txtDate;

        public TradeLogViewHolder(@NonNull View itemView) {
            super(itemView);
            txtBadgeId = itemView.findViewById(R.id.txtBadgeId);
            txtTradeType = itemView.findViewById(R.id.txtTradeType);
            txtPrice = itemView.findViewById(R.id.txtPrice);
            txtQuantity = itemView.findViewById(R.id.txtQuantity);
            txtTotal = itemView.findViewById(R.id.txtTotal);
            txtDate = itemView.findViewById(R.id.txtDate);
        }
    }
}
