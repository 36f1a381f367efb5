/*
 * Matches BUY and SELL orders for one badge one trade at a time, under a lease-style lock stored
 * on the badge document. matchOrders takes the lock, retrying every 500 ms while another owner
 * holds a fresh one. matchLoop then fetches the best bid and best ask, checks that they cross and
 * belong to different users, and hands the pair to proceedMatchWithRetries. That transaction
 * reduces both quantities, copies them to each user's order mirror and writes a trade record.
 * After each trade the loop schedules itself again on the main thread, and every exit path after
 * locking releases the lock and calls the MatchCallback once.
 */
package com.pririnia.hudo.Utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Order Matcher (transactions + per-badge lock)
 */
public final class OrderMatcher {

    private static final String TAG = "OrderMatcher";
    /**
     * Tolerance for price comparisons, so values that differ only by floating-point noise count as
     * equal; it is also the level below which a remaining quantity counts as zero.
     */
    private static final double EPS = 1e-8;
    /**
     * Each iteration executes at most one trade, so a run stops after 500 trades even if orders
     * still cross.
     */
    private static final int MAX_ITERATIONS = 500;
    private static final long NEXT_ITERATION_DELAY_MS = 250;

    /**
     * Five transaction attempts in all, with waits doubling from BASE_BACKOFF_MS: 150, 300, 600
     * and then 1200 ms.
     */
    private static final int MAX_TXN_RETRIES = 5;
    private static final long BASE_BACKOFF_MS = 150;
    /**
     * A lock whose ts is older than 8 seconds counts as abandoned and may be taken over; matchLoop
     * refreshes ts every iteration to stay within this window.
     */
    private static final long LOCK_TTL_MS = TimeUnit.SECONDS.toMillis(8);

    private OrderMatcher() {}

    public static void matchOrders(String badgeId, MatchCallback callback) {
        Log.i(TAG, "🔁 [INIT] Starting order matching for badge: " + badgeId);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Each call gets a fresh owner ID, and a busy-retry calls matchOrders again, so it also
        // gets a new ID.
        String ownerId = "matcher_" + UUID.randomUUID().toString().substring(0, 8);
        acquireBadgeLock(db, badgeId, ownerId, (acquired, error) -> {
            if (acquired) {
                Log.i(TAG, "🔐 [LOCK ACQUIRED] owner=" + ownerId + " badge=" + badgeId);
                matchLoop(db, badgeId, 0, new int[]{0}, ownerId, callback);
            } else if (error != null) {
                if (callback != null) callback.onFailure(error);
            } else {
                Log.w(TAG, "⏳ [LOCK BUSY] scheduling retry for badge=" + badgeId);
                // These retries have no limit; the run keeps waiting while another owner keeps its
                // lock fresh.
                postDelayed(() -> matchOrders(badgeId, callback), 500);
            }
        });
    }

    /* -------------------------------------------------------------
       Lock Utilities
    ------------------------------------------------------------- */
    private interface LockCallback { void onResult(boolean acquired, Exception error); }

    /**
     * Reports true when the lock was written, false with a null error when a different owner holds
     * a lock younger than LOCK_TTL_MS, and false with the exception when the transaction fails.
     */
    private static void acquireBadgeLock(FirebaseFirestore db, String badgeId, String ownerId, LockCallback cb) {
        DocumentReference badgeRef = db.collection("badge_leagues").document(badgeId);

        db.runTransaction(txn -> {
            DocumentSnapshot snap = txn.get(badgeRef);

            long now = System.currentTimeMillis();
            if (snap.exists()) {
                Object existing = snap.get("matchingLock");
                if (existing instanceof Map) {
                    Map<?,?> lock = (Map<?,?>) existing;
                    Object tsObj = lock.get("ts");
                    Object ownerObj = lock.get("ownerId");
                    // A lock with a missing or mistyped ts or ownerId is overwritten as if absent,
                    // and the same owner may take the lock again.
                    if (tsObj instanceof Number && ownerObj instanceof String) {
                        long ts = ((Number) tsObj).longValue();
                        String ownerExisting = ownerObj.toString();
                        if ((now - ts) < LOCK_TTL_MS && !ownerId.equals(ownerExisting)) {
                            return false; // busy
                        }
                    }
                }
            }

            Map<String, Object> newLock = new HashMap<>();
            newLock.put("ownerId", ownerId);
            newLock.put("ts", System.currentTimeMillis());
            newLock.put("ttlMs", LOCK_TTL_MS);

            Map<String, Object> update = new HashMap<>();
            update.put("matchingLock", newLock);
            // update, unlike set, fails when the badge document does not exist, so an unknown
            // badge ends in the failure branch instead of creating a document.
            txn.update(badgeRef, update);

            return true;
        }).addOnSuccessListener(acquired -> cb.onResult(acquired, null))
                .addOnFailureListener(e -> {
                    Log.w(TAG, "Failed to acquire lock: " + e.getMessage(), e);
                    cb.onResult(false, e);
                });
    }

