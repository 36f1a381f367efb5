/*
 * Credits reward points to a user and keeps a running summary with a derived level and progress
 * value. addPoints computes the points from a base amount and the reward type's rate. In one
 * Firestore transaction it updates rewards/<userId>/summary/main and appends an entry to that
 * user's history collection, so the two stay consistent. Results are only printed.
 */
package com.pririnia.hudo.Utils;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class RewardManager {

    private static final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    // Add points based on RewardType percentage
    public static void addPoints(String userId, RewardType type, double baseAmount) {
        // A null or empty user ID, or an amount of zero or less, is ignored without any report.
        if (userId == null || userId.isEmpty() || baseAmount <= 0) return;

        // The rate multiplies the amount directly: with a rate of 0.02, an amount of 250 gives 5
        // points and the history shows "2.0%". Small amounts can round to 0.
        long pointsToAdd = Math.round(baseAmount * type.getPercentage());

        DocumentReference summaryRef = firestore
                .collection("rewards")
                .document(userId)
                .collection("summary")
                .document("main");

        firestore.runTransaction(transaction -> {
            DocumentSnapshot snapshot = transaction.get(summaryRef);

            long currentPoints = 0;
            // A missing summary document or field starts the total at 0.
            if (snapshot.contains("totalPoints")) {
                currentPoints = snapshot.getLong("totalPoints");
            }
            currentPoints += pointsToAdd;

            Map<String, Object> summary = new HashMap<>();
            summary.put("totalPoints", currentPoints);
            summary.put("level", calculateLevel(currentPoints));
            summary.put("progress", calculateProgress(currentPoints));
            summary.put("updatedAt", System.currentTimeMillis());

            // merge keeps any other fields already on the summary document.
            transaction.set(summaryRef, summary, SetOptions.merge());

            // Also add to history
            DocumentReference historyRef = firestore
                    .collection("rewards")
                    .document(userId)
                    .collection("history")
                    .document();

            // document() with no ID makes a new auto-ID entry, so every award adds one history
            // record.
            Map<String, Object> historyEntry = new HashMap<>();
            historyEntry.put("title", type.getDescription());
            historyEntry.put("points", pointsToAdd);
            historyEntry.put("baseAmount", baseAmount);
            historyEntry.put("percentage", (type.getPercentage() * 100) + "%");
            historyEntry.put("date", System.currentTimeMillis());
            historyEntry.put("type", pointsToAdd > 0 ? "earn" : "redeem");

            transaction.set(historyRef, historyEntry);

            return null;
        }).addOnSuccessListener(unused -> {
            System.out.println("Reward added successfully: " + type.name() + " | Points: " + pointsToAdd);
        }).addOnFailureListener(e -> {
            e.printStackTrace();
        });
    }

    private static String calculateLevel(long points) {
        // 1000 points or more is Gold, 500 to 999 is Silver, and anything lower is Bronze.
        if (points >= 1000) return "Gold";
        else if (points >= 500) return "Silver";
        else return "Bronze";
    }

    private static int calculateProgress(long points) {
        if (points >= 1000) return 100;
        // Progress within the current level: 750 points gives (750 − 500) / 5 = 50, and 300 points
        // gives 60; Gold is fixed at 100.
        if (points >= 500) return (int)((points - 500) / 5); // 500–1000 → 0–100
        return (int)(points / 5); // 0–500 → 0–100
    }
}
