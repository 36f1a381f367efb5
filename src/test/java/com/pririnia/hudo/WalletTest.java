/*
 * Drives the wallet screens under Robolectric against the app's store: it seeds wallet, badge and
 * funding documents, clicks through the views, then checks texts, toasts, started intents and the
 * documents written back. Every helper works on the one fixed phone number, which also names the
 * wallet document, so each test signs in with it before seeding or reading. The add-money,
 * withdraw and funding tests capture the intent that one screen starts and build the next activity
 * from it, so each test's steps only work in the order given. Store writes made while a screen is
 * open are followed by idle() before the view is checked again.
 */
package com.pririnia.hudo;

import static com.pririnia.hudo.OrdersAndAssetsTest.find;
import static com.pririnia.hudo.OrdersAndAssetsTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pririnia.hudo.Activity.AddMoneyActivity;
import com.pririnia.hudo.Activity.FundingActivity;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Activity.WithdrawMoneyActivity;
import com.pririnia.hudo.Fragment.BadgeFundingFragment;
import com.pririnia.hudo.Fragment.WalletTabFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Wallet tab and the screens it opens: add money, withdraw, and funding a badge. */
public class WalletTest extends HudoTest {

    /**
     * Used as the signed-in number, the wallet document id, and the parent id for withdraw
     * requests and the rewards summary, so seeds and reads must all use this same value.
     */
    private static final String PHONE = "+919876543210";

    /** MainActivity (from the intent, if any) with the Assets tab's Wallet page showing. */
    private static WalletTabFragment walletTab(Intent intent) {
        // The activity is made visible as well as set up, so the tab views and list rows below are
        // attached to a window before they are clicked and read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        // A non-null intent is the pay intent from the funding screen, and the test at 305 expects
        // it to open the Wallet page without any tab clicks. Without one, the Assets button is
        // clicked and then tab index 1, the second tab, is selected.
        if (intent == null) {
            activity.findViewById(R.id.assets).performClick();
            idle();
            ((TabLayout) activity.findViewById(R.id.assetsTabLayout)).getTabAt(1).select();
            idle();
        }
        // Looks the wallet fragment up through the activity's fragment manager rather than holding
        // a reference, because it is created by the tab clicks above.
        return find(activity.getSupportFragmentManager(), WalletTabFragment.class);
    }

    /**
     * set() without merge replaces the whole wallet document, so each call drops any transactions
     * written before it. The tests use this to change the balance while a screen is showing.
     */
    private static void wallet(double balance, Map<String, Object> transactions) {
        Map<String, Object> wallet = new HashMap<>();
        wallet.put("balance", balance);
        wallet.put("transactions", transactions);
        db().collection("wallets").document(PHONE).set(wallet);
    }

    /**
     * The timestamp sets the list order. With times 1000, 3000 and 2000, rows come out newest
     * first: the pending debit, then the rejected debit, then the credit.
     */
    private static Map<String, Object> tx(String type, double amount, String status, long time) {
        Map<String, Object> tx = new HashMap<>();
        tx.put("type", type);
        tx.put("amount", amount);
        tx.put("method", "razorpay");
        tx.put("status", status);
        tx.put("timestamp", time);
        return tx;
    }

    /**
     * Takes the first wallet document, which is the PHONE wallet because the tests write no other.
     */
    private static DocumentSnapshot walletDoc() {
        return all(db().collection("wallets")).get(0);
    }

    /**
     * getLong returns a Long that is unboxed here, so a missing totalPoints fails the test with an
     * exception rather than a failed assertion.
     */
    private static long points() {
        return all(db().collection("rewards").document(PHONE).collection("summary")).get(0).getLong("totalPoints");
    }

