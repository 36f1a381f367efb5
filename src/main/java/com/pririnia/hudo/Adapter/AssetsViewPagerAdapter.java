/*
 * Supplies the two pages of a ViewPager2, an assets page at position 0 and a wallet page at
 * position 1, and creates each fragment when the pager first needs it. A bundle given to
 * setWalletBundle becomes the wallet fragment's arguments. It must be set before page 1 is
 * created, because a later call does not reach a wallet fragment that already exists.
 */
package com.pririnia.hudo.Adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.pririnia.hudo.Fragment.AssetsTabFragment;
import com.pririnia.hudo.Fragment.WalletTabFragment;

public class AssetsViewPagerAdapter extends FragmentStateAdapter {

    private Bundle walletBundle; // store bundle temporarily

    public AssetsViewPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    public void setWalletBundle(Bundle bundle) {
        this.walletBundle = bundle;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new AssetsTabFragment();
            case 1:
                WalletTabFragment walletFragment = new WalletTabFragment();
                if (walletBundle != null) {
                    walletFragment.setArguments(walletBundle); // Pass bundle here
                }
                return walletFragment;
            // Positions other than 0 and 1 fall back to the assets page.
            default:
                return new AssetsTabFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 2; // Assets, Wallet
    }
}
