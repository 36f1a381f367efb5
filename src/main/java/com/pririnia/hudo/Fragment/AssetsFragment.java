/*
 * Hosts two tabs, Assets and Wallet, in a ViewPager2 driven by AssetsViewPagerAdapter, and copies
 * payment-related arguments into a bundle handed to that adapter. When the arguments ask for it,
 * the pager opens directly on the Wallet tab.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pririnia.hudo.Adapter.AssetsViewPagerAdapter;
import com.pririnia.hudo.R;

public class AssetsFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assets, container, false);

        tabLayout = view.findViewById(R.id.assetsTabLayout);
        viewPager = view.findViewById(R.id.assetsViewPager);

        // Create adapter
        AssetsViewPagerAdapter adapter = new AssetsViewPagerAdapter(this);

        // Forward wallet bundle info
        if (getArguments() != null) {
            // Each of the five values gets a default, so the forwarded bundle holds all five keys
            // even when the caller set fewer. Other argument keys, such as openWalletTab, are not
            // forwarded.
            double amount = getArguments().getDouble("pendingPaymentAmount", 0.0);
            String badgeId = getArguments().getString("badgeId", "");
            String badgeName = getArguments().getString("badgeName", "");
            String badgeCode = getArguments().getString("badgeCode", "");
            boolean isFundingPayment = getArguments().getBoolean("isFundingPayment", false);

            Bundle walletBundle = new Bundle();
            walletBundle.putDouble("pendingPaymentAmount", amount);
            walletBundle.putString("badgeId", badgeId);
            walletBundle.putString("badgeName", badgeName);
            walletBundle.putString("badgeCode", badgeCode);
            walletBundle.putBoolean("isFundingPayment", isFundingPayment);

            adapter.setWalletBundle(walletBundle); // Pass bundle directly to adapter
        }

        // Set adapter to ViewPager
        viewPager.setAdapter(adapter);

        // Attach tabs with ViewPager
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Position 0 is Assets and position 1 is Wallet; any other position would get no
            // label.
            if (position == 0) {
                tab.setText("Assets");
                tab.setContentDescription("Assets Tab");
            } else if (position == 1) {
                tab.setText("Wallet");
                tab.setContentDescription("Wallet Tab");
            }
        }).attach();

        // Handle arguments (open Wallet tab if requested)
        if (getArguments() != null) {
            // Open Wallet tab if requested
            if (getArguments().getBoolean("openWalletTab", false)) {
                // This runs after the mediator is attached and without smooth scrolling, so the
                // Wallet tab opens at once instead of animating from Assets.
                viewPager.setCurrentItem(1, false); // tab index 1 = Wallet tab
            }
        }

        return view;
    }
}
