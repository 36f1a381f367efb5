/*
 * Robolectric tests that drive MainActivity's Order and Assets tabs against seeded store
 * documents. They check what the lists show and what cancelling an order writes back. Each test
 * signs in, seeds orders, trades, wallets or holdings, opens a tab through open, finds the
 * fragment with find, lays out its list with list and reads rows by adapter position. order and
 * place seed each order into both the user's list and the gold badge's book under the same id.
 * find, list and cancel are package-visible so TradeTest can reuse them.
 */
package com.pririnia.hudo;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Fragment.AssetsTabFragment;
import com.pririnia.hudo.Fragment.OpenOrderFragment;
import com.pririnia.hudo.Fragment.PostOrderFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The Order tab (open orders, completed trades) and the Assets tab, reached from MainActivity. */
public class OrdersAndAssetsTest extends HudoTest {

    /**
     * The signed-in user. Every order built by order belongs to this number unless a test
     * overwrites userPhone.
     */
    private static final String PHONE = "+919876543210";
    /**
     * A second user: the owner of a trade that must be filtered out of the user's list, and the
     * seller of an order the matcher is run against.
     */
    private static final String OTHER = "+919800000001";

    /** MainActivity with the bottom bar item tapped. */
    private static MainActivity open(int navItem) {
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window, so the bottom bar item's own click handler runs the same navigation as a real
        // tap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        activity.findViewById(navItem).performClick();
        idle();
        return activity;
    }

