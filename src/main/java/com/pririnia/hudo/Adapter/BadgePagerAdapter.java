package com.pririnia.hudo.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.pririnia.hudo.Fragment.AllBadgeFragment;
import com.pririnia.hudo.Fragment.ChartFragment;
import com.pririnia.hudo.Fragment.FavoriteBadgeFragment;

/**
 * Three fixed pages: all badges at position 0, favorites at 1 and the chart at 2. The chart page
 * gets no arguments, so it starts with no badge selected.
 */
public class BadgePagerAdapter extends FragmentStateAdapter {

    public BadgePagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new FavoriteBadgeFragment();
            case 2:
                return new ChartFragment();
            default:
                return new AllBadgeFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 3; // All, Favorite, Chart
    }
}
