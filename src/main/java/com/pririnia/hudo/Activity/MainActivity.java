/*
 * Hosts five tab fragments under a bottom navigation bar, plus a toolbar with notification bell
 * and login items. On a fresh start it opens Home, or an AssetsFragment carrying the payment
 * extras sent from the funding screen; each opened fragment also moves the bar's selection, with a
 * flag keeping that programmatic selection from re-entering navigation. The bell's unread count
 * comes from a listener started when the options menu is built and restarted after login; it
 * counts notifications whose readBy map lacks a true entry for the current user id. onDestroy
 * removes that listener and stops the notification helper.
 */
package com.pririnia.hudo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.pririnia.hudo.Fragment.AssetsFragment;
import com.pririnia.hudo.Fragment.BadgeFragment;
import com.pririnia.hudo.Fragment.HomeFragment;
import com.pririnia.hudo.Fragment.LoginBottomSheetFragment;
import com.pririnia.hudo.Fragment.OrderFragment;
import com.pririnia.hudo.Fragment.TradeFragment;
import com.pririnia.hudo.R;
import com.pririnia.hudo.Utils.NotificationHelper;
import com.pririnia.hudo.Utils.NotificationRepository;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private Toolbar mainActivityToolbar;
    private BottomNavigationView bottomNavigationView;
    private NotificationRepository repository;
    private TextView notificationBadgeTextView;
    private ImageView ivNotification;
    private NotificationHelper notificationHelper;
    /**
     * At most one is held: startNotificationListener removes the previous registration before
     * assigning a new one.
     */
    private ListenerRegistration notificationListener;
    private FirebaseCrashlytics crashlytics;

    // Prevent the programmatic selection inside fragment from causing recursive replacement
    private boolean suppressBottomNavCallback = false;

    // Map fragments to their bottom nav IDs (so we can update selection when fragment changes programmatically)
    private final Map<Class<? extends Fragment>, Integer> fragmentNavMap = new HashMap<Class<? extends Fragment>, Integer>() {{
        // Lookups use fragment.getClass(), so only these exact classes match; any other fragment
        // leaves the bar's selection unchanged.
        put(HomeFragment.class, R.id.home);
        put(BadgeFragment.class, R.id.badge);
        put(TradeFragment.class, R.id.trade);
        put(OrderFragment.class, R.id.order);
        put(AssetsFragment.class, R.id.assets);
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("Activity", "MainActivity");
        crashlytics.log("onCreate started");

        // Initialize views
        mainActivityToolbar = findViewById(R.id.mainActivityToolBar);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // The bar's icons keep their own colours; a layout attribute can only tint them all alike.
        bottomNavigationView.setItemIconTintList(null);

        setSupportActionBar(mainActivityToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        repository = new NotificationRepository();
        notificationHelper = new NotificationHelper(this);

        // --- Intent handling: determine whether to open wallet tab and extract pending values ---
        boolean openWalletTab = false;
        double pendingAmount = 0.0;
        String badgeId = null;
        String badgeName = null;
        String badgeCode = null;
        boolean isFundingPayment = false;

        Intent intent = getIntent();
        if (intent != null) {
            openWalletTab = getIntent().getBooleanExtra("openWalletTab", false);
            pendingAmount = getIntent().getDoubleExtra("pendingPaymentAmount", 0.0);
            badgeId = getIntent().getStringExtra("badgeId");
            badgeName = getIntent().getStringExtra("badgeName");
            badgeCode = getIntent().getStringExtra("badgeCode");
            isFundingPayment = getIntent().getBooleanExtra("isFundingPayment", false);

            crashlytics.log("Intent received: openWalletTab=" + openWalletTab
                    + ", pendingAmount=" + pendingAmount + ", badgeId=" + badgeId);
        }

        // Prepare fragment to open:
        if (savedInstanceState != null) {
            // A recreated activity keeps the fragment the system restored; the intent's extras
            // were used when it was first created.
        } else if (openWalletTab) {
            // The extras become fragment arguments so the fragment reads the same keys and they
            // survive fragment recreation.
            AssetsFragment assetsFragment = new AssetsFragment();
            // Forward pending payment info & intent extras into fragment arguments
            Bundle args = new Bundle();
            args.putBoolean("openWalletTab", true);
            args.putDouble("pendingPaymentAmount", pendingAmount);
            args.putString("badgeId", badgeId);
            args.putString("badgeName", badgeName);
            args.putString("badgeCode", badgeCode);
            args.putBoolean("isFundingPayment", isFundingPayment);
            assetsFragment.setArguments(args);

            openFragment(assetsFragment); // this will replace fragment_container with AssetsFragment
        } else {
            // Default: show Home
            openFragment(new HomeFragment());
        }

        // Bottom navigation listener
        bottomNavigationView.setOnItemSelectedListener(item -> {
            // If programmatic selection is occurring, ignore user navigation callback
            if (suppressBottomNavCallback) return true;
            // handleBottomNavigation reaches openFragment and then setActiveBottomNavForFragment;
            // the bar already shows the tapped item, so that call changes nothing and no loop
            // arises.
            try {
                handleBottomNavigation(item.getItemId());
            } catch (Exception ex) {
                crashlytics.recordException(ex);
            }
            // Returning true lets the bar mark the item selected even when navigation is ignored
            // or throws.
            return true;
        });

    } // end onCreate

    // -------------------- Helper: open fragment (single place) --------------------
    private void openFragment(Fragment fragment) {
        // commit() is asynchronous, so the new fragment is not yet attached when the selection is
        // updated and the log written; any exception, such as committing after state has been
        // saved, is recorded instead of thrown.
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();

            // Update bottom nav selected state to match opened fragment (if mapped)
            setActiveBottomNavForFragment(fragment);

            crashlytics.log("Opened fragment: " + fragment.getClass().getSimpleName());
        } catch (Exception ex) {
            crashlytics.recordException(ex);
        }
    }

    // -------------------- Bottom nav handling --------------------
    private void handleBottomNavigation(int itemId) {
        // Each call builds a new fragment, so a tab's earlier state is not reused, and the
        // AssetsFragment built here has no arguments, unlike the one built from the funding
        // extras.
        try {
            if (itemId == R.id.home) {
                openFragment(new HomeFragment());
            } else if (itemId == R.id.badge) {
                openFragment(new BadgeFragment());
            } else if (itemId == R.id.trade) {
                openFragment(new TradeFragment());
            } else if (itemId == R.id.order) {
                openFragment(new OrderFragment());
            } else if (itemId == R.id.assets) {
                openFragment(new AssetsFragment());
            } else {
                crashlytics.log("Unknown bottom nav itemId: " + itemId);
            }
        } catch (Exception ex) {
            crashlytics.recordException(ex);
        }
    }

    // -------------------- Options / toolbar menu --------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.toolbar_menu_bar, menu);
            FirebaseCrashlytics.getInstance().log("onCreateOptionsMenu called");

            // The bell views are only found here, so badge updates do nothing until the menu has
            // been built.
            MenuItem notificationItem = menu.findItem(R.id.notification);
            if (notificationItem != null) {
                View actionView = notificationItem.getActionView();
                if (actionView != null) {
                    ivNotification = actionView.findViewById(R.id.ivNotification);
                    notificationBadgeTextView = actionView.findViewById(R.id.tvBadge);

                    FirebaseCrashlytics.getInstance().log("Notification actionView initialized");

                    // A custom action view takes its own clicks, so they do not reach
                    // onOptionsItemSelected and the notification screen is opened directly.
                    actionView.setOnClickListener(v -> openNotificationActivity());
                } else {
                    FirebaseCrashlytics.getInstance().log("Notification actionView is null, using fallback listener");
                    notificationItem.setOnMenuItemClickListener(item -> {
                        openNotificationActivity();
                        return true;
                    });
                }
            } else {
                FirebaseCrashlytics.getInstance().log("Notification menu item NOT found");
            }

            // Started from menu creation because the badge view exists only from this point; a
            // rebuilt menu restarts it.
            startNotificationListener();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    private void openNotificationActivity() {
        try {
            Intent intent = new Intent(this, NotificationActivity.class);
            // Reuses a NotificationActivity already on top of the task or clears the activities
            // above it, instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void startNotificationListener() {
        try {
            // getCurrentUserId never returns null; signed-out users listen under the id "guest".
            String userId = getCurrentUserId();
            if (userId != null) {
                // One bell listener at a time: a new start, as after a rebuilt menu, replaces the last.
                if (notificationListener != null) notificationListener.remove();
                notificationListener = repository.listenNotifications(userId, (querySnapshot, error) -> {
                    // Badge view changes run on the main thread whatever thread the repository's
                    // callback uses.
                    runOnUiThread(() -> {
                        try {
                            // A listener started for an earlier user no longer updates the bell.
                            if (!userId.equals(getCurrentUserId())) return;
                            if (error != null) {
                                crashlytics.recordException(error);
                                updateNotificationBadge(0);
                                return;
                            }

                            // Example: with three notifications whose readBy is {uid: true},
                            // missing, and {uid: false}, only the first counts as read, giving 2.
                            int unreadCount = 0;
                            if (querySnapshot != null && !querySnapshot.isEmpty()) {
                                for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                                    // readBy is read as a map keyed by user id; only a Boolean
                                    // true value marks the notification read for this user.
                                    Map<?, ?> readBy = (Map<?, ?>) doc.get("readBy");

                                    if (readBy == null || !Boolean.TRUE.equals(readBy.get(userId))) {
                                        unreadCount++;
                                    }
                                }
                                updateNotificationBadge(unreadCount);
                            } else {
                                updateNotificationBadge(0);
                            }

                        } catch (Exception e) {
                            crashlytics.recordException(e);
                        }
                    });
                });
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }
    /**
     * Shows the count, capping the text at "99+" (150 shows "99+"), and hides the badge for zero
     * or less; it does nothing until the menu has supplied the view.
     */
    private void updateNotificationBadge(int count) {
        try {
            if (notificationBadgeTextView != null) {
                FirebaseCrashlytics.getInstance().log("Badge count updated: " + count);
                if (count > 0) {
                    notificationBadgeTextView.setVisibility(View.VISIBLE);
                    notificationBadgeTextView.setText(count > 99 ? "99+" : String.valueOf(count));
                } else {
                    notificationBadgeTextView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every return to this screen, not only on first start.
            notificationHelper.resetBadgeCount();
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    @Override
    protected void onDestroy() {
        // The listeners hold this activity, so they end with it.
        try {
            if (notificationListener != null) notificationListener.remove();
            // Listeners are removed before super.onDestroy so no callback reaches a destroyed
            // activity.
            notificationHelper.stopListening();
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        try {
            if (itemId == R.id.notification) {
                FirebaseCrashlytics.getInstance().log("Menu clicked: notification");
                Intent notificationIntent = new Intent(this, NotificationActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(notificationIntent);
                return true;
            } else if (itemId == R.id.login) {
                FirebaseCrashlytics.getInstance().log("Menu clicked: login");
                LoginBottomSheetFragment loginBottomSheet = new LoginBottomSheetFragment();
                // Once signed in, Home and the bell are read again for that user.
                loginBottomSheet.setOnLoginSuccessListener(() -> {
                    openFragment(new HomeFragment());
                    startNotificationListener();
                    notificationHelper.listenNotifications();
                });
                loginBottomSheet.show(getSupportFragmentManager(), "LoginBottomSheet");
                return true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Items not handled above, including ones that throw, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the signed-in user's uid, or "guest" both when no one is signed in and when the
     * lookup throws, so callers never get null.
     */
    private String getCurrentUserId() {
        try {
            return FirebaseAuth.getInstance().getCurrentUser() != null
                    ? FirebaseAuth.getInstance().getCurrentUser().getUid()
                    : "guest";
        } catch (Exception e) {
            crashlytics.recordException(e);
            return "guest";
        }
    }

    // -------------------- Utilities for fragment <-> bottom nav sync --------------------
    /**
     * Sets the bottom navigation selected item to reflect the provided fragment.
     * Call this when MainActivity replaces a fragment programmatically (e.g. inside fragment).
     */
    public void setActiveBottomNavForFragment(Fragment fragment) {
        try {
            if (bottomNavigationView == null) return;
            Integer navId = fragmentNavMap.get(fragment.getClass());
            // The Integer unboxes for the comparison; selection is only changed when it differs,
            // which avoids a needless callback.
            if (navId != null && bottomNavigationView.getSelectedItemId() != navId) {
                // prevent callback loop while we set selection programmatically
                suppressBottomNavCallback = true;
                bottomNavigationView.setSelectedItemId(navId);
                // release suppression on next loop iteration
                bottomNavigationView.post(() -> suppressBottomNavCallback = false);
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    /**
     * Convenience method usable by fragments to explicitly request the Trade tab in bottom nav.
     * It will set the bottom nav selection (which triggers your normal navigation handler).
     */
    public void selectTradeTab() {
        try {
            if (bottomNavigationView != null) {
                bottomNavigationView.setSelectedItemId(R.id.trade);
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }
}
