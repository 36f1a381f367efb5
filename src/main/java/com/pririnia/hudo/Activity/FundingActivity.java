/*
 * Shows one badge passed in by intent extras, keeps the signed-in user's wallet balance live,
 * lists that user's past funding of the badge, and hands a typed amount to the main screen for
 * payment. onCreate wires the views, reads the extras, then starts a wallet snapshot listener and
 * a one-time history read; both are keyed by the user's phone number, and the history also by
 * badgeId. The fund button validates the amount and launches MainActivity with extras that it
 * forwards into its assets fragment. System back and toolbar up both bring MainActivity forward
 * and finish this screen, and onDestroy removes the wallet listener.
 */
package com.pririnia.hudo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.pririnia.hudo.Adapter.FundingAdapter;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FundingActivity extends AppCompatActivity {

    private FirebaseCrashlytics crashlytics;

    private Toolbar fundingActivityToolbar;
    private ImageView ivBadgeIcon;
    private TextView tvBadgeNameView, tvBadgeCodeView, tvBadgePriceView, tvWalletBalance;
    private EditText etFundingAmount;
    private Button btnFund;

    private FirebaseFirestore firestore;
    /**
     * Assigned only when a signed-in user has a phone number; otherwise it stays null, which
     * onDestroy checks before removing it.
     */
    private ListenerRegistration walletListener;

    /**
     * Copied from the launching intent; each is null when its extra is missing, and badgeId also
     * selects which funding collection is read.
     */
    private String badgeId, badgeName, badgeCode;
    /**
     * Only displayed here; it is not forwarded with the payment extras.
     */
    private double badgePrice;

    private RecyclerView rvFundingHistory;
    private FundingAdapter fundingAdapter;
    /**
     * The same list object is handed to the adapter, so loadFundingHistory must fill and clear it
     * in place rather than replace it, or the adapter would keep showing the old list.
     */
    private List<Map<String, Object>> fundingHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawing behind the system bars is offset by the insets listener at the end of onCreate,
        // which pads the root view.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_funding);

        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("Activity", "FundingActivity");
        crashlytics.log("FundingActivity started");

        // Initialize toolbar
        fundingActivityToolbar = findViewById(R.id.fundingActivityToolBar);
        setSupportActionBar(fundingActivityToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24);
        } else {
            crashlytics.log("SupportActionBar is null in FundingActivity");
        }

        // The callback is added with this activity as its lifecycle owner, so it is dropped
        // automatically when the activity is destroyed.
        handleBackPress();
        firestore = FirebaseFirestore.getInstance();

        // Reference basic views
        ivBadgeIcon = findViewById(R.id.ivBadgeIcon);
        tvBadgeNameView = findViewById(R.id.tvBadgeName);
        tvBadgeCodeView = findViewById(R.id.tvBadgeCode);
        tvBadgePriceView = findViewById(R.id.tvBadgePrice);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        etFundingAmount = findViewById(R.id.etFundingAmount);
        btnFund = findViewById(R.id.btnFund);
        rvFundingHistory = findViewById(R.id.rvFundingHistory);

        fundingHistory = new ArrayList<>();
        fundingAdapter = new FundingAdapter(fundingHistory);
        rvFundingHistory.setLayoutManager(new LinearLayoutManager(this));
        rvFundingHistory.setAdapter(fundingAdapter);

        // Extract intent extras
        Intent intent = getIntent();
        if (intent != null) {
            badgeId = intent.getStringExtra("badgeId");
            badgeName = intent.getStringExtra("badgeName");
            badgeCode = intent.getStringExtra("badgeCode");
            // A missing price becomes 0.0, so the label then reads "Price: ₹0.0".
            badgePrice = intent.getDoubleExtra("badgePrice", 0.0);

            crashlytics.log("Received badge details: id=" + badgeId + ", name=" + badgeName +
                    ", code=" + badgeCode + ", price=" + badgePrice);
        } else {
            crashlytics.log("Intent was null in FundingActivity");
        }

        // Show data
        tvBadgeNameView.setText(badgeName != null ? badgeName : "Unknown");
        tvBadgeCodeView.setText("Code: " + (badgeCode != null ? badgeCode : "N/A"));
        // The double is concatenated as is, so a price of 150 shows as "Price: ₹150.0", with no
        // currency formatting.
        tvBadgePriceView.setText("Price: ₹" + badgePrice);

        // Load wallet and funding data
        try {
            // The try covers only the synchronous setup; Firestore errors arrive later in each
            // listener's own error path.
            listenToWalletUpdates();
            loadFundingHistory();
        } catch (Exception e) {
            crashlytics.recordException(e);
            Log.e("FundingActivity", "Error initializing data", e);
        }

        btnFund.setOnClickListener(v -> {
            crashlytics.log("Fund button clicked");
            proceedToPayment();
        });

        // Pads the root view by the system bar sizes so content drawn edge to edge is not hidden
        // under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    /**
     * Attaches a snapshot listener to the wallets document whose id is the user's phone number, so
     * the balance label refreshes every time that document changes. With no signed-in user or no
     * phone number it returns without a listener and the label keeps its layout text.
     */
    private void listenToWalletUpdates() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            crashlytics.log("User not authenticated for wallet listener");
            return;
        }

        String phone = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
        if (phone == null) {
            crashlytics.log("User phone number is null for wallet listener");
            return;
        }

        walletListener = firestore.collection("wallets")
                .document(phone)
                .addSnapshotListener((document, error) -> {
                    if (error != null) {
                        crashlytics.recordException(error);
                        Log.e("FundingActivity", "Wallet listener error", error);
                        return;
                    }

                    if (document != null && document.exists()) {
                        Object raw = document.get("balance");
                        // A stored balance may be a long or a double; Number covers both, and a
                        // missing or non-numeric field shows as 0.0, so a stored 250 displays
                        // "Wallet: ₹250.0".
                        double balance = raw instanceof Number ? ((Number) raw).doubleValue() : 0.0;
                        tvWalletBalance.setText("Wallet: ₹" + balance);
                    } else {
                        crashlytics.log("Wallet snapshot was null or missing for " + phone);
                    }
                });
    }

    /**
     * Checks run in order: empty text, parse, positive value, then sign-in; each failure shows a
     * toast and stops. For example "12.5" passes, "abc" fails parsing and "-3" fails the positive
     * check.
     */
    private void proceedToPayment() {
        String amountStr = etFundingAmount.getText().toString().trim();
        if (TextUtils.isEmpty(amountStr)) {
            Toast.makeText(this, "Enter funding amount", Toast.LENGTH_SHORT).show();
            crashlytics.log("Funding amount empty");
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            crashlytics.recordException(e);
            Toast.makeText(this, "Invalid amount", Toast.LENGTH_SHORT).show();
            return;
        }

        if (amount <= 0) {
            Toast.makeText(this, "Amount must be greater than 0", Toast.LENGTH_SHORT).show();
            crashlytics.log("Invalid funding amount: " + amount);
            return;
        }

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(this, "User not authenticated", Toast.LENGTH_SHORT).show();
            crashlytics.log("User not authenticated while funding");
            return;
        }

        crashlytics.log("Proceeding to wallet payment for amount: " + amount);
        // No payment happens here: the amount and badge fields travel as extras, and MainActivity
        // reads these exact keys, so a renamed key must change in both places.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("openWalletTab", true);
        intent.putExtra("pendingPaymentAmount", amount);
        intent.putExtra("badgeId", badgeId);
        intent.putExtra("badgeName", badgeName);
        intent.putExtra("badgeCode", badgeCode);
        intent.putExtra("isFundingPayment", true);
        startActivity(intent);
    }

    /**
     * Clears the list, reads once (not live) the funding documents of this badge whose userPhone
     * equals the signed-in user's phone, maps each to the fields the adapter shows, sorts them
     * newest first and refreshes the adapter.
     */
    private void loadFundingHistory() {
        fundingHistory.clear();
        crashlytics.log("Loading funding history from Firestore");

        // Only the signed-in user's funding of this badge is read, so no other user's records or
        // phone numbers are shown.
        String phone = FirebaseAuth.getInstance().getCurrentUser() != null
                ? FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() : null;
        FirebaseFirestore.getInstance()
                .collection("badge_leagues").document(badgeId).collection("funding")
                .whereEqualTo("userPhone", phone)
                .get()
                .addOnSuccessListener(query -> {
                    try {
                        for (DocumentSnapshot doc : query) {
                            Map<String, Object> item = new HashMap<>();
                            item.put("type", "badge_funding");
                            item.put("badgeName", doc.getString("badgeName"));
                            item.put("badgeCode", doc.getString("code"));
                            // A missing amount is stored as 0.0 so every item carries a number.
                            item.put("amount", doc.getDouble("amount") != null ? doc.getDouble("amount") : 0.0);
                            item.put("userPhone", doc.getString("userPhone"));

                            Object ts = doc.get("timestamp");
                            // Anything other than a Firestore Timestamp becomes 0, which sorts
                            // that item to the end of the newest-first order.
                            long millis = ts instanceof Timestamp
                                    ? ((Timestamp) ts).toDate().getTime()
                                    : 0;
                            item.put("timestamp", millis);

                            fundingHistory.add(item);
                        }

                        // Comparing b before a gives descending order, so timestamps 2000 and 1000
                        // list 2000 first; the cast to long holds because every item stores a long
                        // timestamp.
                        fundingHistory.sort((a, b) -> Long.compare((long) b.get("timestamp"), (long) a.get("timestamp")));
                        fundingAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        crashlytics.recordException(e);
                        Log.e("FundingActivity", "Error processing funding history", e);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e("FundingActivity", "Failed to load all funding history", e);
                    crashlytics.recordException(e);
                });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and removes activities
     * above it instead of stacking a new copy; finish() then removes this screen in either case.
     */
    private void handleBackPress() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                crashlytics.log("User pressed back in FundingActivity");
                Intent intent = new Intent(FundingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wallet listener would otherwise keep this screen alive and keep updating its views.
        if (walletListener != null) walletListener.remove();
    }

    @Override
    public boolean onSupportNavigateUp() {
        crashlytics.log("Toolbar back pressed in FundingActivity");
        // Routes the toolbar arrow through the same dispatcher, so it takes the path of the
        // registered back callback.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }
}
