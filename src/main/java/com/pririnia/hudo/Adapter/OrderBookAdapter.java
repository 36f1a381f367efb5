/*
 * Shows order book levels as two-column rows, quantity on the left and price right-aligned, each
 * in one text color set at construction. Each entry is a double array whose index 0 is the
 * quantity and index 1 is the price. Rows are built in code instead of inflated from a layout.
 * updateOrders refills the same list object in place and redraws all rows.
 */
package com.pririnia.hudo.Adapter;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class OrderBookAdapter extends RecyclerView.Adapter<OrderBookAdapter.OrderViewHolder> {

    /**
     * Each array needs at least two elements; a shorter one makes binding throw
     * ArrayIndexOutOfBoundsException.
     */
    private List<double[]> orders;
    private int textColor;

    public OrderBookAdapter(List<double[]> orders, int textColor) {
        this.orders = orders;
        this.textColor = textColor;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        // Padding values are raw pixels, so the gap shrinks on dense screens.
        layout.setPadding(0, 4, 0, 4);

        TextView qtyTv = new TextView(parent.getContext());
        // Width 0 with weight 1 on both columns splits the row width evenly.
        qtyTv.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        qtyTv.setTextColor(textColor);

        TextView priceTv = new TextView(parent.getContext());
        priceTv.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        priceTv.setTextColor(textColor);
        priceTv.setGravity(Gravity.END);

        layout.addView(qtyTv);
        layout.addView(priceTv);

        // The holder receives the two text views directly, so no view ids are needed.
        return new OrderViewHolder(layout, qtyTv, priceTv);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        double[] order = orders.get(position);
        // The cast truncates toward zero, so a quantity of 2.9 shows as "2".
        holder.qty.setText(String.valueOf((int) order[0]));
        // Two decimals with half-up rounding in the default locale, e.g. 100.456 shows as
        // "100.46".
        holder.price.setText(String.format("%.2f", order[1]));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public void updateOrders(List<double[]> newOrders) {
        // Changes the list passed to the constructor, which must therefore be mutable; if
        // newOrders is that same list, clear() empties it before addAll runs.
        orders.clear();
        orders.addAll(newOrders);
        notifyDataSetChanged();
    }

    /**
     * Holds the quantity and price views that onCreateViewHolder created.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView qty, price;

        public OrderViewHolder(@NonNull LinearLayout layout, TextView qty, TextView price) {
            super(layout);
            this.qty = qty;
            this.price = price;
        }
    }
}
