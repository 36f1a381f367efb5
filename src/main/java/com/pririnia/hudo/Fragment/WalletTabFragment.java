/*
 * Shows the signed-in user's wallet balance and transaction history from a Firestore "wallets"
 * document keyed by phone number, starts the add-money and withdraw screens, and pays a pending
 * amount passed in the fragment arguments. onCreateView reads those arguments and wires the
 * buttons; onResume attaches a live listener on the wallet and onPause removes it. Confirming a
 * payment runs a Firestore transaction that debits the balance and adds an entry to the wallet's
 * transactions map. On success a funding payment records a badge funding document and reward
 * points, while a purchase either trades at once or places an OPEN buy order, depending on whether
 * the paid unit price equals the league's current price. The badge's reserved quantity is reduced
 * after success and released back to available stock after failure, and the arguments bundle,
 * userPhone and badgeDocId are read again at each of these steps.
 */
package com.pririnia.hudo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.pririnia.hudo.Activity.AddMoneyActivity;
import com.pririnia.hudo.Activity.WithdrawMoneyActivity;
import com.pririnia.hudo.Adapter.WalletTransactionAdapter;
import com.pririnia.hudo.Model.WalletTransaction;
import com.pririnia.hudo.R;
import com.pririnia.hudo.Utils.OrderIdGenerator;
import com.pririnia.hudo.Utils.OrderMatcher;
import com.pririnia.hudo.Utils.RewardManager;
import com.pririnia.hudo.Utils.RewardType;
import com.pririnia.hudo.Utils.TradeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance serves one payment context, because the pending amount, badge id and flags all
 * come from the arguments bundle set before the fragment is shown.
 */
public class WalletTabFragment extends Fragment {

