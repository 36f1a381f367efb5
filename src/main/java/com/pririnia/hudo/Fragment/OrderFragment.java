/*
 * Builds the orders screen as swipeable tabs. OrderViewPagerAdapter supplies the pages to the
 * ViewPager2, and TabLayoutMediator keeps the TabLayout's tabs in step with them, labelling each
 * tab by its position.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pririnia.hudo.Adapter.OrderViewPagerAdapter;
import com.pririnia.hudo.R;

public class OrderFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order, container, false);

        tabLayout = view.findViewById(R.id.orderTabLayout);
        viewPager = view.findViewById(R.id.orderViewPager);

        // Set up ViewPager2 with Adapter
        OrderViewPagerAdapter adapter = new OrderViewPagerAdapter(this);
        viewPager.setAdapter(adapter);

        // Attach TabLayout with ViewPager2 using TabLayoutMediator
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if (position == 0) {
                tab.setText("Open Order");
            } else if (position == 1) {
                tab.setText("Post Order");
            }
        }).attach();

        return view;
    }
}
