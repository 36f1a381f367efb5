package com.pririnia.hudo.Utils;

import android.util.Log;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class TradeUtils {

    /**
     * Updates the badge price based on a trade transaction.
     *
     * @param badgeId       Firestore badge document ID
     * @param quantity      Quantity traded in this transaction
     * @param isPurchase    True if this is a purchase (buyer), False if selling
     * @param isPartialTick True if this is a partial tick update (doesn't change quantity)
     */
    public static void updateBadgePrice(String badgeId, double quantity, boolean isPurchase, boolean isPartialTick) {
        // Ensure quantity is positive
        double finalQuantity = Math.max(0, quantity);

        if (finalQuantity <= 0) return;

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference badgeRef = db.collection("badge_leagues").document(badgeId);

        db.runTransaction(transaction -> {
            DocumentSnapshot document = transaction.get(badgeRef);
            if (!document.exists()) {
                Log.e("TradeUtils", "Badge doc does not exist: " + badgeId);
                return null;
            }

            double currentPrice = getDoubleFromFirestore(document.get("price"));
            currentPrice = Math.max(0.01, currentPrice); // Minimum base price

            // Get available and reserved quantities
            double availableQuantity = 0;
            if (document.contains("availableQuantity") && document.get("availableQuantity") instanceof Number) {
                availableQuantity = ((Number) document.get("availableQuantity")).doubleValue();
            } else if (document.get("quantity") instanceof Number) {
                availableQuantity = ((Number) document.get("quantity")).doubleValue();
                // Initialize availableQuantity if it doesn't exist
                Map<String, Object> init = new HashMap<>();
                init.put("availableQuantity", availableQuantity);
                transaction.update(badgeRef, init);
                Log.w("TradeUtils", "availableQuantity initialized for " + badgeId);
            }

            double reservedQuantity = 0;
            if (document.get("reservedQuantity") instanceof Number) {
                reservedQuantity = ((Number) document.get("reservedQuantity")).doubleValue();
            }

            // Determine new quantities
            double newAvailableQty = availableQuantity;
            double newReservedQty = reservedQuantity;

            if (isPurchase) {
                // Buyer takes from reserved, so stock reduces
                newReservedQty = reservedQuantity >= finalQuantity ? reservedQuantity - finalQuantity : reservedQuantity;
            } else {
                // Seller adds to available
                newAvailableQty += finalQuantity;
            }

            // Convert int-safe values
            long availableQtyLong = Math.max(0, Math.round(newAvailableQty));
            long reservedQtyLong  = Math.max(0, Math.round(newReservedQty));

            // Price calculation logic
            // Denominator: Math.max(1000, newAvailableQty)
            double denom = Math.max(1000, newAvailableQty);
            double priceChange = (finalQuantity / denom) * currentPrice * 0.5;

            // Apply direction
            if (!isPurchase) priceChange = -priceChange;

            // Market noise: up to ±0.3% of the current price
            double noise = (Math.random() - 0.5) * (currentPrice * 0.006);
            double newPriceRaw = currentPrice + priceChange + noise;
            newPriceRaw = Math.max(0.01, newPriceRaw); // Minimum price
            double newPrice = Math.round(newPriceRaw * 100.0) / 100.0; // Round to 2 decimals

            // Buy & sell price calculation
            double newBuyPrice = Math.round(newPrice * 1.002 * 100.0) / 100.0;
            double newSellPrice = Math.round(newPrice * 0.998 * 100.0) / 100.0;

            Log.d("TradeUtils", "Trade: " + (isPurchase ? "BUY" : "SELL") +
                    ", OldPrice=" + currentPrice +
                    ", Impact=" + priceChange +
                    ", Noise=" + noise +
                    ", NewPrice=" + newPrice);

            // Prepare Firestore updates
            Map<String, Object> updates = new HashMap<>();
            updates.put("price", newPrice);
            updates.put("buyPrice", newBuyPrice);
            updates.put("sellPrice", newSellPrice);
            updates.put("lastPriceChange", newPrice - currentPrice);
            updates.put("timestamp", System.currentTimeMillis());

            // Update quantities only when not a partial tick
            if (!isPartialTick) {
                if (Math.round(availableQuantity) != availableQtyLong) {
                    updates.put("availableQuantity", availableQtyLong);
                }
                if (Math.round(reservedQuantity) != reservedQtyLong) {
                    updates.put("reservedQuantity", reservedQtyLong);
                }
            }

            if (!updates.isEmpty()) {
                transaction.update(badgeRef, updates);
                Log.d("TradeUtils", "Badge updated: " + updates);
            }
            return null;

        }).addOnFailureListener(e ->
                Log.e("TradeUtils", "Failed updating badge", e)
        );
    }

    // Helper to convert Firestore value to double safely
    private static double getDoubleFromFirestore(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        return 0.0;
    }
}
