/*
 * Robolectric tests for the rewards screen opened from MainActivity's home card, for the redeem
 * screen, and for RewardManager.addPoints, which writes a user's reward summary and history.
 * Screen tests seed rewards/<phone>/summary/main and history entries, open the screen through
 * openRewards and read its views. pointsAccumulateAcrossLevelBoundaries calls addPoints directly
 * and reads the stored summary back. Redeeming is traced from the typed points through the
 * summary, the wallet balance and its transactions map, and one history entry.
 */
package com.pririnia.hudo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Activity.RedeemActivity;
import com.pririnia.hudo.Utils.RewardManager;
import com.pririnia.hudo.Utils.RewardType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** On a phone-sized screen, so that the history rows are laid out. */
@Config(qualifiers = "w411dp-h891dp")
public class RewardsTest extends HudoTest {

    /**
     * The only user in this class; the summary, history and wallet paths are all built from it.
     */
    private static final String PHONE = "+919876543210";

    /** Starts the app's main screen and taps the home card that opens the rewards screen. */
    private static MainActivity openRewards() {
        // setup() and visible() attach the window, so the card's click handler and the layout of
        // the history rows run as on screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        main.findViewById(R.id.rewardCard).performClick();
        idle();
        return main;
    }

    /**
     * Searches the window's decor view, so a view is found whatever fragment on screen holds it.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void rewardsSignedOutSaysNotLoggedIn() {
        // No signIn here, so opening the rewards screen with no user produces only the toast
        // checked below.
        openRewards();
        assertEquals("User not logged in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardsShowSummaryAndHistoryNewestFirstAndRedeemOpens() {
        signIn(PHONE);
        // 620 points at Silver with progress 24. The two history entries differ in date, 1,000 and
        // 2,000, which sets their order on screen.
        db().collection("rewards").document(PHONE).collection("summary").document("main")
                .set(Map.of("totalPoints", 620L, "level", "Silver", "progress", 24L));
        db().collection("rewards").document(PHONE).collection("history").document("old")
                .set(Map.of("title", "Buy trade reward", "points", 20L, "type", "earn",
                        "baseAmount", 2000.0, "percentage", "1.0%", "date", 1_000L));
        db().collection("rewards").document(PHONE).collection("history").document("new")
                .set(Map.of("title", "Redeemed Points", "points", 100L, "type", "redeem",
                        "baseAmount", 0.0, "percentage", "0%", "date", 2_000L));
        idle();

        MainActivity main = openRewards();
        assertEquals("620 Points", text(main, R.id.tvRewardPoints));
        assertEquals("Level: Silver", text(main, R.id.tvRewardLevel));
        // The progress bar takes the stored 24 directly.
        assertEquals(24, ((ProgressBar) main.findViewById(R.id.progressLevel)).getProgress());

        RecyclerView history = main.findViewById(R.id.recyclerRewardHistory);
        // The entry with the larger date (2,000) comes first, so the redeem row is at position 0
        // and the earn row at 1.
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("Redeemed Points", text(history.findViewHolderForAdapterPosition(0).itemView, R.id.tvTitle));
        // Points show as a plain count followed by "pts", also for a redeem entry.
        assertEquals("100 pts", text(history.findViewHolderForAdapterPosition(0).itemView, R.id.tvPoints));
        assertEquals("Buy trade reward", text(history.findViewHolderForAdapterPosition(1).itemView, R.id.tvTitle));

        // The summary is read live: points earned elsewhere show without reopening the screen.
        RewardManager.addPoints(PHONE, RewardType.FUND_WALLET, 50_000);
        idle();
        assertEquals("1120 Points", text(main, R.id.tvRewardPoints));
        assertEquals("Level: Gold", text(main, R.id.tvRewardLevel));
        assertEquals(3, history.getAdapter().getItemCount());

        // Here Redeem only starts RedeemActivity; the test checks the intent's target and does not
        // run the screen.
        main.findViewById(R.id.btnRedeem).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RedeemActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * The stored summary that both the screens and addPoints use.
     */
    private static DocumentSnapshot summary() {
        return doc("rewards/" + PHONE + "/summary", "main");
    }

    /**
     * Every entry in PHONE's history collection.
     */
    private static List<DocumentSnapshot> history() {
        return all("rewards/" + PHONE + "/history");
    }

