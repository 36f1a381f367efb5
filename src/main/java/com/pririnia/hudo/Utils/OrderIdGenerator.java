/*
 * Builds a sequential order ID made of a badge prefix, the date, the order type and a counter, and
 * delivers it asynchronously through the listener. The counter lives in one "order_counters"
 * document per badge prefix and day. A Firestore transaction reads and increments it, so
 * concurrent callers get distinct numbers. On failure the listener receives null.
 */
package com.pririnia.hudo.Utils;

import android.util.Log;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class OrderIdGenerator {

    public interface OnOrderIdGeneratedListener {
        void onOrderIdGenerated(String orderId);
    }

    public static void generateOrderId(String badgeCode, String type, OnOrderIdGeneratedListener listener) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Badge prefix (uppercase, pad to 4)
        String badgePrefix;
        if (badgeCode != null && badgeCode.length() >= 4) {
            badgePrefix = badgeCode.substring(0, 4).toUpperCase();
        } else {
            // Codes shorter than four characters are right-padded with spaces, so "ab" becomes "AB
            // ", and null becomes "XXXX".
            badgePrefix = String.format("%-4s", badgeCode == null ? "XXXX" : badgeCode).toUpperCase();
        }

        // Current date (ddMMyyyy)
        String currentDate = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(new Date());

        // Order type validation
        String safeType = "GEN"; // default fallback
        // Any type other than BUY or SELL, in any letter case, leaves "GEN".
        if (type != null) {
            String up = type.toUpperCase(Locale.ROOT);
            if (up.equals("BUY") || up.equals("SELL")) {
                safeType = up;
            }
        }

        // Unique counter doc: badgePrefix_date  (atomic increment per badge+day)
        String counterId = badgePrefix + "_" + currentDate;
        // The date is part of the key, so numbering restarts each day; the date follows the
        // device's default time zone.
        DocumentReference counterRef = db.collection("order_counters").document(counterId);

        final String finalSafeType = safeType;

        db.runTransaction(transaction -> {
            DocumentSnapshot snap = transaction.get(counterRef);
            long next = 1L;
            // A missing document or a missing lastNumber starts the sequence at 1. If the
            // transaction conflicts, Firestore runs this function again.
            if (snap.exists()) {
                Long v = snap.getLong("lastNumber");
                next = (v == null ? 0L : v) + 1L;
            }
            transaction.set(counterRef, Collections.singletonMap("lastNumber", next));
            return next;
        }).addOnSuccessListener(nextNumber -> {
            // Pad to 8 digits
            String suffix = String.format("%08d", nextNumber);

            // Format: BADGE + ddMMyyyy + BUY/SELL + 8-digit-seq
            String orderId = badgePrefix + currentDate + finalSafeType + suffix;
            // For example, prefix "GOLD", type sell and counter 42 give GOLD + ddMMyyyy + SELL +
            // 00000042. Counters above eight digits keep all their digits.
            listener.onOrderIdGenerated(orderId);
        }).addOnFailureListener(e -> {
            Log.e("OrderIdGenerator", "❌ Failed to generate sequential order ID", e);
            // Failure is reported as a null ID, so listeners must check for null.
            listener.onOrderIdGenerated(null);
        });
    }
}
