/*
 * Lets a signed-in user ask for a payout from their wallet. onCreate needs a phone-authenticated
 * user, because the phone number is the key for both the wallet document and the request path. It
 * then fills the method spinner and starts an async balance read that fills currentBalance.
 * Picking a method makes showFieldsForMethod rebuild the input fields for that method. On submit,
 * performWithdraw checks the input against currentBalance and those fields, then adds a pending
 * request document. The wallet itself is not changed here.
 */
package com.pririnia.hudo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pririnia.hudo.R;

import java.util.HashMap;
import java.util.Map;

public class WithdrawMoneyActivity extends AppCompatActivity {
    private FirebaseFirestore firestore;
    private FirebaseAuth firebaseAuth;
    /**
     * Phone number of the signed-in user, used as the document ID under both "wallets" and
     * "withdraw_requests"; set once in onCreate.
     */
    private String userPhone;
    private Toolbar toolbar;
    private TextView walletBalanceText;
    /**
     * These payout fields are created in code by showFieldsForMethod, not from the layout, so they
     * stay null until their method has been selected at least once.
     */
    private EditText withdrawAmountEditText, accNumberField, ifscField, bankNameField,
            upiIdField, paytmField, phonepeField, accHolderField;
    private Button withdrawSubmitButton;
    private Spinner withdrawMethodSpinner;
    private LinearLayout methodFieldsContainer;
    /**
     * Last balance read from the wallet document. It stays 0 until the read succeeds, so a submit
     * made before then fails the balance check for any positive amount.
     */
    private long currentBalance = 0;
    private FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_withdraw_money);
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("Activity", "WithdrawMoneyActivity");
        crashlytics.log("onCreate started");

        toolbar = findViewById(R.id.withdrawAmountToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24);
        }

        walletBalanceText = findViewById(R.id.walletBalanceText);
        withdrawAmountEditText = findViewById(R.id.withdrawAmountEditText);
        withdrawSubmitButton = findViewById(R.id.withdrawSubmitButton);
        withdrawMethodSpinner = findViewById(R.id.withdrawMethodSpinner);
        methodFieldsContainer = findViewById(R.id.methodFieldsContainer);

        firebaseAuth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();

        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        // Without a phone number there is no key for the wallet or request documents, so the
        // activity closes before any listener or Firestore read is set up.
        if (currentUser == null || currentUser.getPhoneNumber() == null) {
            Toast.makeText(this, "User not authenticated", Toast.LENGTH_SHORT).show();
            crashlytics.log("User not authenticated, finishing activity");
            finish();
            return;
        }
        userPhone = currentUser.getPhoneNumber();

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.withdraw_methods,
                R.layout.spinner_item_glory_blue);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        withdrawMethodSpinner.setAdapter(adapter);
        // Selecting index 0 makes the spinner call onItemSelected once it is laid out, so the
        // first method's fields appear without a user tap.
        withdrawMethodSpinner.setSelection(0);
        withdrawMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The listener reads the label from the spinner, not the position, and
                    // showFieldsForMethod matches that label against fixed strings.
                    showFieldsForMethod(withdrawMethodSpinner.getSelectedItem().toString());
                } catch (Exception e) {
                    crashlytics.recordException(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        withdrawSubmitButton.setOnClickListener(v -> {
            try {
                performWithdraw();
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        });

        loadWalletBalance();
        handleBackPress();

        // Pads the root view by the system bar insets, because EdgeToEdge lets content draw under
        // the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    private void handleBackPress() {
        try {
            // The callback is enabled from the start, so every back press goes here instead of
            // just popping this activity.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        Intent intent = new Intent(WithdrawMoneyActivity.this, MainActivity.class);
                        intent.putExtra("showHomeFragment", true);
                        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity in the
                        // task and removes activities above it, rather than stacking a new copy;
                        // the extra asks it to show its home fragment.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        crashlytics.recordException(e);
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar's up arrow through the same dispatcher, so up and system back both go
        // to MainActivity the same way.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    private void loadWalletBalance() {
        try {
            DocumentReference walletRef = firestore.collection("wallets").document(userPhone);
            // One-time read, not a live listener, so the balance shown and checked is the value at
            // the time the screen opened.
            walletRef.get().addOnSuccessListener(documentSnapshot -> {
                try {
                    if (documentSnapshot.exists() && documentSnapshot.contains("balance")) {
                        currentBalance = documentSnapshot.getLong("balance");
                        // A stored negative balance is shown and checked as 0, so every positive
                        // request is rejected.
                        if (currentBalance < 0) currentBalance = 0;
                    } else {
                        currentBalance = 0;
                    }
                    walletBalanceText.setText("₹" + currentBalance);
                } catch (Exception e) {
                    crashlytics.recordException(e);
                }
            }).addOnFailureListener(e -> {
                try {
                    // On a failed read the balance is set to 0, so withdrawals are blocked until
                    // the screen is opened again.
                    currentBalance = 0;
                    walletBalanceText.setText("₹0");
                    Toast.makeText(this, "Failed to fetch balance", Toast.LENGTH_SHORT).show();
                    crashlytics.recordException(e);
                } catch (Exception ex) {
                    crashlytics.recordException(ex);
                }
            });
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    private void performWithdraw() {
        String amountStr = withdrawAmountEditText.getText().toString().trim();
        String selectedMethod = withdrawMethodSpinner.getSelectedItem().toString();

        // Runs the checks in order, and the first failure stops the submit: empty text, then a
        // non-integer, then a non-positive amount, then an amount over currentBalance, then the
        // method's fields.
        if (TextUtils.isEmpty(amountStr)) {
            Toast.makeText(this, "Enter withdrawal amount", Toast.LENGTH_SHORT).show();
            return;
        }

        int requestAmount;
        try {
            // Only whole numbers within int range parse. For example "12.5", "abc" and
            // "3000000000" all throw and end up at the toast.
            requestAmount = Integer.parseInt(amountStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Enter a valid numeric amount", Toast.LENGTH_SHORT).show();
            crashlytics.recordException(e);
            return;
        }
        if (requestAmount <= 0) {
            withdrawAmountEditText.setError("Amount must be greater than zero");
            return;
        }
        // The int is widened to long for the comparison. With a balance of 500, an amount of 500
        // passes and 501 sets the field error.
        if (requestAmount > currentBalance) {
            withdrawAmountEditText.setError("Amount exceeds available balance (₹" + currentBalance + ")");
            return;
        }

        String methodDetails = "";
        // A label other than these four matches no case, so methodDetails stays empty and the
        // request is still sent.
        switch (selectedMethod) {
            case "UPI":
                // The null check covers a field that has not been built yet. TextUtils.isEmpty
                // also treats a null Editable as empty.
                if (upiIdField == null || TextUtils.isEmpty(upiIdField.getText())) {
                    Toast.makeText(this, "Enter UPI ID", Toast.LENGTH_SHORT).show(); return;
                }
                methodDetails = "UPI ID: " + upiIdField.getText().toString().trim();
                break;
            case "Paytm":
                if (paytmField == null || TextUtils.isEmpty(paytmField.getText())) {
                    Toast.makeText(this, "Enter Paytm number", Toast.LENGTH_SHORT).show(); return;
                }
                methodDetails = "Paytm No: " + paytmField.getText().toString().trim();
                break;
            case "PhonePe":
                if (phonepeField == null || TextUtils.isEmpty(phonepeField.getText())) {
                    Toast.makeText(this, "Enter PhonePe number", Toast.LENGTH_SHORT).show(); return;
                }
                methodDetails = "PhonePe No: " + phonepeField.getText().toString().trim();
                break;
            case "Bank Transfer":
                if (accHolderField == null || bankNameField == null || ifscField == null || accNumberField == null
                        || TextUtils.isEmpty(accHolderField.getText()) || TextUtils.isEmpty(bankNameField.getText())
                        || TextUtils.isEmpty(ifscField.getText()) || TextUtils.isEmpty(accNumberField.getText())) {
                    Toast.makeText(this, "Enter all bank details", Toast.LENGTH_SHORT).show(); return;
                }
                // The bank details are joined into one newline-separated string, not stored as
                // separate document fields.
                methodDetails =
                        "Holder: " + accHolderField.getText().toString().trim() +
                                "\nBank: " + bankNameField.getText().toString().trim() +
                                "\nIFSC: " + ifscField.getText().toString().trim() +
                                "\nAccount No: " + accNumberField.getText().toString().trim();
                break;
        }

        long requestTimestamp = System.currentTimeMillis();

        Map<String, Object> withdrawRequest = new HashMap<>();
        // amount is stored as the parsed int and timestamp as client epoch milliseconds; the
        // balance itself is not reduced by this code.
        withdrawRequest.put("amount", requestAmount);
        withdrawRequest.put("method", selectedMethod);
        withdrawRequest.put("timestamp", requestTimestamp);
        withdrawRequest.put("status", "pending");
        withdrawRequest.put("details", methodDetails);

        // Disable the submit button to avoid duplicate requests
        withdrawSubmitButton.setEnabled(false);

        firestore.collection("withdraw_requests").document(userPhone)
                .collection("requests")
                .add(withdrawRequest)
                .addOnSuccessListener(documentReference -> {
                    Toast.makeText(WithdrawMoneyActivity.this, "Withdrawal request submitted for approval", Toast.LENGTH_SHORT).show();
                    // On success the activity just finishes, so this request never passes through
                    // the back-press callback.
                    finish();
                }).addOnFailureListener(e -> {
                    // Turning the button back on after a failure lets the user retry without
                    // reopening the screen.
                    withdrawSubmitButton.setEnabled(true);
                    Toast.makeText(this, "Failed to request withdrawal", Toast.LENGTH_SHORT).show();
                });
    }

    private void showFieldsForMethod(String method) {
        try {
            // Every selection clears the container and makes new EditText objects, so text typed
            // for a method is lost when the user switches away and back. Fields from other methods
            // keep their old detached views, but performWithdraw only reads the fields of the
            // method currently selected.
            methodFieldsContainer.removeAllViews();
            methodFieldsContainer.setVisibility(View.VISIBLE);
            // The label is first turned into an index, and -1 means no match. For an unknown label
            // the container is left empty but still visible.
            int selIndex = -1;
            switch (method) {
                case "UPI": selIndex = 0; break;
                case "Paytm": selIndex = 1; break;
                case "PhonePe": selIndex = 2; break;
                case "Bank Transfer": selIndex = 3; break;
            }
            if (selIndex == 0) {
                upiIdField = new EditText(this);
                upiIdField.setHint("Enter your UPI ID");
                methodFieldsContainer.addView(upiIdField);
            } else if (selIndex == 1) {
                paytmField = new EditText(this);
                paytmField.setHint("Enter Paytm Mobile Number");
                methodFieldsContainer.addView(paytmField);
            } else if (selIndex == 2) {
                phonepeField = new EditText(this);
                phonepeField.setHint("Enter PhonePe Mobile Number");
                methodFieldsContainer.addView(phonepeField);
            } else if (selIndex == 3) {
                // Bank Transfer gets four stacked fields, the same four that performWithdraw
                // requires to be non-empty.
                accHolderField = new EditText(this);
                accHolderField.setHint("Account Holder Name");
                methodFieldsContainer.addView(accHolderField);

                bankNameField = new EditText(this);
                bankNameField.setHint("Bank Name");
                methodFieldsContainer.addView(bankNameField);

                ifscField = new EditText(this);
                ifscField.setHint("IFSC Code");
                methodFieldsContainer.addView(ifscField);

                accNumberField = new EditText(this);
                accNumberField.setHint("Account Number");
                methodFieldsContainer.addView(accNumberField);
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }
}
