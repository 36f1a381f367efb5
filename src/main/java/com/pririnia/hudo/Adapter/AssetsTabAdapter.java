/*
 * Shows held assets as a scrolling list with one row per AssetTab, giving the badge name and code,
 * the quantity and the amount invested. RecyclerView asks for the row count, inflates rows as it
 * needs them and binds each visible row by its position.
 */
package com.pririnia.hudo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Model.AssetTab;
import com.pririnia.hudo.R;

import java.util.List;

public class AssetsTabAdapter extends RecyclerView.Adapter<AssetsTabAdapter.AssetViewHolder> {
    private Context context;
    private List<AssetTab> assetList;

    public AssetsTabAdapter(Context context, List<AssetTab> assetList) {
        this.context = context;
        this.assetList = assetList;
    }

    @NonNull
    @Override
    public AssetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching lets the row take the parent's layout
        // parameters, while RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_asset_tab, parent, false);
        return new AssetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AssetViewHolder holder, int position) {
        AssetTab asset = assetList.get(position);

        // Values are joined with plain string concatenation and no number formatting, so a badge
        // named Gold with code GLD shows as Gold (GLD).
        holder.tvBadgeName.setText(asset.getBadgeName() + " (" + asset.getBadgeCode() + ")");
        holder.tvQuantity.setText("Qty: " + asset.getQuantity());
        holder.tvInvested.setText("Invested: ₹" + asset.getInvestedAmount());
    }

    @Override
    public int getItemCount() {
        return assetList.size();
    }

    public static class AssetViewHolder extends RecyclerView.ViewHolder {
        TextView tvBadgeName, tvQuantity, tvInvested;

        public AssetViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBadgeName = itemView.findViewById(R.id.tvBadgeName);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            tvInvested = itemView.findViewById(R.id.tvInvested);
        }
    }
}