    private TextView walletBalanceText;
    private EditText walletAmountEditText;
    private AppCompatButton addMoneyButton, withdrawMoneyButton;
    private AppCompatButton quick50, quick100, quick200,confirmPaymentButton;
    private RecyclerView transactionRecyclerView;
    private WalletTransactionAdapter transactionAdapter;
    private List<WalletTransaction> transactionList;
    private FirebaseFirestore firestore;
    private FirebaseAuth firebaseAuth;
    /**
     * Document id of the user's wallet; it stays null when no phone-authenticated user exists, and
     * onResume checks it to skip all listening.
     */
    private String userPhone;
    /**
     * Null means no payment is pending; when set, it overrides whatever is typed in the amount
     * field on confirm, and it is cleared after a successful payment.
     */
    private Double pendingPaymentAmount = null;
    /**
     * Taken from the "badgeId" argument and used as the badge_leagues document id for funding,
     * reserved-quantity updates and order matching; null skips those steps.
     */
    private String badgeDocId;
    /**
     * Set in each onResume and removed in each onPause, so only one wallet listener is active
     * while the fragment is visible.
     */
    private ListenerRegistration walletListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * inputs arrive through getArguments().
     */
    public WalletTabFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_wallet_tab, container, false);

        firestore = FirebaseFirestore.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        transactionList = new ArrayList<>();

        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        // The phone number is the wallet document id, so without it nothing else can work;
        // returning here leaves the view fields and userPhone null, and no button gets a listener.
        if (firebaseUser == null || firebaseUser.getPhoneNumber() == null) {
            // Show message in UI
            TextView message = view.findViewById(R.id.walletBalanceText);
            // The balance TextView is reused to show the login prompt, since the other views are
            // never set up on this path.
            if (message != null) {
                message.setText("Please login first to access wallet.");
            }
            Toast.makeText(getContext(), "User not logged in. Please login first.", Toast.LENGTH_LONG).show();
            return view;
        }

        userPhone = firebaseUser.getPhoneNumber();

        // Initialize views
        walletBalanceText = view.findViewById(R.id.walletBalanceText);
        walletAmountEditText = view.findViewById(R.id.walletAmountEditText);
        addMoneyButton = view.findViewById(R.id.walletAddMoneyButton);
        withdrawMoneyButton = view.findViewById(R.id.walletWithdrawMoneyButton);
        quick50 = view.findViewById(R.id.quickAmount50);
        quick100 = view.findViewById(R.id.quickAmount100);
        quick200 = view.findViewById(R.id.quickAmount200);
        transactionRecyclerView = view.findViewById(R.id.walletTransactionRecyclerView);
        confirmPaymentButton=view.findViewById(R.id.walletConfirmPaymentButton);

        // Check for a pending payment passed in the arguments
        if (getArguments() != null && getArguments().containsKey("pendingPaymentAmount")) {
            // The key check matters because getDouble returns 0.0 for a missing key; for example,
            // an argument of 250.0 fills the field with "250.0".
            pendingPaymentAmount = getArguments().getDouble("pendingPaymentAmount");
            // A missing "badgeId" leaves badgeDocId null, which disables funding records,
            // reservation updates and the trade flow later on.
            badgeDocId = getArguments().getString("badgeId"); // retrieve badgeId
            walletAmountEditText.setText(String.valueOf(pendingPaymentAmount));
            // The confirm button is shown only when the caller supplied a pending amount;
            // otherwise the screen offers add and withdraw only.
            confirmPaymentButton.setVisibility(View.VISIBLE);
        } else {
            confirmPaymentButton.setVisibility(View.GONE);
        }

        // The adapter must exist before onResume attaches the wallet listener, because the
        // listener calls notifyDataSetChanged on it.
        setupRecyclerView();
        setupQuickButtons();
        setupWalletButtons();
        setupConfirmPayment();

        return view;
    }

    private void setupRecyclerView() {
        // The adapter holds the same list object that the wallet listener clears and refills, so a
        // notify call is all it needs to redraw.
        transactionAdapter = new WalletTransactionAdapter(getContext(), transactionList);
        transactionRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        transactionRecyclerView.setAdapter(transactionAdapter);
    }

    private void setupQuickButtons() {
        // Quick buttons only fill the amount field; the user still taps add money to continue.
        quick50.setOnClickListener(v -> walletAmountEditText.setText("50"));
        quick100.setOnClickListener(v -> walletAmountEditText.setText("100"));
        quick200.setOnClickListener(v -> walletAmountEditText.setText("200"));
    }

    private void setupWalletButtons() {
        addMoneyButton.setOnClickListener(v -> {
            String amountStr = walletAmountEditText.getText().toString().trim();
            // Blank input stops here, before parsing, with its own message.
            if (TextUtils.isEmpty(amountStr)) {
                Toast.makeText(getContext(), "Enter amount", Toast.LENGTH_SHORT).show();
                return;
            }

            double amount;
            try {
                amount = Double.parseDouble(amountStr);
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Invalid amount", Toast.LENGTH_SHORT).show();
                return;
            }

            // Zero and negative amounts are rejected after a successful parse.
            if (amount <= 0) {
                Toast.makeText(getContext(), "Enter valid amount", Toast.LENGTH_SHORT).show();
                return;
            }

            // AddMoneyActivity receives a whole-number "amount" extra, rounded up so the top-up is
            // never below what was typed, e.g. 99.5 becomes 100 and 100.0 stays 100.
            int amountInt = (int) Math.ceil(amount);  // Convert double to int for AddMoneyActivity

            Intent intent = new Intent(requireContext(), AddMoneyActivity.class);
            intent.putExtra("amount", amountInt);
            startActivity(intent);

        });

        withdrawMoneyButton.setOnClickListener(v -> {
            // The withdraw screen is opened without an amount; the typed value is not passed
            // along.
            startActivity(new Intent(requireContext(), WithdrawMoneyActivity.class));
        });
    }

    private void setupConfirmPayment() {
        confirmPaymentButton.setOnClickListener(v -> {
            double amount = 0.0;

            // First check if a pending payment amount was passed in
            if (pendingPaymentAmount != null) {
                amount = pendingPaymentAmount;
            } else {
                // If user typed amount manually, parse it from EditText
                String amountStr = walletAmountEditText.getText().toString().trim();
                if (TextUtils.isEmpty(amountStr)) {
                    Toast.makeText(getContext(), "Enter amount", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    amount = Double.parseDouble(amountStr);
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "Invalid amount", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Disable button after successful amount parsing
            confirmPaymentButton.setEnabled(false);

            // Call payment confirmation
            confirmWalletPayment(amount);
        });
    }

    private void listenToWalletUpdates() {
        // The listener fires on every change to the wallet document and rebuilds the balance and
        // history from the full snapshot each time.
        walletListener = firestore.collection("wallets").document(userPhone)
                .addSnapshotListener((documentSnapshot, e) -> {
                    // Errors and a missing wallet document are ignored, so the screen keeps
                    // whatever it showed before.
                    if (e != null || documentSnapshot == null || !documentSnapshot.exists()) return;

                    Object balObj = documentSnapshot.get("balance");
                    // A missing or non-numeric balance shows as 0; the format keeps two decimals,
                    // e.g. 1234.5 becomes ₹1234.50.
                    double balance = balObj instanceof Number ? ((Number) balObj).doubleValue() : 0.0;
                    walletBalanceText.setText(String.format(Locale.getDefault(), "₹%.2f", balance));

                    // The list is rebuilt from scratch, so entries deleted from the map also
                    // disappear from the screen.
                    transactionList.clear();
                    Object txObj = documentSnapshot.get("transactions");

                    // Transactions are stored as one map field keyed by payment id, the shape
                    // confirmWalletPayment writes with the "transactions.<id>" field path.
                    if (txObj instanceof Map) {
                        Map<?, ?> txMap = (Map<?, ?>) txObj;

                        for (Map.Entry<?, ?> entry : txMap.entrySet()) {
                            Object value = entry.getValue();
                            // Entries that are not maps are skipped instead of failing the whole
                            // refresh.
                            if (!(value instanceof Map)) continue;

                            Map<?, ?> txData = (Map<?, ?>) value;
                            WalletTransaction tx = new WalletTransaction();

                            // The map key is the payment id
                            tx.setReferenceId((String) entry.getKey());

                            tx.setType(txData.get("type") != null ? txData.get("type").toString() : "unknown");
                            tx.setMethod(txData.get("method") != null ? txData.get("method").toString() : "unknown");

                            Object amountObj = txData.get("amount");
                            // A missing or non-numeric amount is shown as 0.
                            tx.setAmount(amountObj instanceof Number ? ((Number) amountObj).doubleValue() : 0.0);

                            Object tsObj = txData.get("timestamp");
                            if (tsObj instanceof Number) {
                                tx.setTimestamp(((Number) tsObj).longValue());
                            } else {
                                // A missing timestamp falls back to the current time, which puts
                                // that entry at the top after sorting.
                                tx.setTimestamp(System.currentTimeMillis());
                            }

                            // Add status and rejectionReason
                            tx.setStatus(txData.get("status") != null ? txData.get("status").toString() : "pending");
                            tx.setRejectionReason(txData.get("rejectionReason") != null ? txData.get("rejectionReason").toString() : null);
                            // badgeName is present only on entries that were written with it;
                            // otherwise it is cleared so a reused object carries no stale name.
                            if (txData.containsKey("badgeName")) {
                                tx.setBadgeName(txData.get("badgeName").toString());
                            } else {
                                tx.setBadgeName(null);
                            }

                            transactionList.add(tx);
                        }
                    }

                    // Sort transactions by timestamp descending
                    transactionList.sort((o1, o2) -> Long.compare(o2.getTimestamp(), o1.getTimestamp()));
                    transactionAdapter.notifyDataSetChanged();
                });
    }

    private void confirmWalletPayment(double amountToDeduct) {
        // Every payment detail comes from the arguments, so without them nothing is charged.
        if (getArguments() == null) return;

        // Flags and data from arguments
        boolean isFundingPayment = getArguments().getBoolean("isFundingPayment", false);
        String badge = getArguments().getString("badgeName");      // Badge name (if funding)
        String code  = getArguments().getString("badgeCode");      // Badge code
        // The same wallet document that the listener watches, so a successful debit shows up on
        // screen through the listener.
        DocumentReference userRef = firestore.collection("wallets").document(userPhone);

        // The read and both writes form one Firestore transaction, which the SDK reruns if the
        // document changes in between, so the balance check always uses the latest value.
        firestore.runTransaction(transaction -> {
            DocumentSnapshot snapshot = transaction.get(userRef);

            // Get current wallet balance
            double currentBalance = snapshot.contains("balance") ? ((Number) snapshot.get("balance")).doubleValue() : 0.0;
            if (currentBalance < amountToDeduct) {
                // The ABORTED code is what the failure listener looks for to offer the add-money
                // dialog instead of a generic error.
                throw new FirebaseFirestoreException("Insufficient balance",
                        FirebaseFirestoreException.Code.ABORTED);
            }

            double updatedBalance = currentBalance - amountToDeduct;

            // Generate paymentId
            String paymentId = "pay_" + java.util.UUID.randomUUID().toString().substring(0, 12);

            // Prepare transaction entry for the wallet's transactions map

            Map<String, Object> txMap = new HashMap<>();
            txMap.put("amount", amountToDeduct);
            txMap.put("type", "debit");
            txMap.put("method", "wallet");
            // Client time in milliseconds, matching the numeric timestamp the wallet listener
            // expects.
            txMap.put("timestamp", System.currentTimeMillis());

            if (isFundingPayment) {
                // Funding via wallet → COMPLETED immediately
                txMap.put("status", "COMPLETED");
            } else {
                // Investment purchase → COMPLETED with full badge details, otherwise PENDING
                boolean hasBadgeDetails = getArguments() != null
                        && getArguments().containsKey("badgeId")
                        && getArguments().containsKey("unitPrice")
                        && getArguments().containsKey("quantity");
                txMap.put("status", hasBadgeDetails ? "COMPLETED" : "PENDING"); // based on flag
            }

            // Deduct balance and add transaction to wallet
            transaction.update(userRef, "balance", updatedBalance);
            // The dotted field path adds one key to the transactions map without replacing the
            // other entries.
            transaction.update(userRef, "transactions." + paymentId, txMap);

            return null;
        }).addOnSuccessListener(unused -> {
            // Resetting the state here means the next confirm falls back to the typed amount, and
            // the button stays hidden until new arguments arrive.
            Toast.makeText(getContext(), "Payment successful!", Toast.LENGTH_SHORT).show();
            confirmPaymentButton.setVisibility(View.GONE);
            confirmPaymentButton.setEnabled(true);
            pendingPaymentAmount = null;
            walletAmountEditText.setText("");

            // Add badge funding document if applicable
            if (isFundingPayment && badgeDocId != null) {
                Map<String, Object> fundingData = new HashMap<>();
                fundingData.put("badgeName", badge);
                fundingData.put("code", code);
                fundingData.put("amount", amountToDeduct);
                fundingData.put("userPhone", userPhone);
                fundingData.put("timestamp", FieldValue.serverTimestamp());
                fundingData.put("status", "credited");

                firestore.collection("badge_leagues")
                        .document(badgeDocId)
                        .collection("funding")
                        .add(fundingData);

                // Reward points for funding are based on the amount paid.
                RewardManager.addPoints(userPhone, RewardType.FUND_BADGE, amountToDeduct);
            }

            // The reservation is settled for funding and purchases alike whenever a badge id and a
            // positive quantity are present.
            double quantity = (getArguments() != null) ? getArguments().getDouble("quantity", 0.0) : 0.0;
            if (badgeDocId != null && quantity > 0) {
                handleReservedQuantityAfterPayment(badgeDocId, quantity, true);
            }
            // Only purchases enter the trade flow; funding ends after the funding record.
            if(!isFundingPayment){
                handleBuyAfterWalletPayment();
            }

            // Matching runs after every successful payment, with no callback, so its result is not
            // reported here.
            OrderMatcher.matchOrders(badgeDocId, null);

        }).addOnFailureListener(e -> {

            // Enabling the button first lets the user retry on any failure path below.
            confirmPaymentButton.setEnabled(true);



            // The insufficient-balance case returns early, so the generic toast and the release
            // below don't run; the reservation is released only if the user cancels.
            if (e instanceof FirebaseFirestoreException
                    && ((FirebaseFirestoreException) e).getCode() == FirebaseFirestoreException.Code.ABORTED) {
                new AlertDialog.Builder(requireContext())
                        .setTitle("Insufficient Balance")
                        .setMessage("Not enough balance. Add money?")
                        .setPositiveButton("Add Money", (dialog, which) -> {
                            // Rounds up the full payment amount, not the shortfall, e.g. 149.2
                            // opens the top-up screen with 150.
                            int amountInt = (int) Math.ceil(amountToDeduct); // ensure whole number
                            Intent intent = new Intent(requireContext(), AddMoneyActivity.class);
                            intent.putExtra("amount", amountInt);
                            startActivity(intent);
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            // Cancelling gives up the purchase, so reserved units go back to
                            // available stock; funding payments leave the reservation alone.
                            double quantity = getArguments().getDouble("quantity", 0.0);
                            if (!isFundingPayment && badgeDocId != null && quantity > 0) {
                                handleReservedQuantityAfterPayment(badgeDocId, quantity, false);
                            }
                            dialog.dismiss();
                        })
                        .show();
                return;
            }

            // For other errors a purchase with a badge id releases its reservation before the
            // error is shown.
            if (!isFundingPayment && getArguments().containsKey("badgeId")) {
                double quantity = (getArguments() != null) ? getArguments().getDouble("quantity", 0.0) : 0.0;
                if (badgeDocId != null && quantity > 0) {
                    handleReservedQuantityAfterPayment(badgeDocId, quantity, false);
                }
            }

            Toast.makeText(getContext(), "Payment failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        });
    }



    /**
     * Called only after a successful wallet debit; it turns the paid purchase into either an
     * immediate trade or an open order.
     */
    private void handleBuyAfterWalletPayment() {
        if (getArguments() == null) return;

        String badgeId = getArguments().getString("badgeId");
        String badgeName = getArguments().getString("badgeName");
        String badgeCode = getArguments().getString("badgeCode");
        double quantity = getArguments().getDouble("quantity", 0);
        double unitPriceArg = getArguments().getDouble("unitPrice", 0); // what user sees

        // If unitPrice is 0 but pendingPaymentAmount is available, calculate unit price
        double paidUnitPrice = (unitPriceArg == 0 && getArguments().containsKey("pendingPaymentAmount") && quantity > 0)
                ? getArguments().getDouble("pendingPaymentAmount", 0) / quantity
                : unitPriceArg;


        // Without a badge id no trade or order is created.
        if (badgeId == null) return;

        // Fetch the latest market price from Firestore before placing/executing trade
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("badge_leagues")
                .document(badgeId)
                .get()
                .addOnSuccessListener(badgeSnap -> {
                    // If the league document has no price, the paid price stands in, so the
                    // comparison below matches and the trade executes directly.
                    double currentMarketPrice = paidUnitPrice;
                    if (badgeSnap.contains("price")) {
                        currentMarketPrice = badgeSnap.getDouble("price");
                    }

                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user == null) return;

                    // Compare user's paid price with latest market price
                    if (Math.round(paidUnitPrice * 100.0) == Math.round(currentMarketPrice * 100.0)) {
                        // Same price → Direct trade
                        executeDirectTradeNow(user, badgeId, badgeCode, badgeName, paidUnitPrice, quantity);
                    } else {
                        // Different price → Place OPEN order
                        placeOpenOrder(user, badgeId, badgeCode, badgeName, paidUnitPrice, quantity);
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(getContext(), "Failed to fetch current price", Toast.LENGTH_SHORT).show();
                });
    }



    /**
     * The order id is generated asynchronously; every write below happens inside its callback,
     * after the league document has been read.
     */
    private void executeDirectTradeNow(FirebaseUser user, String badgeId, String badgeCode, String badgeName, double price, double quantity) {
        if (user == null || user.getPhoneNumber() == null) return;
        String userPhone = user.getPhoneNumber();
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Generate a new orderId
        OrderIdGenerator.generateOrderId(badgeCode, "BUY", orderId -> {
            if (orderId == null) {
                Toast.makeText(getContext(), "Failed to generate Order ID", Toast.LENGTH_SHORT).show();
                return;
            }

            // Read the league document in a transaction
            DocumentReference badgeRef = db.collection("badge_leagues").document(badgeId);
            // This transaction only reads the league document; its success gates the writes that
            // follow, which are separate calls and not atomic with each other.
            db.runTransaction(transaction -> {
                transaction.get(badgeRef);
                return null;
            }).addOnSuccessListener(aVoid -> {
                // For example, price 100 and quantity 3 give a trade value of 300, which also
                // drives the reward points.
                double totalTradeValue = price * quantity; // notional value of this trade

                // Save holding (buyer)
                saveUserHoldings(userPhone, badgeCode, badgeName, price, quantity, orderId);
                RewardManager.addPoints(userPhone, RewardType.BUY_TRADE, totalTradeValue);


                // Log the trade
                Map<String, Object> tradeData = new HashMap<>();
                tradeData.put("userPhone", userPhone);
                tradeData.put("badgeId", badgeId);
                tradeData.put("badgeCode", badgeCode);
                tradeData.put("badgeName", badgeName);
                tradeData.put("type", "BUY");
                tradeData.put("price", price);
                tradeData.put("quantity", quantity);
                tradeData.put("total", totalTradeValue);
                tradeData.put("status", "COMPLETED");
                tradeData.put("isSold", true);
                tradeData.put("timestamp", FieldValue.serverTimestamp());
                db.collection("trades").add(tradeData);

                // Log user order

                tradeData.put("orderId", orderId);
                db.collection("user_orders").document(userPhone)
                        .collection("user_orders").document(orderId)
                        .set(tradeData);

                // Update badge price based on trade size
                TradeUtils.updateBadgePrice(badgeId, quantity, true, true);
                // Records this trade in the current minute's price candle at the executed price.
                updatePriceHistory(badgeId, price, quantity);



                Toast.makeText(getContext(), "Trade executed directly at ₹" + price, Toast.LENGTH_SHORT).show();
                // Hide buy button after execution
                if (confirmPaymentButton != null) confirmPaymentButton.setVisibility(View.GONE);
                if (walletAmountEditText != null) walletAmountEditText.setText("");
            }).addOnFailureListener(e -> {
                Toast.makeText(getContext(), "League stock deduction failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Records a BUY order with status OPEN in the user's orders and in the badge's global order
     * book, where matching can later fill it.
     */
    private void placeOpenOrder(FirebaseUser user, String badgeId, String badgeCode, String badgeName, double price, double quantity) {
        if (user == null || user.getPhoneNumber() == null) return;
        String userPhone = user.getPhoneNumber();

        // Generate orderId using the utility class
        OrderIdGenerator.generateOrderId(badgeCode, "BUY", orderId -> {
            if (orderId == null) {
                Toast.makeText(getContext(), "Failed to generate Order ID", Toast.LENGTH_SHORT).show();
                return;
            }

            FirebaseFirestore db = FirebaseFirestore.getInstance();

            // Create order map
            Map<String, Object> order = new HashMap<>();
            order.put("orderId", orderId);
            order.put("userPhone", userPhone);
            order.put("badgeId", badgeId);
            order.put("badgeCode", badgeCode);
            order.put("badgeName", badgeName);
            order.put("type", "BUY");
            order.put("price", price);
            order.put("quantity", quantity);
            // The order total is price times quantity, e.g. 95 × 4 = 380.
            order.put("total", price * quantity);
            order.put("status", "OPEN");
            order.put("isSold", false);
            order.put("createdAt", FieldValue.serverTimestamp());

            // Save to user_orders collection
            db.collection("user_orders").document(userPhone)
                    .collection("user_orders").document(orderId)
                    .set(order);

            // Sync to global orders for order book/market depth
            saveToGlobalOrders(badgeId, orderId, order);

            Toast.makeText(getContext(), "BUY order placed (waiting to match)", Toast.LENGTH_SHORT).show();
        });
    }


    /**
     * Keeps a per-order holding under user_holdings/{phone}/badges/{orderId}; since the key is the
     * order id, adding to existing values only happens if the same order id is written again.
     */
    private void saveUserHoldings(String buyerPhone, String badgeCode, String badgeName,
                                  double price, double quantity, String orderId) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        DocumentReference holdingRef = db.collection("user_holdings")
                .document(buyerPhone)
                .collection("badges")
                .document(orderId);

        double totalTradeValue = price * quantity;

        db.runTransaction(transaction -> {

            // Reading inside the transaction makes the add-to-existing step retry against fresh
            // values if the document changes concurrently.
            DocumentSnapshot snapshot = transaction.get(holdingRef);

            double existingQuantity = 0;
            double existingInvestedAmount = 0;

            // If holding already exists → read old values
            if (snapshot.exists()) {

                if (snapshot.getDouble("quantity") != null)
                    existingQuantity = snapshot.getDouble("quantity");

                if (snapshot.getDouble("investedAmount") != null)
                    existingInvestedAmount = snapshot.getDouble("investedAmount");
            }

            // Add new values
            double newQuantity = existingQuantity + quantity;
            double newInvestedAmount = existingInvestedAmount + totalTradeValue;

            Map<String, Object> holding = new HashMap<>();
            holding.put("badgeName", badgeName);
            holding.put("badgeCode", badgeCode);
            holding.put("quantity", newQuantity);
            holding.put("investedAmount", newInvestedAmount);
            holding.put("status", "Active");
            holding.put("isSold", false);

            // Update Firestore safely
            transaction.set(holdingRef, holding);

            return null;

        }).addOnSuccessListener(aVoid -> {

            Log.d("UserHoldings", "Holding updated successfully after BUY");

        }).addOnFailureListener(e -> {

            Log.e("UserHoldings", "Error updating holding after BUY", e);

        });
    }

    /**
     * Writes to orders/{badgeId}/orders/{orderId}; matching runs only after the write succeeds, so
     * the new order is already stored when it runs.
     */
    private void saveToGlobalOrders(String badgeId, String orderId, Map<String, Object> orderData) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.collection("orders")
                .document(badgeId)
                .collection("orders")
                .document(orderId)
                .set(orderData)
                .addOnSuccessListener(aVoid -> {
                    Log.d("WalletTabFragment", "Global order saved: badgeId=" + badgeId + ", badgeDocId=" + badgeDocId + ", orderId=" + orderId);

                    // badgeDocId and the badgeId parameter both come from the "badgeId" argument,
                    // so matching targets the same badge the order was written under.
                    OrderMatcher.matchOrders(badgeDocId, new OrderMatcher.MatchCallback() {
                        @Override
                        public void onSuccess(int matchedCount) {
                            Log.d("WalletTabFragment", "Matched " + matchedCount + " trades");
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Log.e("WalletTabFragment", "Match failed", e);
                        }
                    });
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(getContext(), "Failed to sync to global orders: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * The parameter hides the field of the same name. On success reserved units are consumed; on
     * failure they go back to available stock.
     */
    private void handleReservedQuantityAfterPayment(String badgeDocId, double quantity, boolean paymentSuccess) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference badgeRef = db.collection("badge_leagues").document(badgeDocId);

        db.runTransaction(transaction -> {
            DocumentSnapshot snapshot = transaction.get(badgeRef);
            // A missing badge document fails the transaction; the follow-up read in the failure
            // listener then finds nothing and makes no change.
            if (!snapshot.exists()) throw new RuntimeException("Badge not found");

            // Missing counters count as 0.
            double reserved = snapshot.contains("reservedQuantity") ? snapshot.getDouble("reservedQuantity") : 0;
            double available = snapshot.contains("availableQuantity") ? snapshot.getDouble("availableQuantity") : 0;

            Map<String, Object> updates = new HashMap<>();

            if (paymentSuccess) {
                // Deduct from reserved quantity only
                updates.put("reservedQuantity", Math.max(reserved - quantity, 0));
            } else {
                // Release reserved back to available
                updates.put("reservedQuantity", Math.max(reserved - quantity, 0));
                // On failure, e.g. available 10 plus quantity 3 gives 13.
                updates.put("availableQuantity", available + quantity);
                updates.put("lastUpdateReason", "Payment failed, reserved quantity released");
            }

            transaction.update(badgeRef, updates);
            return null;

        }).addOnSuccessListener(unused -> {
            if (paymentSuccess) {
                Toast.makeText(getContext(), "✅ Reserved quantity deducted after payment success.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "⚠️ Reserved quantity released due to payment failure.", Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(e -> {
            // If the transaction fails, one more attempt is made as a plain read followed by an
            // update, outside any transaction.
            badgeRef.get().addOnSuccessListener(snapshot -> {
                if (snapshot.exists()) {
                    double currentReserved = snapshot.contains("reservedQuantity") ? snapshot.getDouble("reservedQuantity") : 0;
                    double currentAvailable = snapshot.contains("availableQuantity") ? snapshot.getDouble("availableQuantity") : 0;

                    double newReserved = Math.max(currentReserved - quantity, 0);

                    Map<String, Object> updates = new HashMap<>();
                    updates.put("reservedQuantity", newReserved);
                    // Available stock is restored only for a failed payment; the reserved count is
                    // reduced in both cases.
                    if (!paymentSuccess) updates.put("availableQuantity", currentAvailable + quantity);
                    updates.put("lastUpdateReason", "Payment failed, auto-released in failure handler");

                    badgeRef.update(updates)
                            .addOnSuccessListener(aVoid -> Toast.makeText(getContext(), "⚠️ Reserved quantity released after transaction failure.", Toast.LENGTH_SHORT).show())
                            .addOnFailureListener(updateErr -> Toast.makeText(getContext(), "❌ Failed to release reserved quantity after transaction failure.", Toast.LENGTH_SHORT).show());
                }
            });

            Log.e("WalletTabFragment", "handleReservedQuantityAfterPayment failed", e);
        });
    }

    /**
     * Helper method to update minute-level price history
     */
    private static void updatePriceHistory(String badgeId, double price, double quantity) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        long now = System.currentTimeMillis();
        // Truncates to the start of the minute, e.g. 125000 ms becomes 120000; the result is used
        // as the document id.
        long minuteTimestamp = now - (now % 60000); // round to current minute

        DocumentReference historyRef = db.collection("badge_leagues")
                .document(badgeId)
                .collection("price_history")
                .document(String.valueOf(minuteTimestamp));

        db.runTransaction(transaction -> {

            DocumentSnapshot snapshot = transaction.get(historyRef);

            // The first trade in a minute sets open; later trades keep it and only widen high and
            // low, e.g. high 105, low 98 and a trade at 102 leave both unchanged.
            double open = snapshot.exists() ? snapshot.getDouble("open") : price; // first price in minute stays as open
            double high = snapshot.exists() ? Math.max(snapshot.getDouble("high"), price) : price;
            double low = snapshot.exists() ? Math.min(snapshot.getDouble("low"), price) : price;
            // Volume adds up within the minute, while close is always the latest price.
            double volume = snapshot.exists() ? snapshot.getDouble("volume") + quantity : quantity;

            Map<String, Object> historyData = new HashMap<>();
            historyData.put("open", open);
            historyData.put("high", high);
            historyData.put("low", low);
            historyData.put("close", price);
            historyData.put("volume", volume);
            historyData.put("interval", "1m");
            historyData.put("timestamp", minuteTimestamp);

            transaction.set(historyRef, historyData);

            return null;
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // A user who was not logged in never had views or userPhone set up, so there is nothing to
        // listen for.
        if (userPhone == null) return;

        // Clear EditText only if no pending payment amount was passed in
        if (walletAmountEditText != null && pendingPaymentAmount == null) {
            walletAmountEditText.setText(""); // Clear EditText if needed
        }

        // A new listener is attached on each resume, matching the removal in onPause.
        listenToWalletUpdates();


    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the registration stops balance updates while the fragment is not visible and
        // keeps listeners from piling up.
        if (walletListener != null) walletListener.remove();
    }
}
