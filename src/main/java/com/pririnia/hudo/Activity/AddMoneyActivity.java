/*
 * Takes a whole-rupee amount from the launching intent, opens the Razorpay checkout for it, and on
 * success credits the signed-in user's Firestore wallet. onCreate validates the amount and calls
 * startPayment. Razorpay then reports back to this activity, as its PaymentResultListener, through
 * onPaymentSuccess or onPaymentError. The success path runs a Firestore transaction on the wallet
 * document keyed by the user's phone number. It raises the balance, records one transaction entry,
 * then awards reward points. Every outcome of the payment and of the wallet write ends in
 * finish(), so the screen serves a single payment attempt.
 */
package com.pririnia.hudo.Activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pririnia.hudo.R;
import com.pririnia.hudo.Utils.RewardManager;
import com.pririnia.hudo.Utils.RewardType;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class AddMoneyActivity extends AppCompatActivity implements PaymentResultListener {

    private static final String TAG = "AddMoneyActivity";
    /**
     * Set once in onCreate and read again in onPaymentSuccess for the wallet credit and the reward
     * points, so the callback depends on onCreate having run first.
     */
    private int amount;
    private FirebaseCrashlytics crashlytics;
    /**
     * Becomes true just before the checkout opens. It is cleared on an initialization error or in
     * onPaymentError. It is not cleared on success, because the activity finishes instead.
     */
    private boolean paymentInProgress = false; // Prevent duplicate payments

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_money);
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("AddMoneyActivity started");
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Preload Razorpay Checkout for faster payment UI
        Checkout.preload(getApplicationContext());
        Log.d(TAG, "Razorpay Checkout preloaded");

        // Retrieve the amount added, set in the previous activity
        amount = getIntent().getIntExtra("amount", 0);

        // Validate amount before initiating payment
        if (amount <= 0 || amount >= 1_000_000_000) {
            // A missing extra reads as 0 and is rejected here, so no checkout opens for a zero,
            // negative or out-of-range amount.
            Log.e(TAG, "Invalid amount: " + amount);
            crashlytics.log("Invalid amount detected: " + amount);
            Toast.makeText(this, "Invalid amount", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Only amounts from 1 to 999,999,999 reach this call.
        startPayment(amount);
    }

    private void startPayment(int paymentAmount) {
        // Prevent multiple payment initiations
        if (paymentInProgress) {
            Log.w(TAG, "Payment already in progress. Ignoring duplicate request.");
            crashlytics.log("Duplicate payment request ignored.");
            Toast.makeText(this, "Payment is already in progress", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before open() so that a second call while the checkout UI is showing is ignored by
        // the check above.
        paymentInProgress = true; // Mark payment as started
        Checkout checkout = new Checkout();

        // Set your Razorpay key from the dashboard
        checkout.setKeyID("RAZORPAY_KEY_ID_PLACEHOLDER"); // Replace with your actual Razorpay key

        try {
            JSONObject options = new JSONObject();
            options.put("name", "Sample Store");          // Business name
            options.put("description", "Wallet Top-up"); // Description of payment
            options.put("currency", "INR");              // Currency
            // The 100L literal keeps the multiplication in long, so the largest accepted amount
            // (999,999,999 × 100) cannot overflow int. For example, 250 rupees is sent as 25000
            // paise.
            options.put("amount", paymentAmount * 100L); // Amount in paise (100 paise = 1 INR)

            // Open Razorpay payment UI
            checkout.open(this, options);

        } catch (Exception e) {
            Log.e(TAG, "Payment initialization failed", e);
            Toast.makeText(this, "Payment error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            crashlytics.recordException(e);
            // The flag is cleared as well as the activity finished, so a failed open leaves no
            // stale in-progress state.
            paymentInProgress = false; // Reset flag if error occurs
            finish();
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        Log.i(TAG, "Payment successful! Payment ID: " + razorpayPaymentID);
        crashlytics.log("Payment success: " + razorpayPaymentID);
        Toast.makeText(this, "Payment successful!", Toast.LENGTH_SHORT).show();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // The phone number is required because it is the wallet document ID.
        if (currentUser == null || currentUser.getPhoneNumber() == null) {
            crashlytics.log("User not logged in or phone number missing.");
            Toast.makeText(this, "User not logged in", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String phoneNumber = currentUser.getPhoneNumber();
        // The int is widened to double for the transaction record, while the balance below adds it
        // back as a rounded long.
        double newAmount = amount;

        DocumentReference walletRef = db.collection("wallets").document(phoneNumber);

        // The read and the writes commit atomically. Firestore may rerun this function when the
        // document changes concurrently, so the balance and the transaction ID are recomputed on
        // each attempt.
        db.runTransaction(transaction -> {
            DocumentSnapshot snapshot = transaction.get(walletRef);

            long currentBalance = 0;
            if (snapshot.exists() && snapshot.contains("balance")) {
                // The contains check means a document without a balance field starts from 0
                // instead of unboxing a null Long.
                currentBalance = snapshot.getLong("balance");
            }

            // For example, a stored balance of 500 plus an amount of 250 gives 750.
            long updatedBalance = currentBalance + (long) Math.round(newAmount);

            // Prepare transaction data
            Map<String, Object> walletMap = new HashMap<>();
            walletMap.put("balance", updatedBalance);

            // Transaction details
            String transactionId = "pay_" + UUID.randomUUID().toString().substring(0, 12);
            // The entry is keyed by "pay_" plus the first 12 characters of a random UUID, so it
            // lives in the transactions map under its own key.
            Map<String, Object> txData = new HashMap<>();
            txData.put("amount", newAmount);
            txData.put("type", "credit");
            txData.put("method", "razorpay");
            txData.put("status", "COMPLETED");
            txData.put("timestamp", System.currentTimeMillis());

            Map<String, Object> txMap = new HashMap<>();
            txMap.put(transactionId, txData);
            walletMap.put("transactions", txMap);

            // For an existing document, the dotted field path adds one entry to the transactions
            // map and keeps the other entries. For a new document, set writes the balance together
            // with a one-entry transactions map.
            if (snapshot.exists()) {
                transaction.update(walletRef, "balance", updatedBalance);
                transaction.update(walletRef, "transactions." + transactionId, txData);
            } else {
                transaction.set(walletRef, walletMap);
            }

            return null;
        }).addOnSuccessListener(unused -> {
            Toast.makeText(this, "Wallet updated successfully!", Toast.LENGTH_SHORT).show();
            crashlytics.log("Wallet updated successfully for "+currentUser.getPhoneNumber());
            // Points are awarded only after the wallet write has committed.
            RewardManager.addPoints(currentUser.getPhoneNumber(), RewardType.FUND_WALLET, amount);
            finish();
        }).addOnFailureListener(e -> {
            Log.e(TAG, "Failed to update wallet", e);
            crashlytics.recordException(e);
            Toast.makeText(this, "Wallet update failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    public void onPaymentError(int code, String response) {
        Log.e(TAG, "Payment failed! Code: " + code + ", Response: " + response);
        crashlytics.log("Payment failed with code " + code + ": " + response);
        Toast.makeText(this, "Payment failed: " + response, Toast.LENGTH_LONG).show();
        paymentInProgress = false;
        finish();
    }
}