    /**
     * Deletes matchingLock only if it still names this owner, so an expired run never removes a
     * lock another owner has since taken. Failures are only logged, and the lock then lapses after
     * LOCK_TTL_MS.
     */
    private static void releaseBadgeLock(FirebaseFirestore db, String badgeId, String ownerId) {
        DocumentReference badgeRef = db.collection("badge_leagues").document(badgeId);
        db.runTransaction(txn -> {
            DocumentSnapshot snap = txn.get(badgeRef);
            if (!snap.exists()) return null;
            Object existing = snap.get("matchingLock");
            if (existing instanceof Map) {
                Object ownerObj = ((Map<?,?>) existing).get("ownerId");
                if (ownerObj != null && ownerObj.toString().equals(ownerId)) {
                    txn.update(badgeRef, "matchingLock", FieldValue.delete());
                }
            }
            return null;
        }).addOnSuccessListener(v -> Log.i(TAG, "🔓 [LOCK RELEASED] owner=" + ownerId))
                .addOnFailureListener(e -> Log.w(TAG, "Failed to release lock: " + e.getMessage(), e));
    }

    /* -------------------------------------------------------------
       Main Match Loop
    ------------------------------------------------------------- */
    private static void matchLoop(FirebaseFirestore db,
                                  String badgeId,
                                  int iteration,
                                  int[] matchCount,
                                  String ownerId,
                                  MatchCallback callback) {
        if (iteration >= MAX_ITERATIONS) {
            Log.i(TAG, "🛑 [STOP] Max iterations reached. Total matches executed: " + matchCount[0]);
            releaseBadgeLock(db, badgeId, ownerId);
            if (callback != null) callback.onSuccess(matchCount[0]);
            return;
        }

        Log.i(TAG, "🔍 [FETCH] Iteration " + iteration + " - Fetching top BUY and SELL orders");
        // Heartbeat: rewrites only the lock's ts and does not wait for the write, keeping the
        // lease fresh across long runs.
        db.collection("badge_leagues").document(badgeId).update("matchingLock.ts", System.currentTimeMillis()); // keep the lock alive

        // Orders live in orders/<badgeId>/orders, and trades are written next to them in
        // orders/<badgeId>/trades.
        CollectionReference ordersRef = db.collection("orders").document(badgeId).collection("orders");
        long fetchStartMs = System.currentTimeMillis();

        // Price-time priority: the highest bid comes first, and among equal prices the oldest
        // createdAt wins. Only orders with quantity above zero take part.
        Task<QuerySnapshot> buyTask = ordersRef
                .whereEqualTo("type", "BUY")
                .whereGreaterThan("quantity", 0)
                .orderBy("price", Query.Direction.DESCENDING)
                .orderBy("createdAt", Query.Direction.ASCENDING)
                .get();

        // The best ask is the lowest price, again oldest first among equal prices.
        Task<QuerySnapshot> sellTask = ordersRef
                .whereEqualTo("type", "SELL")
                .whereGreaterThan("quantity", 0)
                .orderBy("price", Query.Direction.ASCENDING)
                .orderBy("createdAt", Query.Direction.ASCENDING)
                .get();

        // Both queries run at once; if either fails, the failure branch releases the lock and
        // reports the error.
        Tasks.whenAllSuccess(buyTask, sellTask).addOnSuccessListener(results -> {
            Log.d(TAG, "⏱ [FETCH DONE] Took " + (System.currentTimeMillis() - fetchStartMs) + "ms");

            QuerySnapshot buys = (QuerySnapshot) results.get(0);
            QuerySnapshot sells = (QuerySnapshot) results.get(1);

            // With one side empty no trade is possible, so the run ends normally with the count so
            // far.
            if (buys.isEmpty() || sells.isEmpty()) {
                Log.i(TAG, "⚠️ [EMPTY] No BUY or SELL orders found. Iteration: " + iteration);
                releaseBadgeLock(db, badgeId, ownerId);
                if (callback != null) callback.onSuccess(matchCount[0]);
                return;
            }

            DocumentSnapshot topBuy = buys.getDocuments().get(0);
            DocumentSnapshot topSell = sells.getDocuments().get(0);

            double buyPrice = safeDouble(topBuy.get("price"));
            double sellPrice = safeDouble(topSell.get("price"));

            Log.i(TAG, "📊 [TOP ORDERS] Iteration " + iteration + " | BUY: " + buyPrice + " (" + topBuy.getString("orderId") +
                    ") by " + topBuy.getString("userPhone") +
                    " | SELL: " + sellPrice + " (" + topSell.getString("orderId") +
                    ") by " + topSell.getString("userPhone"));

            // The book crosses when the bid is at least the ask within EPS. For example, bid 9.99
            // against ask 10.00 ends the run, while 10.00 against 10.00 goes ahead.
            if (buyPrice + EPS < sellPrice) {
                Log.i(TAG, "🚫 [NO MATCH] BUY price < SELL price (" + buyPrice + " < " + sellPrice + ")");
                releaseBadgeLock(db, badgeId, ownerId);
                if (callback != null) callback.onSuccess(matchCount[0]);
                return;
            }

            String buyerPhone = topBuy.getString("userPhone");
            String sellerPhone = topSell.getString("userPhone");

            // A null buyer phone skips this check.
            if (buyerPhone != null && buyerPhone.equals(sellerPhone)) {
                Log.w(TAG, "⚠️ [SELF TRADE SKIP] Same user (" + buyerPhone + ") in BUY & SELL");
                // Pair the top BUY with another user's best SELL, else the top SELL with another user's best BUY
                DocumentSnapshot otherSell = firstOfOtherUser(sells, buyerPhone);
                DocumentSnapshot otherBuy = firstOfOtherUser(buys, sellerPhone);
                // First keeps the top BUY and swaps in the cheapest SELL from another user, which
                // must still be at or below the bid. Failing that, it keeps the top SELL and swaps
                // in the highest BUY from another user at or above the ask. For example, with A's
                // bid 10 and ask 9, B's ask 11 and B's bid 9.5: 10 < 11 fails, 9.5 ≥ 9 passes, so
                // B's BUY trades with A's SELL. If neither side crosses, the run ends.
                if (otherSell != null && buyPrice + EPS >= safeDouble(otherSell.get("price"))) {
                    topSell = otherSell;
                } else if (otherBuy != null && safeDouble(otherBuy.get("price")) + EPS >= sellPrice) {
                    topBuy = otherBuy;
                } else {
                    releaseBadgeLock(db, badgeId, ownerId);
                    if (callback != null) callback.onSuccess(matchCount[0]);
                    return;
                }
            }

            Log.i(TAG, "✅ [PROCEED] Valid BUY/SELL pair. Proceeding with transaction...");
            // The first try is attempt 0; later tries come from the failure listener below.
            proceedMatchWithRetries(db, badgeId, topBuy, topSell, matchCount, iteration, ownerId, callback, 0);

        }).addOnFailureListener(e -> {
            Log.e(TAG, "❌ [FETCH ERROR] Failed to fetch orders: " + e.getMessage(), e);
            FirebaseCrashlytics.getInstance().log("Fetch orders failed for badge: " + badgeId);
            FirebaseCrashlytics.getInstance().recordException(e);
            releaseBadgeLock(db, badgeId, ownerId);
            if (callback != null) callback.onFailure(e);
        });
    }