    /**
     * Every click is followed by idle(), so the next assertion sees what the click produced.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Only sets the text. The click that follows is what makes the screen read it.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void walletTabShowsBalanceTransactionsAndOpensScreens() {
        // No sign-in has happened yet, so the balance field shows the login prompt instead of an
        // amount.
        View signedOut = walletTab(null).getView();
        assertEquals("Please login first to access wallet.",
                text(signedOut, R.id.walletBalanceText));

        signIn(PHONE);
        Map<String, Object> txs = new HashMap<>();
        txs.put("a", tx("credit", 100, "COMPLETED", 1000));
        txs.put("b", tx("debit", 50, "pending", 3000));
        txs.put("c", tx("debit", 20, "rejected", 2000));
        // A balance of 300 with three entries: a completed credit of 100 at time 1000, a pending
        // debit of 50 at 3000, and a rejected debit of 20 at 2000.
        wallet(300, txs);
        WalletTabFragment fragment = walletTab(null);
        View view = fragment.getView();
        // The balance is shown with two decimals, while the row amounts below show one ("₹50.0").
        assertEquals("₹300.00", text(view, R.id.walletBalanceText));
        RecyclerView rows = list(fragment, R.id.walletTransactionRecyclerView);
        assertEquals(3, rows.getAdapter().getItemCount());
        // Row 0 is entry b, at 3000 the newest. Its status "pending" is shown capitalised as
        // "Pending", and the debit gets a minus sign.
        assertEquals("-₹50.0", text(rows, 0, R.id.transactionAmount));
        assertEquals("Status: Pending", text(rows, 0, R.id.transactionStatus));
        // The rejected entry has no reason field, so the row adds a default reason line under the
        // status.
        assertEquals("Status: Rejected\nReason: No reason given", text(rows, 1, R.id.transactionStatus));
        assertEquals("+₹100.0", text(rows, 2, R.id.transactionAmount));
        assertEquals("Credit", text(rows, 2, R.id.transactionType));
        assertEquals("Status: Completed", text(rows, 2, R.id.transactionStatus));
        // Credit amounts take the green colour and debit amounts the red_active colour. Both are
        // resolved from the view's context so the comparison uses the same theme.
        int green = ContextCompat.getColor(view.getContext(), R.color.green);
        int red = ContextCompat.getColor(view.getContext(), R.color.red_active);
        TextView credit = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.transactionAmount);
        TextView debit = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.transactionAmount);
        assertEquals(green, credit.getCurrentTextColor());
        assertEquals(red, debit.getCurrentTextColor());

        EditText amount = view.findViewById(R.id.walletAmountEditText);
        // Each quick button replaces the field's text rather than adding to it. The last one
        // leaves "200", which becomes the int extra checked at 135.
        int[] quick = {R.id.quickAmount50, R.id.quickAmount100, R.id.quickAmount200};
        String[] filled = {"50", "100", "200"};
        for (int i = 0; i < 3; i++) {
            click(view, quick[i]);
            assertEquals(filled[i], amount.getText().toString());
        }
        Activity host = fragment.requireActivity();
        click(view, R.id.walletAddMoneyButton);
        // getNextStartedActivity removes the intent it returns, so the null at 142 shows that none
        // of the three bad inputs started a screen.
        Intent addMoney = shadowOf(host).getNextStartedActivity();
        assertEquals(AddMoneyActivity.class.getName(), addMoney.getComponent().getClassName());
        assertEquals(200, addMoney.getIntExtra("amount", 0));
        // Empty, non-numeric and zero input each give their own toast.
        String[][] bad = {{"", "Enter amount"}, {"abc", "Invalid amount"}, {"0", "Enter valid amount"}};
        for (String[] b : bad) {
            type(view, R.id.walletAmountEditText, b[0]);
            click(view, R.id.walletAddMoneyButton);
            assertEquals(b[1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(host).getNextStartedActivity());
        click(view, R.id.walletWithdrawMoneyButton);
        assertEquals(WithdrawMoneyActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Once the wallet is left, its screen no longer follows the store.
        click(host.getWindow().getDecorView(), R.id.home);
        // After Home is clicked the wallet is rewritten to 50, and the balance view keeps its last
        // value, "₹300.00".
        wallet(50, txs);
        idle();
        assertEquals("₹300.00", text(view, R.id.walletBalanceText));
    }

    @Test
    public void addMoneyOpensCheckoutAndCreditsOnlyWhenPaid() throws Exception {
        signIn(PHONE);
        WalletTabFragment fragment = walletTab(null);
        type(fragment.getView(), R.id.walletAmountEditText, "150");
        click(fragment.getView(), R.id.walletAddMoneyButton);
        Intent intent = shadowOf(fragment.requireActivity()).getNextStartedActivity();

        // Built from the captured intent, which carries amount 150 from the field.
        AddMoneyActivity activity = Robolectric.buildActivity(AddMoneyActivity.class, intent).setup().get();
        idle();
        // Setting up the activity starts the Razorpay checkout at once, with no click needed.
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        JSONObject options = new JSONObject(checkout.getStringExtra("OPTIONS"));
        // The checkout amount is in paise: 150 × 100 = 15000.
        assertEquals(15000, options.getLong("amount"));
        // Opening checkout writes nothing. The wallet document appears only after success.
        assertTrue(all(db().collection("wallets")).isEmpty());

        // Calls the checkout's success callback directly, as the checkout screen would.
        activity.onPaymentSuccess("pay_test1");
        idle();
        assertEquals(150.0, walletDoc().getDouble("balance"), 1e-9);
        Map<?, ?> credited = (Map<?, ?>) ((Map<?, ?>) walletDoc().get("transactions")).values().iterator().next();
        assertEquals("credit", credited.get("type"));
        assertEquals(150.0, ((Number) credited.get("amount")).doubleValue(), 1e-9);
        assertEquals(2L, points());
        assertTrue(activity.isFinishing());

        // A second top-up adds to the wallet that now exists.
        activity = Robolectric.buildActivity(AddMoneyActivity.class, intent).setup().get();
        // This activity is built from the same intent, so it adds another 150: 150 + 150 = 300,
        // giving two transaction entries.
        activity.onPaymentSuccess("pay_test2");
        idle();
        assertEquals(300.0, walletDoc().getDouble("balance"), 1e-9);
        assertEquals(2, ((Map<?, ?>) walletDoc().get("transactions")).size());

        activity = Robolectric.buildActivity(AddMoneyActivity.class, intent).setup().get();
        // An error leaves the balance at 300, shows the callback's message in the toast, and still
        // closes the screen.
        activity.onPaymentError(0, "cancelled by user");
        idle();
        assertEquals("Payment failed: cancelled by user", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(300.0, walletDoc().getDouble("balance"), 1e-9);

        // An amount of 0 is rejected during setup, which toasts and finishes the activity before
        // any checkout starts.
        activity = Robolectric.buildActivity(AddMoneyActivity.class, new Intent().putExtra("amount", 0)).setup().get();
        assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withdrawValidatesAndStoresPendingRequest() {
        signIn(PHONE);
        // An empty transactions map is enough. The withdraw screen only needs the 500 balance.
        wallet(500, new HashMap<>());
        WalletTabFragment fragment = walletTab(null);
        click(fragment.getView(), R.id.walletWithdrawMoneyButton);
        Intent intent = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        WithdrawMoneyActivity activity = Robolectric.buildActivity(WithdrawMoneyActivity.class, intent).setup().visible().get();
        idle();
        View root = activity.getWindow().getDecorView();
        // This screen shows the balance with no decimals, unlike the wallet tab's "₹300.00".
        assertEquals("₹500", ((TextView) activity.findViewById(R.id.walletBalanceText)).getText().toString());
        EditText amount = activity.findViewById(R.id.withdrawAmountEditText);
        // "10.5" is turned away by the numeric check, so only whole amounts pass it.
        String[][] amounts = {{"", "Enter withdrawal amount"}, {"10.5", "Enter a valid numeric amount"}};
        for (String[] a : amounts) {
            amount.setText(a[0]);
            click(root, R.id.withdrawSubmitButton);
            assertEquals(a[1], ShadowToast.getTextOfLatestToast());
        }
        // Zero and over-balance amounts are reported as an error on the field, not as a toast. 600
        // is checked against the 500 balance.
        amount.setText("0");
        click(root, R.id.withdrawSubmitButton);
        assertEquals("Amount must be greater than zero", amount.getError().toString());
        amount.setText("600");
        click(root, R.id.withdrawSubmitButton);
        assertEquals("Amount exceeds available balance (₹500)", amount.getError().toString());

        // Each method shows its own fields and asks for them.
        amount.setText("200");
        // Spinner positions 0 to 3 are UPI, Paytm, PhonePe and bank transfer. Bank transfer builds
        // four fields and the others build one.
        Spinner methods = activity.findViewById(R.id.withdrawMethodSpinner);
        LinearLayout fields = activity.findViewById(R.id.methodFieldsContainer);
        String[][] expected = {{"Enter your UPI ID", "Enter UPI ID"}, {"Enter Paytm Mobile Number", "Enter Paytm number"},
                {"Enter PhonePe Mobile Number", "Enter PhonePe number"}, {"Account Holder Name", "Enter all bank details"}};
        for (int i = 0; i < 4; i++) {
            methods.setSelection(i);
            idle();
            assertEquals(i == 3 ? 4 : 1, fields.getChildCount());
            assertEquals(expected[i][0], ((EditText) fields.getChildAt(0)).getHint().toString());
            // The amount 200 is valid, so with the method fields still empty each submit stops at
            // its method's own toast.
            click(root, R.id.withdrawSubmitButton);
            assertEquals(expected[i][1], ShadowToast.getTextOfLatestToast());
        }
        // Filled in field order: holder, bank, IFSC, account number. The stored details join them
        // with labels and newlines (see 245).
        String[] bank = {"Asha", "State Bank", "SBIN0001", "12345"};
        for (int i = 0; i < 4; i++) ((EditText) fields.getChildAt(i)).setText(bank[i]);
        click(root, R.id.withdrawSubmitButton);
        List<DocumentSnapshot> requests = all(db().collection("withdraw_requests").document(PHONE).collection("requests"));
        assertEquals(1, requests.size());
        // The amount is stored as a whole number, read back with getLong.
        assertEquals(200L, (long) requests.get(0).getLong("amount"));
        assertEquals("Bank Transfer", requests.get(0).getString("method"));
        assertEquals("pending", requests.get(0).getString("status"));
        assertEquals("Holder: Asha\nBank: State Bank\nIFSC: SBIN0001\nAccount No: 12345", requests.get(0).getString("details"));
        // Storing a pending request leaves the wallet balance at 500.
        assertEquals(500.0, walletDoc().getDouble("balance"), 1e-9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fundingABadgeGoesThroughWalletPayment() {
        signIn(PHONE);
        wallet(500, new HashMap<>());
        // Seeds the "gold" badge, whose name and code the funding screen shows at 281 and 282.
        Map<String, Object> badge = new HashMap<>();
        badge.put("name", "Gold");
        badge.put("code", "GLD");
        badge.put("price", 12.5);
        db().collection("badge_leagues").document("gold").set(badge);
        // This map is reused for three funding rows: gold by another number for 40, jade by PHONE
        // for 40, and gold by PHONE for 25. None of them has a status field.
        Map<String, Object> earlier = new HashMap<>();
        earlier.put("badgeName", "Gold");
        earlier.put("code", "GLD");
        earlier.put("amount", 40.0);
        earlier.put("userPhone", "+919800000001");
        earlier.put("timestamp", new Timestamp(1000, 0));
        db().collection("badge_leagues").document("gold").collection("funding").add(earlier);
        // Only this user's funding of this badge is listed: not another user's, nor another badge's.
        earlier.put("userPhone", PHONE);
        db().collection("badge_leagues").document("jade").collection("funding").add(earlier);
        earlier.put("amount", 25.0);
        db().collection("badge_leagues").document("gold").collection("funding").add(earlier);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        // The funding card sits in the fragment that MainActivity shows first in
        // fragment_container.
        click(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView(), R.id.fundingCard);
        RecyclerView badges = list(find(main.getSupportFragmentManager(), BadgeFundingFragment.class), R.id.recyclerAllBadges);
        // Position 0 is the only seeded badge, gold.
        click(badges.findViewHolderForAdapterPosition(0).itemView, R.id.budgeLeagueBuyButton);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The controller is kept so the screen can be destroyed at 324.
        ActivityController<FundingActivity> screen = Robolectric.buildActivity(FundingActivity.class, intent).setup().visible();
        FundingActivity funding = screen.get();
        idle();
        assertEquals("Gold", ((TextView) funding.findViewById(R.id.tvBadgeName)).getText().toString());
        assertEquals("Code: GLD", ((TextView) funding.findViewById(R.id.tvBadgeCode)).getText().toString());
        TextView balance = funding.findViewById(R.id.tvWalletBalance);
        assertEquals("Wallet: ₹500.0", balance.getText().toString());
        // Rewriting the wallet while the screen is open updates the label from 500 to 450.
        wallet(450, new HashMap<>());
        idle();
        assertEquals("Wallet: ₹450.0", balance.getText().toString());
        RecyclerView history = funding.findViewById(R.id.rvFundingHistory);
        assertEquals(1, history.getAdapter().getItemCount());
        // Only the 25 row matches both this badge and this user, so the history holds just that
        // row.
        assertEquals("Funding: ₹25.0", text(row(history, 0), R.id.tvFundingAmount));

        View root = funding.getWindow().getDecorView();
        // "-5" parses as a number but fails the greater-than-zero check. Each of the three inputs
        // toasts before any intent is started, which 299 confirms.
        String[][] bad = {{"", "Enter funding amount"}, {"x", "Invalid amount"}, {"-5", "Amount must be greater than 0"}};
        for (String[] b : bad) {
            type(root, R.id.etFundingAmount, b[0]);
            click(root, R.id.btnFund);
            assertEquals(b[1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(funding).getNextStartedActivity());
        type(root, R.id.etFundingAmount, "100");
        click(root, R.id.btnFund);
        // Funding does not charge the wallet itself. It hands payment to MainActivity through this
        // intent.
        Intent pay = shadowOf(funding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), pay.getComponent().getClassName());

        WalletTabFragment wallet = walletTab(pay);
        View view = wallet.getView();
        // The intent fills in the amount as "100.0" and shows the confirm button.
        assertEquals("100.0", ((EditText) view.findViewById(R.id.walletAmountEditText)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.walletConfirmPaymentButton).getVisibility());
        click(view, R.id.walletConfirmPaymentButton);
        // 450 − 100 = 350. The wallet was rewritten at 285 with no transactions, so the single
        // entry read next is this debit.
        assertEquals(350.0, walletDoc().getDouble("balance"), 1e-9);
        Map<?, ?> paid = (Map<?, ?>) ((Map<?, ?>) walletDoc().get("transactions")).values().iterator().next();
        assertEquals("debit", paid.get("type"));
        assertEquals("COMPLETED", paid.get("status"));
        // The seeded 25 row has no status, so only the new funding row matches "credited".
        List<DocumentSnapshot> funds = all(db().collection("badge_leagues").document("gold").collection("funding")
                .whereEqualTo("userPhone", PHONE).whereEqualTo("status", "credited"));
        assertEquals(1, funds.size());
        assertEquals(100.0, funds.get(0).getDouble("amount"), 1e-9);
        assertEquals("GLD", funds.get(0).getString("code"));
        assertEquals(1L, points());
        // After payment the confirm button is hidden (GONE).
        assertEquals(View.GONE, view.findViewById(R.id.walletConfirmPaymentButton).getVisibility());

        // Once the funding screen is closed, its balance no longer follows the wallet.
        assertEquals("Wallet: ₹350.0", balance.getText().toString());
        // The label already shows 350 here, so the funding screen picked up the debit before it
        // was destroyed.
        screen.destroy();
        wallet(50, new HashMap<>());
        idle();
        assertEquals("Wallet: ₹350.0", balance.getText().toString());
    }
}
