/*
 * Sets up the badge screen: a toolbar titled Badges above three tabs, All, Favorite and Chart. The
 * tabs' pages come from BadgePagerAdapter in a ViewPager2, and TabLayoutMediator keeps tab and
 * page selection in step.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pririnia.hudo.Adapter.BadgePagerAdapter;
import com.pririnia.hudo.R;

public class BadgeFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    private MaterialToolbar toolbar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_badge, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);

        // Setup toolbar
        toolbar.setTitle("Badges");

        // Setup ViewPager with adapter
        BadgePagerAdapter adapter = new BadgePagerAdapter(requireActivity());
        // The adapter is created with the hosting activity rather than this fragment. It must be
        // set before the mediator attaches, because attach reads it to build the tabs.
        viewPager.setAdapter(adapter);

        // Connect TabLayout with ViewPager
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Only positions 0 to 2 get a label; a page beyond them would show an empty tab.
            switch (position) {
                case 0 -> tab.setText("All");
                case 1 -> tab.setText("Favorite");
                case 2 -> tab.setText("Chart");
            }
        }).attach();
    }

}