    /* -------------------------------------------------------------
       Retry wrapper
    ------------------------------------------------------------- */
    private static void proceedMatchWithRetries(FirebaseFirestore db,
                                                String badgeId,
                                                DocumentSnapshot topBuy,
                                                DocumentSnapshot topSell,
                                                int[] matchCount,
                                                int iteration,
                                                String ownerId,
                                                MatchCallback callback,
                                                int attempt) {
        // The transaction reads both orders again, so it uses current quantities even if the
        // fetched snapshots are stale. Firestore may rerun this body on contention. Any exception
        // thrown here fails the task and enters the retry path below.
        db.runTransaction(txn -> {
                    DocumentReference buyRef = topBuy.getReference();
                    DocumentReference sellRef = topSell.getReference();

                    DocumentSnapshot freshBuy = txn.get(buyRef);
                    DocumentSnapshot freshSell = txn.get(sellRef);

                    double buyQtyRemaining = safeDouble(freshBuy.get("quantity"));
                    double sellQtyRemaining = safeDouble(freshSell.get("quantity"));
                    // Example: buy 5 against sell 3 matches 3, leaving the buy at 2 (PARTIAL) and
                    // the sell at 0 (COMPLETED).
                    double matchedQty = Math.min(buyQtyRemaining, sellQtyRemaining);
                    // Happens when one side was used up between the fetch and this transaction; it
                    // is retried like any other failure.
                    if (matchedQty <= 0) throw new RuntimeException("No quantity to match");

                    double newBuyQty = Math.max(0.0, buyQtyRemaining - matchedQty);
                    double newSellQty = Math.max(0.0, sellQtyRemaining - matchedQty);

                    // === Status assignment ===
                    String buyStatus = (newBuyQty > EPS) ? "PARTIAL" : "COMPLETED";
                    // A leftover within EPS counts as filled.
                    String sellStatus = (newSellQty > EPS) ? "PARTIAL" : "COMPLETED";

                    // Update master orders
                    txn.update(buyRef, "quantity", newBuyQty, "status", buyStatus, "updatedAt", FieldValue.serverTimestamp());
                    txn.update(sellRef, "quantity", newSellQty, "status", sellStatus, "updatedAt", FieldValue.serverTimestamp());

                    // === user_orders path ===
                    DocumentReference userBuyRef = db.collection("user_orders")
                            .document(safeString(freshBuy.getString("userPhone")))
                            .collection("user_orders")
                            .document(safeString(freshBuy.getString("orderId")));

                    DocumentReference userSellRef = db.collection("user_orders")
                            .document(safeString(freshSell.getString("userPhone")))
                            .collection("user_orders")
                            .document(safeString(freshSell.getString("orderId")));

                    // The per-user copies under user_orders/<phone>/user_orders/<orderId> get the
                    // same quantity and status. update needs these documents to exist, otherwise
                    // the whole transaction fails and none of its writes apply.
                    txn.update(userBuyRef, "quantity", newBuyQty, "status", buyStatus, "updatedAt", FieldValue.serverTimestamp());
                    txn.update(userSellRef, "quantity", newSellQty, "status", sellStatus, "updatedAt", FieldValue.serverTimestamp());

                    // === Trade log ===
                    String buyerPhone = freshBuy.getString("userPhone");
                    String sellerPhone = freshSell.getString("userPhone");
                    double buyPrice = safeDouble(freshBuy.get("price"));
                    double sellPrice = safeDouble(freshSell.get("price"));

                    String buyOrderId = safeString(freshBuy.getString("orderId"));
                    String sellOrderId = safeString(freshSell.getString("orderId"));
                    // Joins the last eight characters of each order ID, or the whole ID if
                    // shorter, with the current milliseconds, giving the form TRD_BUY<8
                    // chars>_SELL<8 chars>_<millis>.
                    String tradeId = "TRD_BUY" + buyOrderId.substring(Math.max(0, buyOrderId.length() - 8))
                            + "_SELL" + sellOrderId.substring(Math.max(0, sellOrderId.length() - 8))
                            + "_" + System.currentTimeMillis();

                    DocumentReference tradeRef = db.collection("orders")
                            .document(badgeId)
                            .collection("trades")
                            .document(tradeId);

                    Map<String, Object> tradeData = new HashMap<>();
                    tradeData.put("tradeId", tradeId);
                    // The trade executes at the SELL order's price even when the bid was higher;
                    // total is price times quantity, for example 9 × 3 = 27.
                    tradeData.put("price", sellPrice);
                    tradeData.put("quantity", matchedQty);
                    tradeData.put("total", sellPrice * matchedQty);
                    tradeData.put("timestamp", FieldValue.serverTimestamp());
                    tradeData.put("buyerPhone", buyerPhone);
                    tradeData.put("sellerPhone", sellerPhone);
                    tradeData.put("buyOrderId", buyOrderId);
                    tradeData.put("sellOrderId", sellOrderId);
                    tradeData.put("badgeId", badgeId);
                    tradeData.put("status", "EXECUTED");

                    // set creates the trade document in the same atomic commit as the order
                    // updates.
                    txn.set(tradeRef, tradeData);

                    return matchedQty;
                })

                .addOnSuccessListener(matchedQty -> {
                    // matchCount is a one-element array, so every async callback of this run
                    // updates one shared counter.
                    matchCount[0]++;
                    Log.i(TAG, "✅ [TXN SUCCESS] Iteration " + iteration + " | matched=" + matchedQty);

                    try {
                        // These quantities come from the snapshots fetched before the transaction,
                        // not from the fresh reads. A missing quantity makes getDouble return
                        // null, and unboxing it throws into the catch below.
                        double oldBuyQty = topBuy.getDouble("quantity");
                        double oldSellQty = topSell.getDouble("quantity");

                        // Post-match updates for buyer and seller
                        TradeUpdateUtils.updateAfterMatch(
                                topBuy.getString("userPhone"),   // buyer
                                topSell.getString("userPhone"),  // seller
                                badgeId,
                                topBuy.getString("badgeCode"),
                                topBuy.getString("badgeName"),
                                safeString(topBuy.getString("orderId")),
                                safeString(topSell.getString("orderId")),
                                matchedQty,
                                topSell.getDouble("price"),      // execution price
                                oldBuyQty,
                                oldSellQty
                        );

                        // Update badge price for both sides
                        TradeUtils.updateBadgePrice(badgeId, matchedQty, true, false);
                        TradeUtils.updateBadgePrice(badgeId, matchedQty, false, true);
                    } catch (Exception e) {
                        // Failures in these follow-up updates are logged and recorded but do not
                        // stop the loop, since the trade is already committed.
                        Log.e(TAG, "⚠️ [POST UPDATE ERROR] " + e.getMessage(), e);
                        FirebaseCrashlytics.getInstance().log("Post-update failed for badge: " + badgeId);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Continue matching loop
                    postDelayed(() -> matchLoop(db, badgeId, iteration + 1, matchCount, ownerId, callback), NEXT_ITERATION_DELAY_MS);
                })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "⚠️ [TXN FAIL] attempt=" + attempt + " msg=" + e.getMessage());
                    FirebaseCrashlytics.getInstance().log("Transaction failed for badge: " + badgeId + " | attempt=" + attempt);
                    FirebaseCrashlytics.getInstance().recordException(e);

                    if (attempt + 1 < MAX_TXN_RETRIES) {
                        long backoff = BASE_BACKOFF_MS * (1L << attempt);
                        // Retries reuse the same pair of documents. Each retry rereads them, so a
                        // pair that no longer matches keeps failing until the attempts run out.
                        postDelayed(() -> proceedMatchWithRetries(
                                db, badgeId, topBuy, topSell,
                                matchCount, iteration, ownerId,
                                callback, attempt + 1), backoff);
                    } else {
                        Log.e(TAG, "❌ [TXN ABORT] after retries. Releasing lock and aborting badge=" + badgeId, e);
                        FirebaseCrashlytics.getInstance().log("Transaction aborted after retries for badge: " + badgeId);
                        // After the last attempt the run stops with onFailure, and trades
                        // committed earlier in the run stay in place.
                        releaseBadgeLock(db, badgeId, ownerId);
                        if (callback != null) callback.onFailure(e);
                    }
                });
    }
    /* -------------------------------------------------------------
       Safe helpers
    ------------------------------------------------------------- */
    private static double safeDouble(Object o) {
        // For example, 12 gives 12.0, "12.5" gives 12.5, and "abc" or null gives 0.0.
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return o == null ? 0.0 : Double.parseDouble(o.toString());
        } catch (Exception e) {
            return 0.0;
        }
    }

    private static String safeString(Object o) {
        // null becomes the empty string; anything else is its toString.
        return o == null ? "" : o.toString();
    }

    /**
     * Returns the first order in query order, which is the best-priced one, whose userPhone
     * differs from phone; an order with no userPhone also counts as another user's. phone must not
     * be null, and the only caller passes one it has checked.
     */
    private static DocumentSnapshot firstOfOtherUser(QuerySnapshot orders, String phone) {
        for (DocumentSnapshot order : orders.getDocuments()) {
            if (!phone.equals(order.getString("userPhone"))) return order;
        }
        return null;
    }

    private static void postDelayed(Runnable r, long delayMs) {
        // Runs r on the main thread after delayMs, so every loop step and retry is scheduled
        // there, whatever thread the caller was on.
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    /**
     * onSuccess receives the number of trades this run executed, possibly 0. onFailure carries a
     * lock, fetch or final transaction error.
     */
    public interface MatchCallback {
        void onSuccess(int matchCount);
        void onFailure(Exception e);
    }
}