    /**
     * Depth-first search over a fragment manager and every child manager. It returns the first
     * fragment of the requested type that has a view, or null if none does. A fragment without a
     * view is skipped, but its children are still searched, so a nested fragment is found even
     * under a host whose view is gone.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * RecyclerView creates and binds view holders only during layout. The list is therefore
     * measured at exactly 1080 px wide and at most 8000 px high, then laid out, before any row is
     * read; otherwise findViewHolderForAdapterPosition can return null. Calling it again after the
     * data changes lays out the new rows, as the first test does after a cancel.
     */
    static RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = fragment.getView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }


    /**
     * createdSeconds becomes the createdAt timestamp in whole seconds, which the open-orders list
     * sorts on: 3000 is listed above 2000, which is above 1000. quantity is stored as a long, so
     * tests read it back through getLong.
     */
    private static Map<String, Object> order(String id, String type, String status, double price, long qty, long createdSeconds) {
        Map<String, Object> o = new HashMap<>();
        o.put("orderId", id);
        o.put("userPhone", PHONE);
        o.put("badgeId", "gold");
        o.put("badgeCode", "GLD");
        o.put("badgeName", "Gold");
        o.put("type", type);
        o.put("status", status);
        o.put("price", price);
        o.put("quantity", qty);
        o.put("createdAt", new Timestamp(createdSeconds, 0));
        return o;
    }

    /** Puts the order in the user's list and in the badge's order book, as placing it does. */
    private static void place(Map<String, Object> o) {
        // Both writes use orderId as the document id, so a later cancel can address the same order
        // in both collections.
        db().collection("user_orders").document(PHONE).collection("user_orders").document((String) o.get("orderId")).set(o);
        db().collection("orders").document("gold").collection("orders").document((String) o.get("orderId")).set(o);
    }

    /**
     * Reads the dialog body through the platform's android.R.id.message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Taps the cancel control on the row at the given adapter position, checks the confirmation
     * text and presses the positive button. Positions follow the list's newest-first order, and
     * the list is laid out first so the holder at that position exists.
     */
    static void cancel(OpenOrderFragment fragment, int position) {
        list(fragment, R.id.recyclerOpenOrders).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.cancelOrder).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to cancel this order?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void openOrdersListAndCancelRefundsAndLeavesMatching() {
        signIn(PHONE);
        Map<String, Object> badge = new HashMap<>();
        badge.put("name", "Gold");
        badge.put("code", "GLD");
        badge.put("availableQuantity", 10.0);
        // availableQuantity starts at 10, so the units a cancelled BUY hands back show up as a
        // rise above 10.
        db().collection("badge_leagues").document("gold").set(badge);
        Map<String, Object> wallet = new HashMap<>();
        wallet.put("balance", 100.0);
        db().collection("wallets").document(PHONE).set(wallet);

        MainActivity activity = open(R.id.order);
        OpenOrderFragment fragment = find(activity.getSupportFragmentManager(), OpenOrderFragment.class);
        TextView empty = fragment.getView().findViewById(R.id.tvEmptyOrders);
        // Before any order exists, the empty label is visible with its text; it is hidden once
        // rows appear.
        assertEquals("No open orders found", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Orders placed now show at once, newest first: open, partly filled and pending ones.
        Map<String, Object> buy = order("B1", "BUY", "OPEN", 5.0, 4, 1000);
        // B1 ordered 4 with one unit already matched, so only the 3 in remainingQty are refunded
        // when it is cancelled.
        buy.put("remainingQty", 3L);
        buy.put("matchedQty", 1L);
        place(buy);
        place(order("S1", "SELL", "PARTIAL", 9.0, 2, 2000));
        place(order("P1", "BUY", "PENDING", 3.0, 1, 3000));
        // C1 is COMPLETED. The count of 3 below depends on completed orders being left out, while
        // OPEN, PARTIAL and PENDING are all listed.
        place(order("C1", "BUY", "COMPLETED", 6.0, 0, 4000));
        Map<String, Object> sellHolding = new HashMap<>();
        sellHolding.put("status", "OPEN");
        sellHolding.put("isSold", false);
        // S1 gets an OPEN holding under the same id; cancelling the SELL is expected to mark this
        // document CANCELLED.
        db().collection("user_holdings").document(PHONE).collection("badges").document("S1").set(sellHolding);
        idle();
        RecyclerView rows = list(fragment, R.id.recyclerOpenOrders);
        // Sorted newest first by createdAt: P1 (3000) at position 0, S1 (2000) at 1, B1 (1000) at
        // 2.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("PENDING", text(rows, 0, R.id.tvOrderStatus));
        assertEquals("SELL", text(rows, 1, R.id.tvOrderType));
        assertEquals("BUY", text(rows, 2, R.id.tvOrderType));
        assertEquals("₹5.00", text(rows, 2, R.id.tvOrderPrice));
        // The quantity line shows the original quantity 4 next to remainingQty 3.
        assertEquals("Qty: 4 / Rem: 3", text(rows, 2, R.id.tvOrderQty));

        // Cancelling the BUY: the remaining 3 × ₹5 come back to the wallet, 3 to the badge.
        cancel(fragment, 2);
        // Both copies of B1, the user's and the book's, must be updated: each ends CANCELLED with
        // quantity 0.
        DocumentSnapshot mine = doc("user_orders/" + PHONE + "/user_orders", "B1");
        assertEquals("CANCELLED", mine.getString("status"));
        assertEquals(0L, (long) mine.getLong("quantity"));
        DocumentSnapshot global = doc("orders/gold/orders", "B1");
        assertEquals("CANCELLED", global.getString("status"));
        assertEquals(0L, (long) global.getLong("quantity"));
        DocumentSnapshot walletDoc = doc("wallets", PHONE);
        assertEquals(115.0, walletDoc.getDouble("balance"), 1e-9);
        // transactions is a map keyed by generated ids. The refund is its only entry, so it is
        // read without knowing the key.
        Map<?, ?> refund = (Map<?, ?>) ((Map<?, ?>) walletDoc.get("transactions")).values().iterator().next();
        assertEquals("credit", refund.get("type"));
        assertEquals(15.0, ((Number) refund.get("amount")).doubleValue(), 1e-9);
        // 10 + 3 = 13: only the remaining quantity returns to the badge, not the original 4.
        assertEquals(13.0, doc("badge_leagues", "gold").getDouble("availableQuantity"), 1e-9);

        // Cancelling the SELL marks its holding cancelled and refunds nothing.
        cancel(fragment, 1);
        assertEquals("CANCELLED", doc("user_orders/" + PHONE + "/user_orders", "S1").getString("status"));
        assertEquals("CANCELLED", doc("user_holdings/" + PHONE + "/badges", "S1").getString("status"));
        // The balance is unchanged at 115, so the SELL cancel refunded nothing.
        assertEquals(115.0, doc("wallets", PHONE).getDouble("balance"), 1e-9);
        // The list is laid out again because its contents changed; only P1 remains.
        rows = list(fragment, R.id.recyclerOpenOrders);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("PENDING", text(rows, 0, R.id.tvOrderStatus));

        // Someone sells below the cancelled BUY's price: the matcher finds nothing to trade.
        Map<String, Object> sell = order("X1", "SELL", "OPEN", 4.0, 3, 5000);
        sell.put("userPhone", OTHER);
        db().collection("orders").document("gold").collection("orders").document("X1").set(sell);
        db().collection("user_orders").document(OTHER).collection("user_orders").document("X1").set(sell);
        // A BUY at 5 would cover a SELL at 4. The zero here, with X1 keeping quantity 3 and the
        // wallet staying at 115, shows that the cancelled B1 is not paired.
        assertEquals(0, match("gold", 2000));
        assertEquals(3L, (long) doc("orders/gold/orders", "X1").getLong("quantity"));
        assertEquals(115.0, doc("wallets", PHONE).getDouble("balance"), 1e-9);
    }

    @Test
    public void twoQuickCancelsRefundBothOrders() {
        signIn(PHONE);
        Map<String, Object> badge = new HashMap<>();
        badge.put("availableQuantity", 10.0);
        db().collection("badge_leagues").document("gold").set(badge);
        Map<String, Object> wallet = new HashMap<>();
        wallet.put("balance", 100.0);
        db().collection("wallets").document(PHONE).set(wallet);
        // Cancelling the two orders refunds 2 × 5 = 10 and 3 × 4 = 12.
        place(order("B1", "BUY", "OPEN", 5.0, 2, 1000));
        place(order("B2", "BUY", "OPEN", 4.0, 3, 2000));
        OpenOrderFragment fragment = find(open(R.id.order).getSupportFragmentManager(), OpenOrderFragment.class);
        RecyclerView rows = list(fragment, R.id.recyclerOpenOrders);
        // There is no idle() between the two confirmations, so both cancels run together. Newest
        // first puts B2 at position 0 and B1 at 1.
        for (int position = 0; position < 2; position++) {
            rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cancelOrder).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        // 100 + 10 + 12 = 122 and 10 + 2 + 3 = 15 show that neither cancel's update was lost to
        // the other.
        assertEquals(122.0, doc("wallets", PHONE).getDouble("balance"), 1e-9);
        assertEquals(15.0, doc("badge_leagues", "gold").getDouble("availableQuantity"), 1e-9);
    }

    @Test
    public void postOrderTabListsOwnCompletedTradesNewestFirst() {
        signIn(PHONE);
        // Each row is phone, side and timestamp seconds. The OTHER trade must be filtered out, and
        // the user's three show as SELL (300), BUY (200), BUY (100).
        String[][] trades = {{PHONE, "BUY", "100"}, {PHONE, "SELL", "300"}, {OTHER, "BUY", "200"}, {PHONE, "BUY", "200"}};
        for (String[] t : trades) {
            Map<String, Object> trade = new HashMap<>();
            trade.put("userPhone", t[0]);
            trade.put("type", t[1]);
            trade.put("badgeName", "Gold");
            trade.put("badgeCode", "GLD");
            trade.put("quantity", 2.0);
            trade.put("price", 5.0);
            trade.put("total", 10.0);
            trade.put("status", "COMPLETED");
            trade.put("timestamp", new Timestamp(Long.parseLong(t[2]), 0));
            // add() gives each trade a generated id, so the order of the list can come only from
            // the timestamp.
            db().collection("trades").add(trade);
        }
        MainActivity activity = open(R.id.order);
        TabLayout tabs = activity.findViewById(R.id.orderTabLayout);
        // The second tab of the Order screen is labelled Post Order; selecting it shows
        // PostOrderFragment.
        assertEquals("Post Order", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        idle();
        RecyclerView rows = list(find(activity.getSupportFragmentManager(), PostOrderFragment.class), R.id.recyclerPostOrders);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("SELL", text(rows, 0, R.id.tvType));
        assertEquals("BUY", text(rows, 1, R.id.tvType));
        assertEquals("Gold (GLD)", text(rows, 1, R.id.tvBadge));
        // Quantity, price and total are doubles printed with one decimal, such as 2.0 and ₹5.0,
        // unlike the ₹5.00 on open-order rows.
        assertEquals("Qty: 2.0", text(rows, 1, R.id.tvQuantity));
        assertEquals("Price: ₹5.0", text(rows, 1, R.id.tvPrice));
        assertEquals("Total: ₹10.0", text(rows, 1, R.id.tvTotal));
        assertEquals("Status: COMPLETED", text(rows, 1, R.id.tvStatus));
        assertEquals("BUY", text(rows, 2, R.id.tvType));

        // A trade with timestamp 400, newer than all the others, is added after the list is shown.
        // The count rises to 4 and the trade tops the list without the tab being reopened, so the
        // list follows the store live.
        Map<String, Object> later = new HashMap<>();
        later.put("userPhone", PHONE);
        later.put("type", "SELL");
        later.put("status", "COMPLETED");
        later.put("timestamp", new Timestamp(400, 0));
        db().collection("trades").add(later);
        idle();
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("SELL", text(rows, 0, R.id.tvType));
    }

    @Test
    public void assetsTabShowsBalanceAndActiveHoldings() {
        signIn(PHONE);
        Map<String, Object> wallet = new HashMap<>();
        wallet.put("balance", 250.0);
        db().collection("wallets").document(PHONE).set(wallet);
        // Each row is id, status, isSold and quantity. Only h1 is Active, unsold and non-zero. h2
        // is sold and h3 holds 0, so both are left out and one row is expected.
        Object[][] holdings = {{"h1", "Active", false, 3.0}, {"h2", "Sold", true, 2.0}, {"h3", "Active", false, 0.0}};
        for (Object[] h : holdings) {
            Map<String, Object> holding = new HashMap<>();
            holding.put("badgeName", "Gold");
            holding.put("badgeCode", "GLD");
            holding.put("status", h[1]);
            holding.put("isSold", h[2]);
            holding.put("quantity", h[3]);
            holding.put("investedAmount", 30.0);
            db().collection("user_holdings").document(PHONE).collection("badges").document((String) h[0]).set(holding);
        }
        MainActivity activity = open(R.id.assets);
        AssetsTabFragment assets = find(activity.getSupportFragmentManager(), AssetsTabFragment.class);
        // The balance of 250.0 is shown with one decimal as ₹250.0.
        assertEquals("₹250.0", text(assets.getView(), R.id.tvBalance));
        RecyclerView rows = list(assets, R.id.recyclerAssets);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Gold (GLD)", text(rows, 0, R.id.tvBadgeName));
        assertEquals("Qty: 3.0", text(rows, 0, R.id.tvQuantity));
        assertEquals("Invested: ₹30.0", text(rows, 0, R.id.tvInvested));
    }
}
