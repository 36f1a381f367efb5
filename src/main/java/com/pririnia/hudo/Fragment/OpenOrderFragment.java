/*
 * Lists the signed-in user's live orders and lets the user cancel one. A snapshot listener on
 * user_orders/{phone}/user_orders is attached in onResume and removed in onPause. Each update
 * rebuilds orderList, which is the same list the adapter shows. A cancel goes through the dialog
 * to cancelOrder, which marks the user order and the badge's global order cancelled in one batch.
 * Only after that batch succeeds does it act by order type: for SELL it updates holdings, and for
 * BUY it refunds the wallet, returns quantity to badge_leagues and marks the holding cancelled.
 * Several of these callbacks remove the order from orderList before the next snapshot arrives.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.WriteBatch;
import com.pririnia.hudo.Adapter.OpenOrderAdapter;
import com.pririnia.hudo.Model.OpenOrderModel;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenOrderFragment extends Fragment {

    private RecyclerView recyclerOpenOrders;
    private TextView tvEmptyOrders;
    private OpenOrderAdapter adapter;
    /**
     * Shared by reference with the adapter, so changes here show after notifyDataSetChanged; the
     * snapshot listener clears and refills it, and the cancel callbacks remove from it.
     */
    private List<OpenOrderModel> orderList = new ArrayList<>();
    private FirebaseFirestore db;
    /**
     * Read once in onCreateView; onResume and cancelOrder use this captured value rather than
     * asking auth again.
     */
    private FirebaseUser currentUser;

    /**
     * Handle for the live query, kept so onPause and a repeat attach can remove it, leaving at
     * most one listener registered.
     */
    private ListenerRegistration listener;
    private static final String TAG = "OpenOrderFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_open_order, container, false);

        recyclerOpenOrders = view.findViewById(R.id.recyclerOpenOrders);
        tvEmptyOrders = view.findViewById(R.id.tvEmptyOrders);

        recyclerOpenOrders.setLayoutManager(new LinearLayoutManager(getContext()));
        // A click shows a toast only; a cancel goes through a confirmation dialog first.
        adapter = new OpenOrderAdapter(getContext(), orderList, new OpenOrderAdapter.OnOrderActionListener() {
            @Override
            public void onOrderClick(OpenOrderModel order) {
                // The badge name may be absent from the stored order, hence the N/A fallback.
                Toast.makeText(getContext(),
                        "Order clicked: " + (order.getBadgeName() != null ? order.getBadgeName() : "N/A") +
                                " | Price: " + order.getPrice(),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelOrder(OpenOrderModel order) {
                showCancelConfirmationDialog(order);
            }
        });

        recyclerOpenOrders.setAdapter(adapter);

        db = FirebaseFirestore.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        return view;
    }

    private void cancelOrder(OpenOrderModel model) {
        // Orders and holdings are stored under the phone number, so without it there is no path to
        // write to and the call returns silently.
        if (currentUser == null || currentUser.getPhoneNumber() == null) return;
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        String phone = currentUser.getPhoneNumber();
        String orderId = model.getOrderId();
        String badgeId = model.getBadgeId();

        // orderId and badgeId both become document ids in the batch below, and a null or empty id
        // cannot name a document.
        if (orderId == null || orderId.isEmpty() || badgeId == null) {
            Toast.makeText(getContext(), "Invalid order", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the unfilled part counts toward the refund and toward the league quantity returned
        // later.
        long remainingQty = model.getRemainingQty();

        // Calculate refund for BUY orders
        double refund = 0;
        if ("BUY".equalsIgnoreCase(model.getType())) {
            // E.g. a BUY at price 12.5 with remainingQty 4 refunds 50.0; a SELL order keeps the
            // refund at 0.
            refund = model.getPrice() * remainingQty;
        }

        // Effectively-final copy so the success lambda below can capture it.
        double finalRefund = refund;

        // Update user_orders subcollection
        Map<String, Object> updates = new HashMap<>();
        // The user's copy is zeroed in quantity, price and total as well as marked CANCELLED,
        // while the global copy below only gets status and quantity.
        updates.put("status", "CANCELLED");
        updates.put("isSold", false);
        updates.put("quantity", 0L);
        updates.put("price", 0.0);
        updates.put("total", 0.0);

        // Update global orders subcollection, in one batch with the user order
        Map<String, Object> globalUpdates = new HashMap<>();
        globalUpdates.put("status", "CANCELLED");
        globalUpdates.put("quantity", 0L);

        // A batch commits both updates or neither; update fails if either document is missing,
        // which aborts the whole batch and leads to the failure toast.
        WriteBatch batch = firestore.batch();
        batch.update(firestore.collection("user_orders").document(phone).collection("user_orders").document(orderId), updates);
        batch.update(firestore.collection("orders").document(badgeId).collection("orders").document(orderId), globalUpdates);
        batch.commit()
                .addOnSuccessListener(aVoid1 -> {

                    //  Handle SELL orders
                    if ("SELL".equalsIgnoreCase(model.getType())) {
                        // This marks the holding keyed by orderId, while the block below
                        // separately handles the holding keyed by badgeId.
                        cancelSellHoldingOnly(model, phone);
                        //fetch current holding & update
                        DocumentReference holdingRef = firestore.collection("user_holdings")
                                .document(phone)
                                .collection("badges")
                                .document(badgeId);

                        // If no holding exists under the badge id nothing happens here, and the
                        // row is left for cancelSellHoldingOnly or the next snapshot to remove.
                        holdingRef.get().addOnSuccessListener(documentSnapshot -> {
                            if (documentSnapshot.exists()) {
                                long holdingQty = documentSnapshot.getLong("quantity") != null
                                        ? documentSnapshot.getLong("quantity") : 0;

                                Map<String, Object> holdingUpdates = new HashMap<>();
                                holdingUpdates.put("status", "OPEN");
                                holdingUpdates.put("isSold", false);
                                // The quantity just read is written back unchanged (a missing
                                // field is written as 0), so this update sets status to OPEN and
                                // isSold to false while keeping the count.
                                holdingUpdates.put("quantity", holdingQty);

                                holdingRef.update(holdingUpdates)
                                        .addOnSuccessListener(aVoid2 ->
                                                Toast.makeText(getContext(), "SELL order cancelled — holding restored.", Toast.LENGTH_SHORT).show())
                                        .addOnFailureListener(e ->
                                                Toast.makeText(getContext(), "Failed to update holding: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                                orderList.remove(model);
                                adapter.notifyDataSetChanged();

                            }

                        });
                    }

                    else if ("BUY".equalsIgnoreCase(model.getType())) {
                        // The refund and league update start here and run independently of the
                        // holding update below; neither waits for the other.
                        refundBuyOrder(model, phone, finalRefund, remainingQty);
                        // Update user_holdings/{phone}/badges/{orderId} status
                        DocumentReference holdingRef = firestore.collection("user_holdings")
                                .document(phone)
                                .collection("badges")
                                .document(orderId);

                        holdingRef.get().addOnSuccessListener(documentSnapshot -> {
                            if (documentSnapshot.exists()) {
                                // Only update status to CANCELLED
                                holdingRef.update("status", "CANCELLED")
                                        .addOnSuccessListener(aVoid2 ->
                                                Log.d("CancelOrder", "BUY holding marked CANCELLED"));
                            }
                        });
                        // Removed from the list right away without waiting for the holding update;
                        // the snapshot listener also drops the order once its status is CANCELLED,
                        // since the query only matches OPEN, PARTIAL and PENDING.
                        orderList.remove(model);
                        adapter.notifyDataSetChanged();
                    }
                }).addOnFailureListener(e ->
                        Toast.makeText(getContext(), "Failed to cancel order: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * Marks the SELL holding stored under the order's id as cancelled and, on success, takes the
     * order off the list.
     */
    private void cancelSellHoldingOnly(OpenOrderModel order, String phone) {
        if (order == null || phone == null) return;

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        DocumentReference holdingRef = firestore.collection("user_holdings")
                .document(phone)
                .collection("badges")
                .document(order.getOrderId());

        Map<String, Object> updates = new HashMap<>();
        updates.put("status", "CANCELLED");
        updates.put("isSold", false);

        // update needs the document to exist; if it is missing, the failure toast shows and the
        // row stays until the next snapshot.
        holdingRef.update(updates)
                .addOnSuccessListener(aVoid -> {
                    Log.d("CancelSell", "SELL holding marked as CANCELLED for order " + order.getOrderId());
                    Toast.makeText(getContext(), "SELL order cancelled — holding updated.", Toast.LENGTH_SHORT).show();
                    // Remove from UI immediately
                    orderList.remove(order);
                    adapter.notifyDataSetChanged();
                })
                .addOnFailureListener(e -> {
                    Log.e("CancelSell", "Failed to update SELL holding", e);
                    Toast.makeText(getContext(), "Failed to update SELL holding: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /** Refund BUY order: wallet + badge_leagues quantity */
    private void refundBuyOrder(OpenOrderModel order, String phone, double refundAmount, long qty) {
        // Refund wallet
        refundWallet(phone, refundAmount);

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.collection("badge_leagues").document(order.getBadgeId())
                .get()
                .addOnSuccessListener(doc -> {
                    // When the league document is missing, no quantity is returned and no message
                    // is shown.
                    if (doc.exists()) {
                        //  Add to the stored field where it stands
                        firestore.collection("badge_leagues").document(order.getBadgeId())
                                .update("availableQuantity", FieldValue.increment(qty))
                                .addOnSuccessListener(aVoid -> {
                                    orderList.remove(order);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(getContext(), "BUY order cancelled — quantity returned to league", Toast.LENGTH_SHORT).show();
                                })
                                .addOnFailureListener(e ->
                                        Toast.makeText(getContext(), "Failed to update league quantity: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                })
                .addOnFailureListener(e -> Toast.makeText(getContext(), "Failed to fetch badge league: " + e.getMessage(), Toast.LENGTH_SHORT).show());

    }

    /** Refund wallet for cancelled BUY orders */
    private void refundWallet(String phone, double refundAmount) {
        // The current time in milliseconds forms the key under which this transaction is stored in
        // the wallet's transactions map.
        String transactionId = "refund_" + System.currentTimeMillis();

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        DocumentReference walletRef = firestore.collection("wallets").document(phone);

        walletRef.get().addOnSuccessListener(snapshot -> {
            Map<String, Object> tx = new HashMap<>();
            tx.put("amount", refundAmount);
            tx.put("method", "wallet");
            tx.put("status", "COMPLETED");
            tx.put("timestamp", System.currentTimeMillis());
            tx.put("type", "credit");

            Map<String, Object> updateOps = new HashMap<>();
            // The balance grows by the refund on the server; a zero refund still writes a
            // transaction entry.
            updateOps.put("balance", FieldValue.increment(refundAmount));
            // The dotted path adds one entry inside the transactions map without replacing the
            // others.
            updateOps.put("transactions." + transactionId, tx);

            // update fails if the wallet document does not exist, which shows the failure toast.
            walletRef.update(updateOps)
                    .addOnSuccessListener(aVoid ->
                            Toast.makeText(getContext(), "₹" + refundAmount + " refunded to wallet", Toast.LENGTH_SHORT).show())
                    .addOnFailureListener(e ->
                            Toast.makeText(getContext(), "Failed to update wallet: " + e.getMessage(), Toast.LENGTH_SHORT).show());

        }).addOnFailureListener(e ->
                Toast.makeText(getContext(), "Failed to fetch wallet: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching here and removing in onPause keeps the listener live only while the screen is
        // resumed.
        if (currentUser != null && currentUser.getPhoneNumber() != null) {
            String phone = currentUser.getPhoneNumber();
            attachOrderListener(phone);
        } else {
            tvEmptyOrders.setText("User not logged in or phone missing");
            tvEmptyOrders.setVisibility(View.VISIBLE);
        }
    }

    private void attachOrderListener(String phone) {
        // Removing any earlier registration first keeps repeated onResume calls from stacking
        // listeners.
        if (listener != null) listener.remove();

        listener = db.collection("user_orders")
                .document(phone)
                .collection("user_orders")
                .whereIn("status", Arrays.asList("OPEN", "PARTIAL", "PENDING"))
                .addSnapshotListener((queryOrderSnapshots, error) -> {
                    if (error != null) {
                        Log.e(TAG, "Error fetching orders", error);
                        tvEmptyOrders.setText("Failed to load orders: " + error.getMessage());
                        tvEmptyOrders.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Each snapshot holds the full result set, so the list is rebuilt from scratch
                    // rather than patched.
                    orderList.clear();

                    if (queryOrderSnapshots == null || queryOrderSnapshots.isEmpty()) {
                        tvEmptyOrders.setText("No open orders found");
                        tvEmptyOrders.setVisibility(View.VISIBLE);
                    } else {
                        for (DocumentSnapshot doc : queryOrderSnapshots.getDocuments()) {
                            try {
                                OpenOrderModel order = new OpenOrderModel();
                                order.setOrderId(doc.getString("orderId"));
                                order.setBadgeId(doc.getString("badgeId"));
                                order.setBadgeName(doc.getString("badgeName"));
                                order.setBadgeCode(doc.getString("badgeCode"));
                                order.setType(doc.getString("type"));
                                order.setStatus(doc.getString("status"));

                                order.setPrice(doc.getDouble("price") != null ? doc.getDouble("price") : 0.0);
                                order.setQuantity(doc.getLong("quantity") != null ? doc.getLong("quantity") : 0L);
                                // Without a stored remainingQty the full quantity counts as
                                // remaining, e.g. quantity 10 gives remainingQty 10.
                                order.setRemainingQty(doc.getLong("remainingQty") != null ? doc.getLong("remainingQty") : order.getQuantity());
                                order.setMatchedQty(doc.getLong("matchedQty") != null ? doc.getLong("matchedQty") : 0L);

                                order.setCreatedAt(doc.getTimestamp("createdAt"));
                                order.setUpdatedAt(doc.getTimestamp("updatedAt"));
                                order.setTime(doc.getString("time"));

                                order.setInvestedAmount(doc.getDouble("investedAmount") != null ? doc.getDouble("investedAmount") : 0.0);

                                // Show only relevant orders
                                if ("SELL".equals(order.getType()) && order.getRemainingQty() > 0
                                        && ("OPEN".equals(order.getStatus()) || "PARTIAL".equals(order.getStatus()))
                                        || "BUY".equals(order.getType()) && order.getRemainingQty() > 0 && "OPEN".equals(order.getStatus())
                                        || "PENDING".equals(order.getStatus())) {
                                    orderList.add(order);
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse order", e);
                            }
                        }

                        // Sort latest orders first
                        orderList.sort((a, b) -> {
                            // Newest createdAt first; orders without createdAt go to the end, and
                            // two without it compare equal.
                            if (a.getCreatedAt() == null) return b.getCreatedAt() == null ? 0 : 1;
                            if (b.getCreatedAt() == null) return -1;
                            return b.getCreatedAt().compareTo(a.getCreatedAt());
                        });

                        // Only visibility changes here, so when every fetched order was filtered
                        // out, the empty view shows whatever text it was last given.
                        tvEmptyOrders.setVisibility(orderList.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    // Also runs for the empty case, so the cleared list is reflected on screen.
                    adapter.notifyDataSetChanged();
                });
    }



    /** Show confirmation dialog before cancelling */
    private void showCancelConfirmationDialog(OpenOrderModel order) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Cancel Order")
                .setMessage("Are you sure you want to cancel this order?")
                .setPositiveButton("Yes", (dialog, which) -> cancelOrder(order))
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling after removal lets attachOrderListener tell that there is nothing left to
        // remove.
        if (listener != null) {
            listener.remove();
            listener = null;
        }
    }
}
