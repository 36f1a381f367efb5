/*
 * Shows one card per held asset with its name and badge code, quantity and invested amount. Each
 * card has a sell button that hands the asset to the host's OnSellClickListener. The adapter keeps
 * its own list, and updateList copies new entries into it and redraws all cards. An exception from
 * the listener becomes a short toast.
 */
package com.pririnia.hudo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Model.AssetTab;
import com.pririnia.hudo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SellAssetAdapter extends RecyclerView.Adapter<SellAssetAdapter.AssetViewHolder> {

    private final Context context;
    /**
     * Owned by the adapter and filled only through updateList; later changes to the caller's list
     * don't show until updateList runs again.
     */
    private final List<AssetTab> assetList = new ArrayList<>();
    /**
     * Digit grouping and two fixed decimals, e.g. 1234.5 becomes "1,234.50"; the separators follow
     * the default locale.
     */
    private final DecimalFormat df = new DecimalFormat("#,##0.00");
    private final OnSellClickListener listener;

    public SellAssetAdapter(Context context, OnSellClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the whole asset list
     */
    public void updateList(List<AssetTab> newList) {
        // Passing null throws NullPointerException at addAll, after the current entries have
        // already been cleared.
        assetList.clear();
        assetList.addAll(newList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AssetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_asset_sell_card, parent, false);
        return new AssetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AssetViewHolder holder, int position) {
        AssetTab asset = assetList.get(position);

        // Bind data to UI
        String badgeCode = asset.getBadgeCode() != null ? asset.getBadgeCode() : "";
        // The name falls back to "N/A"; the code is appended in parentheses only when non-empty,
        // giving "Name (AB)" or just "Name".
        holder.tvBadgeName.setText((asset.getBadgeName() != null ? asset.getBadgeName() : "N/A") +
                (!badgeCode.isEmpty() ? " (" + badgeCode + ")" : ""));
        holder.tvQuantity.setText("Qty: " + df.format(asset.getQuantity()));
        holder.tvInvested.setText("Invested: ₹" + df.format(asset.getInvestedAmount()));

        // Sell button click listener
        holder.btnSell.setOnClickListener(v -> {
            if (listener != null) {
                try {
                    // The asset bound to this card is handed over; any exception from the host is
                    // caught and shown as a toast.
                    listener.onSellClick(asset);
                } catch (Exception e) {
                    Toast.makeText(context, "Unable to process sell action", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return assetList != null ? assetList.size() : 0;
    }

    /**
     * View Holder
     */
    public static class AssetViewHolder extends RecyclerView.ViewHolder {
        /**
         * btnSell is looked up as a Button, so R.id.btnSell must be a Button or one of its
         * subclasses in item_asset_sell_card.
         */
        TextView tvBadgeName, tvQuantity, tvInvested;
        Button btnSell;

        public AssetViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBadgeName = itemView.findViewById(R.id.tvBadgeName);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            tvInvested = itemView.findViewById(R.id.tvInvested);
            btnSell = itemView.findViewById(R.id.btnSell);
        }
    }

    /**
     * Sell Click Listener Interface
     */
    public interface OnSellClickListener {
        /**
         * Called from the sell button with the asset shown on that card.
         */
        void onSellClick(AssetTab asset);
    }
}
