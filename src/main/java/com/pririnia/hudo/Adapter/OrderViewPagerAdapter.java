/*
 * Supplies a ViewPager2 inside a fragment with two pages: open orders at position 0 and posted
 * orders at position 1.
 */
package com.pririnia.hudo.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.pririnia.hudo.Fragment.OpenOrderFragment;
import com.pririnia.hudo.Fragment.PostOrderFragment;

public class OrderViewPagerAdapter extends FragmentStateAdapter {

    public OrderViewPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // A new fragment instance is built for each position requested; FragmentStateAdapter keeps
        // and restores their state.
        switch (position) {
            case 0: {
                return new OpenOrderFragment();
            }
            case 1: {
                return new PostOrderFragment();
            }
            // With getItemCount fixed at 2 the pager only asks for 0 or 1, so this path is reached
            // only by a direct call with another position.
            default:
                // fallback if nothing matches
                return new OpenOrderFragment();
        }
    }


    @Override
    public int getItemCount() {
        // Must match the number of cases in createFragment.
        return 2; // Open, Post
    }


}
