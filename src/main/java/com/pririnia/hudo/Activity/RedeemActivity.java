/*
 * Lets a signed-in user turn reward points into wallet balance. Both Firestore paths are keyed by
 * the user's phone number from Firebase Auth: points live in rewards/{phone}/summary/main and
 * money in wallets/{phone}. loadUserData reads the point total into currentPoints and shows it.
 * redeemPoints checks the input against that cached total, then runs a transaction that re-reads
 * both documents, subtracts the points, credits the wallet at 100 points per unit and adds a
 * wallet transaction entry. After success the total is reloaded and a separate history record is
 * added; back and the toolbar arrow both return to MainActivity.
 */
package com.pririnia.hudo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.pririnia.hudo.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RedeemActivity extends AppCompatActivity {

    private TextView tvBalance;
    private EditText etRedeemPoints;
    private Button btnRedeem;
    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    /**
     * Last total read by loadUserData, and 0 until the first read succeeds; redeemPoints uses it
     * only for a quick check, and the transaction checks the stored value again.
     */
    private long currentPoints = 0;

    private Toolbar redeemActivityToolbar;

    private FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_redeem);

        // Initialize Crashlytics and tag Activity
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("Activity", "RedeemActivity");
        crashlytics.log("onCreate started");

        // Handle edge-to-edge insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize UI components
        tvBalance = findViewById(R.id.tvBalance);
        etRedeemPoints = findViewById(R.id.etRedeemPoints);
        btnRedeem = findViewById(R.id.btnRedeem);

        // Set up toolbar
        redeemActivityToolbar = findViewById(R.id.redeemActivityToolBar);
        setSupportActionBar(redeemActivityToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24);
        }

        // Handle back press
        handleBackPress();

        // Initialize Firebase
        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();

        // Load user data and points
        loadUserData();

        // Set up redeem button
        btnRedeem.setOnClickListener(v -> redeemPoints());
    }

    // Load user data and fetch points from Firestore
    private void loadUserData() {
        try {
            String phone = getPhone();
            // Null stops the load; getPhone has already shown a toast when no user is signed in.
            if (phone == null) return;

            firestore.collection("rewards")
                    .document(phone)
                    .collection("summary")
                    .document("main")
                    .get()
                    .addOnSuccessListener(doc -> {
                        try {
                            // A missing totalPoints field counts as 0 points.
                            currentPoints = doc.contains("totalPoints") ? doc.getLong("totalPoints") : 0L;
                            crashlytics.log("User points loaded: " + currentPoints);
                            updateUI();
                        } catch (Exception e) {
                            crashlytics.recordException(e);
                        }
                    })
                    .addOnFailureListener(e -> {
                        crashlytics.recordException(e);
                        Toast.makeText(this, "Failed to load points: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    // Update UI with current points
    private void updateUI() {
        try {
            tvBalance.setText("Points: " + currentPoints);
            crashlytics.log("UI updated with current points: " + currentPoints);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    // Redeem entered points
    private void redeemPoints() {
        try {
            String pointsStr = etRedeemPoints.getText().toString().trim();

            if (TextUtils.isEmpty(pointsStr)) {
                etRedeemPoints.setError("Enter points to redeem");
                crashlytics.log("Redeem failed: input empty");
                return;
            }

            final int redeemPoints;
            try {
                // Input outside the int range, such as "99999999999", also throws here and is
                // reported as an invalid number.
                redeemPoints = Integer.parseInt(pointsStr);
            } catch (NumberFormatException e) {
                etRedeemPoints.setError("Invalid number");
                crashlytics.recordException(e);
                return;
            }

            // Zero and negative amounts are refused before any Firestore access.
            if (redeemPoints <= 0) {
                Toast.makeText(this, "Enter a valid amount", Toast.LENGTH_SHORT).show();
                crashlytics.log("Redeem failed: redeemPoints <= 0");
                return;
            }

            // An obvious overdraw is refused here without a round trip; the transaction repeats
            // the check against the stored total, which may have changed since it was loaded.
            if (redeemPoints > currentPoints) {
                Toast.makeText(this, "Not enough points", Toast.LENGTH_SHORT).show();
                crashlytics.log("Redeem failed: redeemPoints > currentPoints");
                return;
            }

            final String phone = getPhone();
            if (phone == null) return;

            final DocumentReference summaryRef = firestore.collection("rewards")
                    .document(phone)
                    .collection("summary")
                    .document("main");

            final DocumentReference walletRef = firestore.collection("wallets").document(phone);

            // Firestore transactions need every read before any write, so both documents are read
            // first; if either changes before commit, Firestore runs this function again with
            // fresh data.
            firestore.runTransaction(transaction -> {
                try {
                    DocumentSnapshot summarySnap = transaction.get(summaryRef);
                    DocumentSnapshot walletSnap = transaction.get(walletRef);

                    long points = summarySnap.exists() && summarySnap.contains("totalPoints")
                            ? summarySnap.getLong("totalPoints")
                            : 0;
                    Map<String, Object> updateSummary = new HashMap<>();

                    // Redeeming exactly the stored amount is allowed and leaves 0: with 300
                    // stored, redeeming 300 writes totalPoints 0.
                    if (points >= redeemPoints) {
                        updateSummary.put("totalPoints", points - redeemPoints);
                        updateSummary.put("updatedAt", System.currentTimeMillis());
                    } else {
                        crashlytics.log("Redeem transaction failed: Not enough points in Firestore");
                        // Throwing aborts the transaction with no writes, and the exception
                        // reaches the failure listener below, which shows its message.
                        throw new RuntimeException("Not enough points");
                    }

                    double walletBalance = (walletSnap.exists() && walletSnap.contains("balance"))
                            ? walletSnap.getDouble("balance")
                            : 0.0;
                    // Floating-point division at 100 points per unit: 250 points add 2.5 and 5
                    // points add 0.05 to the balance.
                    double addAmount = redeemPoints / 100.0;
                    double newWalletBalance = walletBalance + addAmount;

                    // The key is "redeem_" plus the first 8 characters of a random UUID string,
                    // which are its first hex group.
                    String transactionId = "redeem_" + UUID.randomUUID().toString().substring(0, 8);
                    Map<String, Object> newTransaction = new HashMap<>();
                    newTransaction.put("amount", addAmount);
                    newTransaction.put("type", "credit");
                    newTransaction.put("method", "redeem_points");
                    newTransaction.put("status", "COMPLETED");
                    newTransaction.put("timestamp", System.currentTimeMillis());

                    Map<String, Object> walletUpdates = new HashMap<>();
                    // Earlier entries are copied in so that the map written back holds all
                    // previous transactions plus the new one.
                    Map<String, Object> existingTransactions = new HashMap<>();
                    if (walletSnap.exists() && walletSnap.contains("transactions")) {
                        existingTransactions.putAll((Map<String, Object>) walletSnap.get("transactions"));
                    }
                    existingTransactions.put(transactionId, newTransaction);

                    walletUpdates.put("balance", newWalletBalance);
                    walletUpdates.put("updatedAt", System.currentTimeMillis());
                    walletUpdates.put("transactions", existingTransactions);

                    // Merge writes only the listed fields and leaves any other fields in both
                    // documents untouched.
                    transaction.set(summaryRef, updateSummary, SetOptions.merge());
                    transaction.set(walletRef, walletUpdates, SetOptions.merge());

                    crashlytics.log("Redeem transaction completed: points=" + redeemPoints + ", newBalance=" + newWalletBalance);
                } catch (Exception e) {
                    crashlytics.recordException(e);
                    throw e;
                }
                // The transaction returns no value; success is signalled only by the task
                // completing.
                return null;
            }).addOnSuccessListener(unused -> {
                try {
                    Toast.makeText(this, "Redeemed " + redeemPoints + " points successfully", Toast.LENGTH_SHORT).show();
                    etRedeemPoints.setText("");
                    crashlytics.log("Redeem success UI updated");
                    // Re-reads the total so currentPoints and the balance text show the deduction
                    // before the next attempt.
                    loadUserData();

                    // Add to redeem history
                    Map<String, Object> historyData = new HashMap<>();
                    historyData.put("title", "Redeemed Points");
                    historyData.put("points", redeemPoints);
                    historyData.put("type", "redeem");
                    historyData.put("baseAmount", 0);
                    historyData.put("percentage", "0%");
                    historyData.put("date", System.currentTimeMillis());

                    // The history record is written outside the transaction, so a failure here is
                    // only recorded and does not undo the redemption.
                    if (phone != null) {
                        firestore.collection("rewards")
                                .document(phone)
                                .collection("history")
                                .add(historyData)
                                .addOnSuccessListener(docRef -> crashlytics.log("Redeem history added: " + docRef.getId()))
                                .addOnFailureListener(e -> crashlytics.recordException(e));
                    }

                } catch (Exception e) {
                    crashlytics.recordException(e);
                }
            }).addOnFailureListener(e -> {
                crashlytics.recordException(e);
                Toast.makeText(this, "Transaction failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });

        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    // Get current user's phone number
    private String getPhone() {
        try {
            if (auth.getCurrentUser() == null) {
                Toast.makeText(this, "User not logged in", Toast.LENGTH_SHORT).show();
                crashlytics.log("getPhone failed: user not logged in");
                // Null tells both callers to stop before touching Firestore.
                return null;
            }
            String phone = auth.getCurrentUser().getPhoneNumber();
            crashlytics.log("getPhone: " + phone);
            return phone;
        } catch (Exception e) {
            crashlytics.recordException(e);
            return null;
        }
    }

    // Handle back press to navigate to MainActivity
    private void handleBackPress() {
        // Enabled from creation, so it takes over system back for the whole life of this screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    crashlytics.log("Back pressed in RedeemActivity");
                    Intent intent = new Intent(RedeemActivity.this, MainActivity.class);
                    // With these flags, an existing MainActivity in the task is brought to the
                    // front and the activities above it are cleared, instead of a new copy being
                    // stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    crashlytics.log("Navigated to MainActivity via back press");
                } catch (Exception e) {
                    crashlytics.recordException(e);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    // Handle toolbar back press
    @Override
    public boolean onSupportNavigateUp() {
        try {
            crashlytics.log("Toolbar back pressed in RedeemActivity");
            // Sends the toolbar arrow through the same dispatcher, so the callback above handles
            // both kinds of back.
            getOnBackPressedDispatcher().onBackPressed();
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
        // Returning true reports the up action as handled.
        return true;
    }
}
