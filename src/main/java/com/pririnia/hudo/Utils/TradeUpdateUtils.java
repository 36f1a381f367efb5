/*
 * Settles one matched buy and sell of a badge in Firestore. A single WriteBatch atomically raises
 * the buyer's holding, lowers the seller's holding, credits the seller's wallet with a transaction
 * entry, writes two trade records and updates both orders. Only after the batch commits does it
 * award points to both sides, update the one-minute price candle, adjust the badge_leagues
 * quantity and price in a transaction, and recompute the best buy and sell prices from open
 * orders. These follow-up steps run asynchronously and independently of each other, so one can
 * fail while the batch stays applied.
 */
package com.pririnia.hudo.Utils;

import android.util.Log;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TradeUpdateUtils {

    /**
     * Returns at once; all writes finish asynchronously. buyOrderQty and sellOrderQty are each
     * order's quantity before this match, and are compared with matchQty to decide whether the
     * order is completed.
     */
    public static void updateAfterMatch(
            String buyerPhone,
            String sellerPhone,
            String badgeId,
            String badgeCode,
            String badgeName,
            String buyOrderId,
            String sellOrderId,
            double matchQty,
            double matchPrice,
            double buyOrderQty,
            double sellOrderQty
    ) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        WriteBatch batch = db.batch();
        // Used only for the wallet entry's timestamp; trade records use the server's timestamp
        // instead.
        long now = System.currentTimeMillis();

        // Buyer badge add
        DocumentReference buyerBadgeRef = db.collection("user_holdings")
                .document(buyerPhone)
                .collection("badges")
                .document(buyOrderId);

        Map<String, Object> buyerBadgeData = new HashMap<>();
        buyerBadgeData.put("badgeCode", badgeCode);
        buyerBadgeData.put("badgeName", badgeName);
        // The increments are applied on the server, and merge keeps fields not listed here.
        // Because the holding document's ID is the buy order ID, each buy order gets its own
        // holding document.
        buyerBadgeData.put("quantity", FieldValue.increment(matchQty));
        buyerBadgeData.put("investedAmount", FieldValue.increment(matchQty * matchPrice));
        buyerBadgeData.put("status", "Active");
        buyerBadgeData.put("isSold", false);
        buyerBadgeData.put("partialCount", 0L);
        batch.set(buyerBadgeRef, buyerBadgeData, SetOptions.merge());

        // Seller badge subtract
        DocumentReference sellerBadgeRef = db.collection("user_holdings")
                .document(sellerPhone)
                .collection("badges")
                .document(sellOrderId);

        Map<String, Object> sellerBadgeData = new HashMap<>();
        sellerBadgeData.put("badgeCode", badgeCode);
        sellerBadgeData.put("badgeName", badgeName);
        // The seller's holding is keyed by the sell order ID. Every fill, partial or not, marks it
        // SOLD and isSold true.
        sellerBadgeData.put("quantity", FieldValue.increment(-matchQty));
        sellerBadgeData.put("investedAmount", FieldValue.increment(-matchQty * matchPrice));
        sellerBadgeData.put("status", "SOLD");
        sellerBadgeData.put("isSold", true);
        sellerBadgeData.put("partialCount", 0L);
        batch.set(sellerBadgeRef, sellerBadgeData, SetOptions.merge());

        // Seller wallet add
        DocumentReference walletRef = db.collection("wallets").document(sellerPhone);
        Map<String, Object> walletData = new HashMap<>();
        // Credits the trade value, e.g. matchQty 2 at matchPrice 12.5 adds 25 to the balance.
        walletData.put("balance", FieldValue.increment(matchQty * matchPrice));
        batch.set(walletRef, walletData, SetOptions.merge());

        // The ID is "sell_" followed by the first 8 characters of a random UUID.
        String txId = "sell_" + UUID.randomUUID().toString().substring(0, 8);
        Map<String, Object> sellTx = new HashMap<>();
        sellTx.put("amount", matchQty * matchPrice);
        sellTx.put("method", "sell");
        sellTx.put("timestamp", now);
        sellTx.put("type", "credit");
        sellTx.put("orderId", sellOrderId);
        sellTx.put("badgeCode", badgeCode);
        // The dotted path writes a single entry into the transactions map without replacing the
        // others. The merge-set above, in the same batch, creates the wallet if it does not exist,
        // so this update has a document to act on.
        batch.update(walletRef, "transactions." + txId, sellTx);

        // Trades collection
        addTrade(batch, buyerPhone, "BUY", badgeId, badgeCode, badgeName, matchQty, matchPrice, matchQty * matchPrice);
        addTrade(batch, sellerPhone, "SELL", badgeId, badgeCode, badgeName, matchQty, matchPrice, matchQty * matchPrice);

        // Update buy/sell orders
        updateBuyOrder(batch, buyerPhone, buyOrderId, matchQty, buyOrderQty, matchPrice);
        updateSellOrder(batch, sellerPhone, sellOrderId, matchQty, sellOrderQty, matchPrice);

        // Commit batch
        batch.commit().addOnSuccessListener(aVoid -> {
            Log.d("TradeUtils", "Batch updates done");

            // Add points
            RewardManager.addPoints(buyerPhone, RewardType.BUY_TRADE, matchQty * matchPrice);
            RewardManager.addPoints(sellerPhone, RewardType.SELL_TRADE, matchQty * matchPrice);

            // Update price history
            updatePriceHistory(badgeId, matchPrice, matchQty);

            // Firestore Transaction for badge_leagues
            DocumentReference badgeLeagueRef = db.collection("badge_leagues").document(badgeId);
            // The transaction reads the badge_leagues document and writes its new quantity and
            // price together. Firestore retries the function if the document changes meanwhile.
            db.runTransaction(transaction -> {
                DocumentSnapshot badgeLeagueSnap = transaction.get(badgeLeagueRef);

                double availableQty = 0.0;
                // A missing document or field counts as 0.
                if (badgeLeagueSnap.exists() && badgeLeagueSnap.getDouble("availableQuantity") != null) {
                    availableQty = badgeLeagueSnap.getDouble("availableQuantity");
                }

                double oldPrice = 0.0;
                if (badgeLeagueSnap.exists() && badgeLeagueSnap.getDouble("price") != null) {
                    oldPrice = badgeLeagueSnap.getDouble("price");
                }

                // This branch applies when either side's phone equals "league", ignoring case;
                // availableQuantity then moves against that side.
                if ("league".equalsIgnoreCase(sellerPhone) || "league".equalsIgnoreCase(buyerPhone)) {
                    double sellerCurrentQty = 0.0;
                    if (!"league".equalsIgnoreCase(sellerPhone)) {
                        DocumentSnapshot sellerSnap = transaction.get(sellerBadgeRef);
                        if (sellerSnap.exists() && sellerSnap.getDouble("quantity") != null) {
                            // as it stood before the committed batch took matchQty off it
                            sellerCurrentQty = sellerSnap.getDouble("quantity") + matchQty;
                        }
                    }

                    // The shortfall is the part of matchQty the seller did not hold. E.g. matchQty
                    // 5 with 3 held beforehand gives missingQty 2. A "league" seller has no
                    // shortfall.
                    double missingQty = "league".equalsIgnoreCase(sellerPhone) ? 0 : Math.max(0, matchQty - sellerCurrentQty);
                    double newAvailableQty;
                    // E.g. available 100, a "league" buyer, matchQty 5 and a shortfall of 2 gives
                    // 100 + 5 − 2 = 103. A "league" seller with matchQty 5 gives 95.
                    if ("league".equalsIgnoreCase(sellerPhone))
                        newAvailableQty = availableQty - matchQty;
                    else if ("league".equalsIgnoreCase(buyerPhone))
                        newAvailableQty = availableQty + matchQty;
                    else
                        newAvailableQty = availableQty;

                    if (missingQty > 0) newAvailableQty -= missingQty;

                    // Clamped so the stored quantity never goes below zero.
                    newAvailableQty = Math.max(0, newAvailableQty);

                    Map<String, Object> leagueUpdates = new HashMap<>();
                    leagueUpdates.put("availableQuantity", newAvailableQty);
                    leagueUpdates.put("price", matchPrice);
                    // E.g. an old price of 10 and a match at 12 store 2; a missing old price
                    // counts as 0, so the whole match price is stored.
                    leagueUpdates.put("lastPriceChange", matchPrice - oldPrice);

                    // transaction.update requires the document to exist; without it the
                    // transaction fails and the success log is not written.
                    transaction.update(badgeLeagueRef, leagueUpdates);

                } else {
                    // When neither side is "league", availableQuantity grows by matchQty.
                    double newAvailableQty = availableQty + matchQty;
                    Map<String, Object> leagueUpdates = new HashMap<>();
                    leagueUpdates.put("availableQuantity", newAvailableQty);
                    leagueUpdates.put("price", matchPrice);
                    leagueUpdates.put("lastPriceChange", matchPrice - oldPrice);
                    transaction.update(badgeLeagueRef, leagueUpdates);
                }

                return null;

            }).addOnSuccessListener(unused -> Log.d("TradeUtils", "Badge league updated correctly"));

            // Update buy/sell prices in badge_leagues
            double[] bestBuyPrice = {0.0};
            // MAX_VALUE marks that no sell order has been seen yet.
            double[] bestSellPrice = {Double.MAX_VALUE};

            // Runs alongside the transaction above, not after it. It scans every order for the
            // badge with quantity above zero.
            db.collection("orders")
                    .document(badgeId)
                    .collection("orders")
                    .whereGreaterThan("quantity", 0)
                    .get()
                    .addOnSuccessListener(querySnapshot -> {
                        for (DocumentSnapshot doc : querySnapshot) {
                            // A missing price reads as 0.0, so such a buy order never beats the
                            // starting 0.0, while such a sell order becomes the lowest at 0.0.
                            double price = doc.getDouble("price") != null ? doc.getDouble("price") : 0.0;
                            String type = doc.getString("type");

                            if ("buy".equalsIgnoreCase(type) && price > bestBuyPrice[0]) {
                                bestBuyPrice[0] = price;
                            }
                            if ("sell".equalsIgnoreCase(type) && price < bestSellPrice[0]) {
                                bestSellPrice[0] = price;
                            }
                        }

                        db.collection("badge_leagues").document(badgeId).get().addOnSuccessListener(doc -> {
                            double oldBuyPrice = doc.getDouble("buyPrice") != null ? doc.getDouble("buyPrice") : 0.0;
                            double oldSellPrice = doc.getDouble("sellPrice") != null ? doc.getDouble("sellPrice") : 0.0;

                            Map<String, Object> priceUpdate = new HashMap<>();
                            // When no buy or sell order was found, the stored price is kept; if it
                            // is missing too, 0.0 is written.
                            priceUpdate.put("buyPrice", bestBuyPrice[0] != 0.0 ? bestBuyPrice[0] : oldBuyPrice);
                            priceUpdate.put("sellPrice", bestSellPrice[0] != Double.MAX_VALUE ? bestSellPrice[0] : oldSellPrice);

                            // merge writes only buyPrice and sellPrice and leaves the other
                            // badge_leagues fields alone.
                            db.collection("badge_leagues").document(badgeId).set(priceUpdate, SetOptions.merge());
                            Log.d("TradeUtils", "Badge league buy/sell price updated");
                        });

                    });

        }).addOnFailureListener(e ->
                Log.e("TradeUtils", "Badge league update failed", e));
    }


    private static void addTrade(WriteBatch batch, String phone, String type, String badgeId, String badgeCode, String badgeName,
                                 double qty, double price, double total) {
        DocumentReference tradeRef = FirebaseFirestore.getInstance().collection("trades").document();
        Map<String, Object> tradeData = new HashMap<>();
        tradeData.put("userPhone", phone);
        tradeData.put("type", type);
        tradeData.put("badgeId", badgeId);
        tradeData.put("badgeCode", badgeCode);
        tradeData.put("quantity", qty);
        tradeData.put("price", price);
        tradeData.put("total", total);
        tradeData.put("timestamp", FieldValue.serverTimestamp());
        tradeData.put("badgeName", badgeName);
        tradeData.put("status", "COMPLETED");
        tradeData.put("isSold", true);
        batch.set(tradeRef, tradeData);
    }

    /**
     * remaining = oldQty − qty. E.g. oldQty 10 with qty 4 leaves 6: the status becomes PENDING and
     * isSold false. With qty 10, quantity and total are set to the fill, the status becomes
     * COMPLETED and isSold true. Only an exact zero sets isSold.
     */
    private static void updateBuyOrder(WriteBatch batch, String phone, String orderId, double qty, double oldQty, double price) {
        DocumentReference ref = FirebaseFirestore.getInstance().collection("user_orders").document(phone).collection("user_orders").document(orderId);
        Map<String, Object> updates = new HashMap<>();
        if (oldQty - qty <= 0) { // what is left of a partly filled order stays in quantity, as the matcher set it
            updates.put("quantity", qty);
            updates.put("total", qty * price);
        }
        updates.put("status", oldQty - qty > 0 ? "PENDING" : "COMPLETED");
        updates.put("isSold", oldQty - qty == 0);
        batch.update(ref, updates);
    }

    /**
     * Same rules as the buy side, except a partly filled sell order is marked OPEN instead of
     * PENDING.
     */
    private static void updateSellOrder(WriteBatch batch, String phone, String orderId, double qty, double oldQty, double price) {
        DocumentReference ref = FirebaseFirestore.getInstance().collection("user_orders").document(phone).collection("user_orders").document(orderId);
        double total = qty * price;
        double remaining = oldQty - qty;
        String status = remaining > 0 ? "OPEN" : "COMPLETED";
        Map<String, Object> data = new HashMap<>();
        if (remaining <= 0) { // what is left of a partly filled order stays in quantity, as the matcher set it
            data.put("quantity", qty);
            data.put("total", total);
        }
        data.put("status", status);
        data.put("isSold", remaining == 0);
        batch.update(ref, data);
    }

    private static void updatePriceHistory(String badgeId, double price, double quantity) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        long now = System.currentTimeMillis();
        // Rounds down to the start of the minute, e.g. now = 125000 gives 120000. All trades
        // within that minute share one candle document.
        long minuteStart = now - (now % 60000);
        DocumentReference historyRef = db.collection("badge_leagues").document(badgeId).collection("price_history").document(String.valueOf(minuteStart));

        db.runTransaction(transaction -> {
            DocumentSnapshot doc = transaction.get(historyRef);
            // The first trade in a minute sets open, high and low to its price. Later trades keep
            // open, widen high and low, and add to volume, while close always takes the latest
            // price.
            double open = doc.exists() ? doc.getDouble("open") : price;
            double high = doc.exists() ? Math.max(doc.getDouble("high"), price) : price;
            double low = doc.exists() ? Math.min(doc.getDouble("low"), price) : price;
            double volume = doc.exists() ? doc.getDouble("volume") + quantity : quantity;

            Map<String, Object> data = new HashMap<>();
            data.put("open", open);
            data.put("high", high);
            data.put("low", low);
            data.put("close", price);
            data.put("volume", volume);
            data.put("interval", "1m");
            data.put("timestamp", minuteStart);

            // set without merge replaces the whole candle document with these seven fields.
            transaction.set(historyRef, data);
            return null;
        });
    }
}