    @Test
    public void pointsAccumulateAcrossLevelBoundaries() {
        // A trade of 49,900 earns 1% = 499 points: still Bronze, progress 499 / 5.
        RewardManager.addPoints(PHONE, RewardType.BUY_TRADE, 49_900);
        idle();
        assertEquals(499L, (long) summary().getLong("totalPoints"));
        assertEquals("Bronze", summary().getString("level"));
        // 499 / 5 = 99.8 is stored as 99, so progress is truncated, not rounded.
        assertEquals(99L, (long) summary().getLong("progress"));

        // One more point (100 x 1%) reaches Silver at exactly 500, progress restarting at 0.
        RewardManager.addPoints(PHONE, RewardType.FUND_BADGE, 100);
        idle();
        assertEquals(500L, (long) summary().getLong("totalPoints"));
        assertEquals("Silver", summary().getString("level"));
        // The asserted values fit progress = (points − 500) / 5 inside Silver: 500 gives 0 here,
        // 620 gives 24 and 750 gives 50 in the other tests.
        assertEquals(0L, (long) summary().getLong("progress"));

        // 49,999 x 1% rounds to 500: 1000 is Gold with full progress.
        RewardManager.addPoints(PHONE, RewardType.SELL_TRADE, 49_999);
        idle();
        assertEquals(1000L, (long) summary().getLong("totalPoints"));
        assertEquals("Gold", summary().getString("level"));
        // 1000 is Gold with full progress, 100, not restarting at 0 as Silver did.
        assertEquals(100L, (long) summary().getLong("progress"));

        // No amount, or no user, earns nothing and writes no history.
        RewardManager.addPoints(PHONE, RewardType.FUND_WALLET, 0);
        RewardManager.addPoints("", RewardType.FUND_WALLET, 1000);
        idle();
        // The total is unchanged at 1000 after both calls.
        assertEquals(1000L, (long) summary().getLong("totalPoints"));

        List<DocumentSnapshot> entries = history();
        // Three entries, one per earning call, show that the zero amount and the empty phone added
        // no history.
        assertEquals(3, entries.size());
        DocumentSnapshot sell = null;
        // Entries are picked by title because their document ids are not known to the test.
        for (DocumentSnapshot e : entries) {
            if ("Sell trade reward".equals(e.getString("title"))) sell = e;
        }
        assertEquals(500L, (long) sell.getLong("points"));
        // baseAmount keeps the exact amount traded, 49,999, while points hold the rounded 500.
        assertEquals(49_999.0, sell.getDouble("baseAmount"), 0.0);
        assertEquals("1.0%", sell.getString("percentage"));
        assertEquals("earn", sell.getString("type"));
    }

    @Test
    public void redeemMovesPointsIntoWalletAndRejectsBadAmounts() {
        signIn(PHONE);
        // 750 points at Silver. The wallet starts at 10.0 with one earlier credit, t1, so a
        // successful redeem should leave two transactions.
        db().collection("rewards").document(PHONE).collection("summary").document("main")
                .set(Map.of("totalPoints", 750L, "level", "Silver", "progress", 50L));
        db().collection("wallets").document(PHONE).set(Map.of("balance", 10.0,
                "transactions", Map.of("t1", Map.of("amount", 10.0, "type", "credit"))));
        idle();

        MainActivity main = openRewards();
        main.findViewById(R.id.btnRedeem).performClick();
        // RedeemActivity is built from the intent the rewards screen actually started, so any
        // extras it carries reach the redeem screen as in the app.
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        idle();
        assertEquals("Points: 750", text(redeem, R.id.tvBalance));

        EditText amount = redeem.findViewById(R.id.etRedeemPoints);
        amount.setText("750"); // all that is held
        redeem.findViewById(R.id.btnRedeem).performClick();
        idle();
        assertEquals("Redeemed 750 points successfully", ShadowToast.getTextOfLatestToast());
        // After success the shown balance drops to 0, the field is cleared and the stored summary
        // agrees.
        assertEquals("Points: 0", text(redeem, R.id.tvBalance));
        assertEquals("", amount.getText().toString());
        assertEquals(0L, (long) summary().getLong("totalPoints"));

        DocumentSnapshot[] wallet = new DocumentSnapshot[1];
        // The snapshot is stored in a one-element array because a lambda cannot assign to a local
        // variable, only to the contents of an effectively final one.
        db().collection("wallets").document(PHONE).get().addOnSuccessListener(d -> wallet[0] = d);
        idle();
        // 10 + 7.5 = 17.5: 750 points became ₹7.5, which is 100 points per rupee.
        assertEquals(17.5, wallet[0].getDouble("balance"), 1e-9);
        Map<String, Object> transactions = (Map<String, Object>) wallet[0].get("transactions");
        assertEquals(2, transactions.size());
        Map<String, Object> credit = null;
        // The redeem credit's key starts with "redeem_"; the loop separates it from t1 without
        // knowing the full key.
        for (Map.Entry<String, Object> t : transactions.entrySet()) {
            if (t.getKey().startsWith("redeem_")) credit = (Map<String, Object>) t.getValue();
        }
        assertEquals(7.5, ((Number) credit.get("amount")).doubleValue(), 1e-9);
        assertEquals("redeem_points", credit.get("method"));
        assertEquals("credit", credit.get("type"));

        // Only the redeem wrote history; no earn entry was added for the money credited to the
        // wallet.
        List<DocumentSnapshot> entries = history();
        assertEquals(1, entries.size());
        assertEquals("Redeemed Points", entries.get(0).getString("title"));
        assertEquals(750L, (long) entries.get(0).getLong("points"));
        assertEquals("redeem", entries.get(0).getString("type"));

        // Empty and non-numeric input are refused with an error on the field itself. 0 and -5
        // parse but fail the amount check with a toast. 1 fails only because the balance is now 0.
        amount.setText("");
        redeem.findViewById(R.id.btnRedeem).performClick();
        assertEquals("Enter points to redeem", amount.getError().toString());
        amount.setText("ten");
        redeem.findViewById(R.id.btnRedeem).performClick();
        assertEquals("Invalid number", amount.getError().toString());
        amount.setText("0");
        redeem.findViewById(R.id.btnRedeem).performClick();
        assertEquals("Enter a valid amount", ShadowToast.getTextOfLatestToast());
        amount.setText("-5");
        redeem.findViewById(R.id.btnRedeem).performClick();
        assertEquals("Enter a valid amount", ShadowToast.getTextOfLatestToast());
        amount.setText("1");
        redeem.findViewById(R.id.btnRedeem).performClick();
        assertEquals("Not enough points", ShadowToast.getTextOfLatestToast());
        idle();
        // History still holds one entry, so none of the refused attempts wrote anything.
        assertEquals(1, history().size());
    }
}
