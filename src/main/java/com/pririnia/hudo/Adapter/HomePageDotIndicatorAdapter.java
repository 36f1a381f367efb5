/*
 * Feeds a banner carousel: each page shows one drawable from the given list in its bannerImage
 * view. getItemCount treats a null list as empty, reporting zero pages so onBindViewHolder is
 * never reached.
 */
package com.pririnia.hudo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.R;

import java.util.List;

public class HomePageDotIndicatorAdapter extends RecyclerView.Adapter<HomePageDotIndicatorAdapter.BannerViewHolder> {

    /**
     * Holds drawable resource ids, not image data; each entry goes straight to setImageResource.
     */
    private final List<Integer> bannerImages;
    private final Context context;

    public HomePageDotIndicatorAdapter(Context context, List<Integer> bannerImages) {
        this.context = context;
        this.bannerImages = bannerImages;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.dot_indicator_cardview_item, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        holder.bannerImage.setImageResource(bannerImages.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the carousel just shows no pages.
        return bannerImages != null ? bannerImages.size() : 0;
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        final ImageView bannerImage;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            bannerImage = itemView.findViewById(R.id.bannerImage);
        }
    }
}
