/*
 * Builds the home screen: a six-image banner pager with a dot indicator that auto-advances every
 * three seconds, wallet, asset and total balance labels filled from Firestore, and cards that open
 * other screens or an external channel link. The pager's page callback and the auto-scroll
 * runnable share currentPage, so a manual swipe moves the point the timer continues from. When a
 * user with a phone number is signed in, two independent Firestore reads run; each stores its
 * amount in a field and redraws the labels through updateBalances, with NaN marking a failed read.
 * onDestroyView removes the pending scroll posts so the timer stops with the view.
 */
package com.pririnia.hudo.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pririnia.hudo.Adapter.HomePageDotIndicatorAdapter;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    /**
     * Index of the banner page last shown; written by the page-change callback and read and
     * advanced by the auto-scroll runnable.
     */
    private int currentPage = 0;
    private List<Integer> bannerImages;
    private ViewPager2 viewPager;
    private LinearLayout dotsIndicator;
    private CardView fundingCard, videoCard, launchingCard, rewardCard, shareCard,
            reachUsCard, feedbackCard, policiesCard, communityCard;
    private TextView tvWalletBalance, tvAssetBalance, tvTotalBalance;
    private FirebaseFirestore firestore;

    /**
     * Last known balances from the two Firestore reads; each starts at 0.0 and is set to NaN when
     * its read fails, which updateBalances shows as Error. Until both reads land, the one still
     * pending adds 0.0 to the total.
     */
    private double walletAmount = 0.0, assetAmount = 0.0;
    /**
     * Main-looper handler that carries the auto-scroll posts; it is created in onCreateView, which
     * is why onDestroyView checks it for null.
     */
    private Handler autoScrollHandler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // UI References
        viewPager = view.findViewById(R.id.viewPager);
        dotsIndicator = view.findViewById(R.id.homePageDotsIndicator);
        communityCard = view.findViewById(R.id.communityCard);
        fundingCard = view.findViewById(R.id.fundingCard);
        videoCard = view.findViewById(R.id.videoCard);
        launchingCard = view.findViewById(R.id.launchingCard);
        rewardCard = view.findViewById(R.id.rewardCard);
        shareCard = view.findViewById(R.id.shareCard);
        reachUsCard = view.findViewById(R.id.reachUsCard);
        feedbackCard = view.findViewById(R.id.feedbackCard);
        policiesCard = view.findViewById(R.id.policiesCard);
        tvWalletBalance = view.findViewById(R.id.tvWalletBalance);
        tvAssetBalance = view.findViewById(R.id.tvAssetBalance);
        tvTotalBalance = view.findViewById(R.id.tvTotalBalance);

        firestore = FirebaseFirestore.getInstance();

        // Set initial text (replaced below)
        tvWalletBalance.setText("Wallet: "+"\u20B9" + tvWalletBalance);
        tvAssetBalance.setText("Assets: "+"\u20B9" + tvAssetBalance);
        tvTotalBalance.setText("Total: "+"\u20B9" + tvTotalBalance);

        // Banner Setup
        bannerImages = new ArrayList<>();
        bannerImages.add(R.drawable.image1);
        bannerImages.add(R.drawable.image2);
        bannerImages.add(R.drawable.image3);
        bannerImages.add(R.drawable.image4);
        bannerImages.add(R.drawable.image5);
        bannerImages.add(R.drawable.image6);

        // Set up the viewPager
        HomePageDotIndicatorAdapter adapter = new HomePageDotIndicatorAdapter(requireContext(), bannerImages);
        viewPager.setAdapter(adapter);
        // Dots are built from the same list size as the adapter, so dot i matches page i;
        // selecting 0 marks the first page before any swipe.
        setupDots(bannerImages.size());
        selectDot(0);

        // Change the dot when page changes
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                selectDot(position);
                // Keeping currentPage in step with swipes lets the next auto-scroll tick continue
                // from the page the user picked instead of jumping back.
                currentPage = position;
            }
        });

        // Firebase Auth Check and Load Wallet
        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
        // The phone number is the Firestore document id for both reads, so a user signed in
        // without one, or nobody signed in, gets the fallback labels and no reads.
        if (authUser != null && authUser.getPhoneNumber() != null) {
            String phoneNumber = authUser.getPhoneNumber();

            tvWalletBalance.setText("Wallet: Loading…");
            tvAssetBalance.setText("Assets: Loading…");
            tvTotalBalance.setText("Total: Loading…");

            // The two reads are not ordered; whichever finishes first redraws all three labels
            // with the other amount still at its previous value.
            fetchWalletBalance(phoneNumber);
            fetchAssetBalance(phoneNumber);
        } else {
            tvWalletBalance.setText("Wallet: Not Logged In");
            tvAssetBalance.setText("Assets: ₹0.00");
            tvTotalBalance.setText("Total: ₹0.00");
        }

        // Card Click Listeners
        communityCard.setOnClickListener(v -> openFragment(new CommunityFragment()));
        fundingCard.setOnClickListener(v -> openFragment(new BadgeFundingFragment()));
        videoCard.setOnClickListener(v -> {
            Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/@examplechannel/UCexampleChannelId000000?sub_confirmation=1"));
            // setPackage limits resolution to the YouTube app; if it is absent, startActivity
            // throws and the catch retries the same address with no package, so any handler such
            // as a browser can open it.
            youtubeIntent.setPackage("com.google.android.youtube");

            try {
                startActivity(youtubeIntent);
            } catch (Exception e) {
                // If YouTube app not installed open in browser
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/@examplechannel/UCexampleChannelId000000?sub_confirmation=1")));
            }
        });
        launchingCard.setOnClickListener(v -> openFragment(new LaunchingFragment()));
        rewardCard.setOnClickListener(v -> openFragment(new RewardFragment()));
        shareCard.setOnClickListener(v -> openFragment(new ShareFragment()));
        reachUsCard.setOnClickListener(v -> openFragment(new ReachUsFragment()));
        feedbackCard.setOnClickListener(v -> openFragment(new FeedbackFragment()));
        policiesCard.setOnClickListener(v -> openFragment(new PoliciesFragment()));

        // Start Auto Scroll
        autoScrollHandler = new Handler(Looper.getMainLooper());
        startAutoScroll();

        return view;
    }

    private void setupDots(int count) {
        dotsIndicator.removeAllViews(); // Remove previous dots if any

        // Create a dot for each item in the slider
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(requireContext());
            dot.setImageResource(R.drawable.inactive_dot); // All dots start as inactive

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the gap is 8 px on each side (16 px between neighbouring
            // dots) whatever the screen density.
            params.setMargins(8, 0, 8, 0); // Space between dots
            dot.setLayoutParams(params);    // Apply spacing

            dotsIndicator.addView(dot);
        }
    }

    private void selectDot(int position) {
        // Assumes every child is an ImageView as added by setupDots; a position outside
        // 0..childCount-1 leaves all dots inactive.
        for (int i = 0; i < dotsIndicator.getChildCount(); i++) {
            ImageView dot = (ImageView) dotsIndicator.getChildAt(i);
            dot.setImageResource(i == position ? R.drawable.active_dot : R.drawable.inactive_dot);
        }
    }

    private void startAutoScroll() {
        autoScrollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returning here also skips the repost, so an empty list ends the loop for good.
                if (bannerImages == null || bannerImages.isEmpty()) return;

                // Wraps around the list: with six images, page 5 advances to (5 + 1) % 6 = 0, the
                // first banner.
                currentPage = (currentPage + 1) % bannerImages.size();
                viewPager.setCurrentItem(currentPage, true);
                // Reposting the same runnable keeps a single 3-second chain; each tick schedules
                // the next.
                autoScrollHandler.postDelayed(this, 3000);
            }
        }, 3000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (autoScrollHandler != null) {
            // Passing null removes every pending post on this handler, so no scroll tick runs
            // against the destroyed pager.
            autoScrollHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Replaces whatever sits in fragment_container and records the step on the back stack, so Back
     * restores the previous content; if this fragment is the one replaced, its view is destroyed
     * and onCreateView runs again on return, rerunning the balance reads and restarting
     * auto-scroll.
     */
    private void openFragment(Fragment fragment) {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    // Fetch Wallet Balance from Firestore
    private void fetchWalletBalance(String phone) {
        // Reads wallets/{phone}; a missing document or a missing balance field both count as 0.0,
        // while only a failed read yields NaN.
        firestore.collection("wallets")
                .document(phone)
                .get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        Double bal = doc.getDouble("balance");
                        walletAmount = bal != null ? bal : 0.0;
                    } else {
                        walletAmount = 0.0;
                    }
                    updateBalances();
                })
                .addOnFailureListener(e -> {
                    walletAmount = Double.NaN; // shown as an error, not as a zero balance
                    updateBalances();
                    e.printStackTrace();
                });
    }

    private void updateBalances() {
        // String.format without a locale uses the device default, so the decimal separator can
        // vary by region; for example 120.5 shows as Wallet: ₹120.50.
        tvWalletBalance.setText(Double.isNaN(walletAmount) ? "Wallet: Error" : "Wallet: ₹" + String.format("%.2f", walletAmount));
        tvAssetBalance.setText(Double.isNaN(assetAmount) ? "Assets: Error" : "Assets: ₹" + String.format("%.2f", assetAmount));
        // NaN in either amount makes the sum NaN, so a failed read on one side turns the total
        // into Error; wallet 120.5 and assets 300.0 give Total: ₹420.50.
        double total = walletAmount + assetAmount;
        tvTotalBalance.setText(Double.isNaN(total) ? "Total: Error" : "Total: ₹" + String.format("%.2f", total));
    }

    private void fetchAssetBalance(String phone) {
        // Sums investedAmount over every document in user_holdings/{phone}/badges; an empty
        // subcollection gives 0.0 and documents without the field are skipped.
        firestore.collection("user_holdings")
                .document(phone)
                .collection("badges")
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    double totalAssets = 0.0;
                    for (DocumentSnapshot doc : querySnapshot) {
                        Double amt = doc.getDouble("investedAmount");
                        if (amt != null) totalAssets += amt;
                    }
                    assetAmount = totalAssets;
                    updateBalances();
                })
                .addOnFailureListener(e -> {
                    assetAmount = Double.NaN; // kept as an error when the wallet read ends later
                    // This path writes the asset and total labels directly instead of calling
                    // updateBalances, so the wallet label keeps whatever it showed, Loading… or
                    // its amount.
                    tvAssetBalance.setText("Assets: Error");
                    tvTotalBalance.setText("Total: Error");
                });
    }
}
