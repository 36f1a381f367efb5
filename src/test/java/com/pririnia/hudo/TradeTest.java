/*
 * Robolectric tests of the Trade screen inside MainActivity: how it shows a badge with its live
 * price and order book, and how Buy and Sell orders reach the store. A Buy reserves quantity on
 * the badge and hands the amount to the Wallet tab. On payment it either executes at the badge
 * price or stands as an open order that a seeded SELL fills. A Sell starts from a holding picked
 * in the SellPopupFragment popup and may match another user's BUY. Tests seed with put, start with
 * start, then act through tab, type and tap; these helpers share activity, which start must set
 * first.
 */
package com.pririnia.hudo;

import static com.pririnia.hudo.OrdersAndAssetsTest.cancel;
import static com.pririnia.hudo.OrdersAndAssetsTest.find;
import static com.pririnia.hudo.OrdersAndAssetsTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pririnia.hudo.Activity.AddMoneyActivity;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Fragment.OpenOrderFragment;
import com.pririnia.hudo.Fragment.TradeFragment;
import com.pririnia.hudo.Fragment.WalletTabFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Trade screen: what it shows, Buy through the Wallet tab's payment, and Sell through the holdings popup. */
public class TradeTest extends HudoTest {

    /**
     * The signed-in user in every test, except at the start of buyMessages.
     */
    private static final String ME = "+919876543210";
    /**
     * The counterparty whose seeded orders the user's buys and sells are matched against.
     */
    private static final String OTHER = "+919811111111";

    /**
     * Set by start(). text, type, tap, tab and pick all read it, so start must run before any of
     * them.
     */
    private MainActivity activity;

    /**
     * fields alternates keys and values, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. collection may be a full path such as "orders/b2/orders".
     */
    private static void put(String collection, String id, Object... fields) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], fields[i + 1]);
        db().collection(collection).document(id).set(data);
        idle();
    }

    private static void badge(String id, String code, String name, double price) {
        // Every seeded badge starts with 100 available and no reservedQuantity field; buyMessages
        // relies on that field still being absent after a failed reservation.
        put("badge_leagues", id, "code", code, "name", name, "price", price, "availableQuantity", 100.0);
    }

    /** An open order of another user, in the badge's order book and under their orders. */
    private static void order(String badgeId, String orderId, String phone, String type, double price, double qty) {
        // badgeCode and badgeName are fixed to SILV2 and Silver whatever badgeId is passed, so
        // this helper fits only the Silver badge b2, which is how every test here uses it.
        Object[] fields = {"orderId", orderId, "userPhone", phone, "badgeId", badgeId, "badgeCode", "SILV2",
                "badgeName", "Silver", "type", type, "price", price, "quantity", qty, "status", "OPEN",
                "createdAt", Timestamp.now()};
        // The same fields go to the badge's book and to the owner's orders under the same id.
        put("orders/" + badgeId + "/orders", orderId, fields);
        put("user_orders/" + phone + "/user_orders", orderId, fields);
    }

    private void start() {
        // Unlike the other test classes, the activity is not made visible here; every tab change
        // and tap in this class is followed by idleFor(100), as this is.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
    }

    private void tab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        idleFor(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Typing into etQuantity or etPrice updates tvTotal at once;
     * badgeBuyOpensTradeScreenWithLivePriceTotalAndOrderBook asserts the total right after type,
     * with no idle in between.
     */
    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idleFor(100);
    }

    private static String rowText(RecyclerView list, int index) {
        ViewGroup row = (ViewGroup) row(list, index);
        return ((TextView) row.getChildAt(0)).getText() + "@" + ((TextView) row.getChildAt(1)).getText();
    }

    private void openSellTabAndPick() {
        tap(R.id.btnSellTab);
        pick();
    }

    /**
     * The popup is found by its fragment tag. Exactly one holding card, Silver, must be offered,
     * and tapping its Sell button makes it the holding being sold.
     */
    private void pick() {
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SellPopupFragment");
        RecyclerView assets = popup.requireView().findViewById(R.id.recyclerAssets);
        assertEquals(1, assets.getAdapter().getItemCount());
        View card = row(assets, 0);
        assertEquals("Silver (SILV2)", text(card, R.id.tvBadgeName));
        card.findViewById(R.id.btnSell).performClick();
        idleFor(100);
    }

    /** A holding of 4 Silver badges bought through the app under order SILV01012025BUY00000001, while Gold is the first badge. */
    private void holdSilver() {
        // The record of the earlier purchase; it is one of the three trades counted after a full
        // sale.
        put("trades", "bought", "userPhone", ME, "badgeId", "b2", "badgeCode", "SILV2", "badgeName", "Silver",
                "type", "BUY", "price", 10.0, "quantity", 4.0, "total", 40.0);
        // Gold b1 is written before Silver b2, so the Trade tab opens on Gold and the sell flow
        // has to take b2 from the picked holding.
        badge("b1", "GOLD1", "Gold", 10.0);
        badge("b2", "SILV2", "Silver", 10.0);
        put("user_orders/" + ME + "/user_orders", "SILV01012025BUY00000001", "badgeId", "b2", "badgeCode", "SILV2",
                "badgeName", "Silver", "type", "BUY", "status", "COMPLETED", "isSold", true, "quantity", 4.0, "total", 40.0);
        // The holding shares the buy order's id. The sell order ids asserted later are this id
        // with BUY replaced by SELL.
        put("user_holdings/" + ME + "/badges", "SILV01012025BUY00000001", "badgeCode", "SILV2", "badgeName", "Silver",
                "quantity", 4.0, "investedAmount", 40.0, "status", "Active", "isSold", false);
    }

    @Test
    public void badgeBuyOpensTradeScreenWithLivePriceTotalAndOrderBook() {
        signIn(ME);
        badge("b1", "GOLD1", "Gold", 10.0);
        // t1 and t2 are b1 trades on each side; t3 belongs to another badge and must appear in
        // neither book.
        put("trades", "t1", "type", "BUY", "badgeId", "b1", "price", 10.0, "quantity", 3.0, "timestamp", Timestamp.now());
        put("trades", "t2", "type", "SELL", "badgeId", "b1", "price", 11.0, "quantity", 2.0, "timestamp", Timestamp.now());
        put("trades", "t3", "type", "SELL", "badgeId", "other", "price", 50.0, "quantity", 9.0, "timestamp", Timestamp.now());
        start();
        tab(R.id.badge);
        // Tapping the badge's Buy button on the badge tab opens the Trade screen for that badge.
        tap(R.id.budgeLeagueBuyButton);

        assertEquals("Gold", text(R.id.tradeBadgeName));
        assertEquals("GOLD1", text(R.id.tradeBadgeCode));
        assertEquals("Available: 100.0", text(R.id.tradeBadgeQuantity));
        type(R.id.etQuantity, "4");
        // The total is quantity × price with two decimals: 4 × 10.0 = 40.00, then 4 × 12.5 = 50.00
        // once the price field changes.
        assertEquals("₹ 40.00", text(R.id.tvTotal));
        type(R.id.etPrice, "12.5");
        assertEquals("₹ 50.00", text(R.id.tvTotal));
        RecyclerView buys = activity.findViewById(R.id.buyRecyclerView);
        RecyclerView sells = activity.findViewById(R.id.sellRecyclerView);
        assertEquals(1, buys.getAdapter().getItemCount());
        assertEquals("3@10.00", rowText(buys, 0));
        assertEquals(1, sells.getAdapter().getItemCount());
        assertEquals("2@11.00", rowText(sells, 0));

        // Changing the stored price updates the shown price without reopening the screen, so the
        // screen follows the badge document.
        db().collection("badge_leagues").document("b1").update("price", 11.5);
        idle();
        assertEquals("₹ 11.50", text(R.id.tradeBadgePrice));
    }

    @Test
    public void bottomBarOpensFirstBadgeWithItsOrderBook() {
        signIn(ME);
        badge("b1", "GOLD1", "Gold", 10.0);
        put("trades", "t1", "type", "BUY", "badgeId", "b1", "price", 10.0, "quantity", 3.0, "timestamp", Timestamp.now());
        start();
        // The Trade tab opens on a badge without one being picked; here that is b1, the only
        // badge.
        tab(R.id.trade);

        assertEquals("Gold", text(R.id.tradeBadgeName));
        assertEquals("GOLD1", text(R.id.tradeBadgeCode));
        assertEquals("Available: 100.0", text(R.id.tradeBadgeQuantity));
        assertEquals("3@10.00", rowText(activity.findViewById(R.id.buyRecyclerView), 0));

        // Once the screen is left, its order book no longer follows the store.
        RecyclerView.Adapter<?> book = ((RecyclerView) activity.findViewById(R.id.buyRecyclerView)).getAdapter();
        tab(R.id.badge);
        put("trades", "t2", "type", "BUY", "badgeId", "b1", "price", 11.0, "quantity", 1.0, "timestamp", Timestamp.now());
        // If the adapter still followed the store, t2 would make a second BUY row; the count stays
        // at 1 after the screen is left.
        assertEquals(1, book.getItemCount());
    }

    @Test
    public void buyReservesThenPaysAndExecutesAtTheCurrentPrice() {
        signIn(ME);
        badge("b1", "GOLD1", "Gold", 10.0);
        // A balance of 20, stored as a long, is below the 5 × 10 = 50 this buy costs.
        put("wallets", ME, "balance", 20L);
        start();
        tab(R.id.trade);
        type(R.id.etQuantity, "5");
        tap(R.id.btnConfirmTrade);

        // Confirming reserves the 5 on the badge before any payment and hands 50.0 to the Wallet
        // tab's amount field.
        assertEquals(5.0, doc("badge_leagues", "b1").getDouble("reservedQuantity"), 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WalletTabFragment);
        assertEquals("50.0", text(R.id.walletAmountEditText));

        tap(R.id.walletConfirmPaymentButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Insufficient Balance", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Add Money", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With 20 against 50 the payment is refused. The dialog's positive button opens
        // AddMoneyActivity with 50 as an int extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent addMoney = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddMoneyActivity.class.getName(), addMoney.getComponent().getClassName());
        assertEquals(50, addMoney.getIntExtra("amount", 0));

        // Once the balance is raised to 80, paying again succeeds: 80 − 50 = 30.
        put("wallets", ME, "balance", 80L);
        tap(R.id.walletConfirmPaymentButton);
        idleFor(5_000);

        assertEquals("₹30.00", text(R.id.walletBalanceText));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.walletTransactionRecyclerView)).getAdapter().getItemCount());
        // The reservation returns to 0 once the order has executed.
        assertEquals(0.0, doc("badge_leagues", "b1").getDouble("reservedQuantity"), 0);
        List<DocumentSnapshot> orders = all("user_orders/" + ME + "/user_orders");
        assertEquals(1, orders.size());
        String orderId = orders.get(0).getId();
        // The id is the first four characters of the badge code GOLD1, eight digits, then
        // BUY00000001. The assertion message prints the id if it fails.
        assertTrue(orderId, orderId.matches("GOLD\\d{8}BUY00000001"));
        assertEquals("COMPLETED", orders.get(0).getString("status"));
        // The holding is stored under the order id, with quantity 5 and 50 invested.
        assertEquals(5.0, doc("user_holdings/" + ME + "/badges", orderId).getDouble("quantity"), 0);
        assertEquals(50.0, doc("user_holdings/" + ME + "/badges", orderId).getDouble("investedAmount"), 0);
        List<DocumentSnapshot> trades = all("trades");
        assertEquals(1, trades.size());
        assertEquals(10.0, trades.get(0).getDouble("price"), 0);
        // The one price_history candle records the trade: close 10.0 and volume 5.
        DocumentSnapshot candle = all("badge_leagues/b1/price_history").get(0);
        assertEquals(10.0, candle.getDouble("close"), 0);
        assertEquals(5.0, candle.getDouble("volume"), 0);
        // The buy also adds reward points; only the presence of the field is checked.
        assertNotNull(doc("rewards/" + ME + "/summary", "main").getLong("totalPoints"));
        // An order at the badge price executes at once and leaves nothing in b1's book.
        assertTrue(all("orders/b1/orders").isEmpty());
    }

    @Test
    public void buyBesideAnotherReservationThenCancelledPaymentReleasesIt() {
        signIn(ME);
        // 5 of the badge's 100 are already reserved by another buy, seeded as 95 available plus 5
        // reserved.
        put("badge_leagues", "b1", "code", "GOLD1", "name", "Gold", "price", 10.0,
                "availableQuantity", 95.0, "reservedQuantity", 5.0);
        put("wallets", ME, "balance", 20L);
        start();
        tab(R.id.trade);
        type(R.id.etQuantity, "5");
        tap(R.id.btnConfirmTrade);
        // Reserving moves 5 from available to reserved (95 → 90, 5 → 10) and keeps the earlier 5.
        assertEquals(10.0, doc("badge_leagues", "b1").getDouble("reservedQuantity"), 0);
        assertEquals(90.0, doc("badge_leagues", "b1").getDouble("availableQuantity"), 0);

        tap(R.id.walletConfirmPaymentButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(5.0, doc("badge_leagues", "b1").getDouble("reservedQuantity"), 0);
        assertEquals(95.0, doc("badge_leagues", "b1").getDouble("availableQuantity"), 0);
    }

    @Test
    public void walletPaymentKeepsTheBalanceFraction() {
        signIn(ME);
        badge("b1", "GOLD1", "Gold", 10.0);
        // 50.5 − 50 = 0.5; the assertion below fails if the fraction is lost from the balance.
        put("wallets", ME, "balance", 50.5);
        start();
        tab(R.id.trade);
        type(R.id.etQuantity, "5");
        tap(R.id.btnConfirmTrade);
        tap(R.id.walletConfirmPaymentButton);
        idleFor(5_000);
        assertEquals(0.5, doc("wallets", ME).getDouble("balance"), 1e-9);
    }

    @Test
    public void buyAtAnotherPricePlacesAnOpenOrderThatMatchesASell() {
        signIn(ME);
        badge("b2", "SILV2", "Silver", 10.0);
        put("wallets", ME, "balance", 100L);
        // OTHER offers 4 at 9.0, below the 9.5 the user bids.
        order("b2", "SELL_OTHER", OTHER, "SELL", 9.0, 4.0);
        start();
        tab(R.id.trade);
        type(R.id.etPrice, "9.5");
        type(R.id.etQuantity, "4");
        tap(R.id.btnConfirmTrade);
        tap(R.id.walletConfirmPaymentButton);
        idleFor(5_000);

        // The buyer's balance drops by 4 × 9.5 = 38 (100 → 62). The trade is priced at the
        // seller's 9.0 and credits OTHER 4 × 9.0 = 36, and the badge price moves to 9.0.
        assertEquals(62.0, doc("wallets", ME).getDouble("balance"), 0);
        List<DocumentSnapshot> trades = all("orders/b2/trades");
        assertEquals(1, trades.size());
        // The user's buy order id is read from the trade record, since the test does not know it
        // in advance.
        String myOrder = trades.get(0).getString("buyOrderId");
        assertTrue(myOrder, myOrder.matches("SILV\\d{8}BUY00000001"));
        assertEquals(9.0, trades.get(0).getDouble("price"), 0);
        assertEquals(4.0, doc("user_holdings/" + ME + "/badges", myOrder).getDouble("quantity"), 0);
        assertEquals(36.0, doc("wallets", OTHER).getDouble("balance"), 0);
        assertEquals(9.0, doc("badge_leagues", "b2").getDouble("price"), 0);
    }

    @Test
    public void partlyFilledBuyStandsOnceAndCancelRefundsWhatIsLeft() {
        signIn(ME);
        badge("b2", "SILV2", "Silver", 10.0);
        put("wallets", ME, "balance", 1000L);
        // Only 2 are offered at 6.0, against a buy of 5 at 7.
        order("b2", "SELL_OTHER", OTHER, "SELL", 6.0, 2.0);
        start();
        tab(R.id.trade);
        type(R.id.etPrice, "7");
        type(R.id.etQuantity, "5");
        tap(R.id.btnConfirmTrade);
        tap(R.id.walletConfirmPaymentButton);
        idleFor(5_000);

        // The full 5 × 7 = 35 is taken at payment: 1000 → 965.
        assertEquals(965.0, doc("wallets", ME).getDouble("balance"), 0);
        String myOrder = all("orders/b2/trades").get(0).getString("buyOrderId");
        assertEquals(2.0, doc("user_holdings/" + ME + "/badges", myOrder).getDouble("quantity"), 0);
        // The 3 left stand once: in the order itself, in the book and in the buyer's orders.
        assertEquals(2, all("orders/b2/orders").size());
        assertEquals(3.0, doc("orders/b2/orders", myOrder).getDouble("quantity"), 0);
        assertEquals(1, all("user_orders/" + ME + "/user_orders").size());

        tab(R.id.order);
        OpenOrderFragment fragment = find(activity.getSupportFragmentManager(), OpenOrderFragment.class);
        RecyclerView rows = list(fragment, R.id.recyclerOpenOrders);
        assertEquals(1, rows.getAdapter().getItemCount());
        // The open order shows the 3 left as both its quantity and its remainder, not the 5
        // ordered.
        assertEquals("Qty: 3 / Rem: 3", text(rows, 0, R.id.tvOrderQty));
        // The badge's available count is read before the cancel, so the check after it can be
        // relative.
        double available = doc("badge_leagues", "b2").getDouble("availableQuantity");
        cancel(fragment, 0);

        // Cancelling refunds the unfilled 3 × 7 = 21 (965 → 986) and returns 3 to available. The 2
        // already bought stay in the holding.
        assertEquals(986.0, doc("wallets", ME).getDouble("balance"), 1e-9);
        assertEquals(available + 3, doc("badge_leagues", "b2").getDouble("availableQuantity"), 1e-9);
        assertEquals(0L, (long) doc("orders/b2/orders", myOrder).getLong("quantity"));
        assertEquals(2.0, doc("user_holdings/" + ME + "/badges", myOrder).getDouble("quantity"), 0);
        assertEquals(0, list(fragment, R.id.recyclerOpenOrders).getAdapter().getItemCount());
    }

    @Test
    public void buyMessages() {
        // No signIn yet, so the first confirm is refused with a login toast before any field is
        // checked.
        badge("b1", "GOLD1", "Gold", 10.0);
        start();
        tab(R.id.trade);
        type(R.id.etQuantity, "1");
        tap(R.id.btnConfirmTrade);
        assertEquals("Please login to continue", ShadowToast.getTextOfLatestToast());

        signIn(ME);
        type(R.id.etQuantity, "");
        tap(R.id.btnConfirmTrade);
        assertEquals("Enter quantity", ShadowToast.getTextOfLatestToast());
        // The checks run in this order: login, quantity present, quantity above 0, valid price,
        // then reservation. Each case changes only the field its step looks at.
        type(R.id.etQuantity, "0");
        tap(R.id.btnConfirmTrade);
        assertEquals("Quantity must be greater than 0", ShadowToast.getTextOfLatestToast());
        type(R.id.etPrice, "");
        type(R.id.etQuantity, "1");
        tap(R.id.btnConfirmTrade);
        assertEquals("Enter a valid price", ShadowToast.getTextOfLatestToast());
        type(R.id.etPrice, "10");
        // 101 is more than the 100 available. The reservation fails, its reason is shown in the
        // toast, and reservedQuantity stays absent.
        type(R.id.etQuantity, "101");
        tap(R.id.btnConfirmTrade);
        assertEquals("Failed to reserve quantity: Not enough quantity available", ShadowToast.getTextOfLatestToast());
        assertNull(doc("badge_leagues", "b1").get("reservedQuantity"));
    }

    @Test
    public void sellAllOfThePickedHoldingMatchesAnotherUsersBuy() {
        signIn(ME);
        holdSilver();
        // OTHER bids 12.0 for 4 Silver, the whole of the user's holding.
        order("b2", "BUY_OTHER", OTHER, "BUY", 12.0, 4.0);
        start();
        tab(R.id.trade);
        openSellTabAndPick();

        assertEquals("SILV2", text(R.id.tradeBadgeCode));
        assertEquals("Silver", text(R.id.tradeBadgeName));
        // Picking the holding shows its 4 as the available quantity, in place of the badge's 100.
        assertEquals("Available: 4.0", text(R.id.tradeBadgeQuantity));
        type(R.id.etPrice, "11");
        type(R.id.etQuantity, "4");
        tap(R.id.btnConfirmTrade);
        idleFor(5_000);

        // The sell order id is the holding's id with BUY replaced by SELL. It carries b2 although
        // the screen opened on Gold b1, whose book stays empty.
        DocumentSnapshot sell = doc("user_orders/" + ME + "/user_orders", "SILV01012025SELL00000001");
        assertEquals("b2", sell.getString("badgeId"));
        assertEquals("SILV2", sell.getString("badgeCode"));
        assertTrue(all("orders/b1/orders").isEmpty());
        assertEquals(0L, (long) doc("user_holdings/" + ME + "/badges", "SILV01012025BUY00000001").getLong("quantity"));
        List<DocumentSnapshot> trades = all("orders/b2/trades");
        assertEquals(1, trades.size());
        assertEquals("SILV01012025SELL00000001", trades.get(0).getString("sellOrderId"));
        // The trade is priced at the seller's 11.0 rather than the bid of 12.0, and the user's
        // wallet receives 4 × 11 = 44.
        assertEquals(11.0, trades.get(0).getDouble("price"), 0);
        assertEquals(44.0, doc("wallets", ME).getDouble("balance"), 0);
        // OTHER's new holding is stored under their BUY order id.
        assertEquals(4.0, doc("user_holdings/" + OTHER + "/badges", "BUY_OTHER").getDouble("quantity"), 0);
        // Three trades: the seeded "bought" record plus two written by this sale.
        assertEquals(3, all("trades").size());
    }

    @Test
    public void sellButtonOpensTheScreenOnThePickerAndSells() {
        signIn(ME);
        holdSilver();
        start();
        Bundle args = new Bundle();
        // These arguments make the screen open with the holding picker, so pick works here without
        // tapping the Sell tab.
        args.putBoolean("fromSellButton", true);
        args.putString("badgeId", "b2");
        args.putString("badgeCode", "SILV2");
        TradeFragment trade = new TradeFragment();
        trade.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, trade).commit();
        idleFor(100);
        pick();
        type(R.id.etPrice, "11");
        type(R.id.etQuantity, "4");
        tap(R.id.btnConfirmTrade);
        idleFor(5_000);
        // With no bid to match, the sell of 4 at 11 stays in b2's book under the derived id.
        assertEquals(4.0, doc("orders/b2/orders", "SILV01012025SELL00000001").getDouble("quantity"), 0);
    }

    @Test
    @Config(qualifiers = "de-rDE") // a locale that writes decimal commas
    public void sellPartAgainstAnotherUsersBuyIsSettledOnce() {
        signIn(ME);
        holdSilver();
        // OTHER bids for only 2, so half of the holding is sold.
        order("b2", "BUY_OTHER", OTHER, "BUY", 12.0, 2.0);
        start();
        tab(R.id.trade);
        openSellTabAndPick();
        type(R.id.etPrice, "11");
        type(R.id.etQuantity, "2");
        tap(R.id.btnConfirmTrade);
        idleFor(5_000);

        DocumentSnapshot wallet = doc("wallets", ME);
        // A single credit of 2 × 11 = 22, stored exactly under the decimal-comma locale, with one
        // transaction entry, shows the seller was paid once.
        assertEquals(22.0, wallet.getDouble("balance"), 0);
        assertEquals(1, ((Map<?, ?>) wallet.get("transactions")).size());
        int sells = 0;
        // Only the user's SELL trades are counted; exactly one means the settlement was recorded
        // once.
        for (DocumentSnapshot trade : all("trades")) {
            if (ME.equals(trade.getString("userPhone")) && "SELL".equalsIgnoreCase(trade.getString("type"))) sells++;
        }
        assertEquals(1, sells);
        double volume = 0;
        // Volume summed over every candle is 2, the quantity sold, so the candle data also counted
        // the sale once.
        for (DocumentSnapshot candle : all("badge_leagues/b2/price_history")) volume += candle.getDouble("volume");
        assertEquals(2.0, volume, 0);
    }

    @Test
    public void sellPartOfTheHoldingAndSellMessages() {
        signIn(ME);
        holdSilver();
        start();
        tab(R.id.trade);
        tap(R.id.btnSellTab);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SellPopupFragment")).dismiss();
        idle();
        type(R.id.etPrice, "11");
        type(R.id.etQuantity, "1");
        tap(R.id.btnConfirmTrade);
        assertEquals("No valid selected order!", ShadowToast.getTextOfLatestToast());

        // Switching to Buy and back to Sell opens the popup again for a fresh pick.
        tap(R.id.btnBuyTab);
        openSellTabAndPick();
        type(R.id.etPrice, "11");
        type(R.id.etQuantity, "5");
        tap(R.id.btnConfirmTrade);
        // 5 is more than the 4 held.
        assertEquals("Invalid sell quantity!", ShadowToast.getTextOfLatestToast());

        type(R.id.etQuantity, "1");
        tap(R.id.btnConfirmTrade);
        idleFor(5_000);
        assertEquals("Partial sell order placed successfully!", ShadowToast.getTextOfLatestToast());
        // Selling 1 leaves 3 in the holding. The shown available quantity drops to "3", printed
        // without the decimal of the "4.0" shown at pick.
        assertEquals(3L, (long) doc("user_holdings/" + ME + "/badges", "SILV01012025BUY00000001").getLong("quantity"));
        DocumentSnapshot sell = doc("orders/b2/orders", "SILV01012025SELL00000001");
        assertEquals("SELL", sell.getString("type"));
        assertEquals(1.0, sell.getDouble("quantity"), 0);
        assertEquals("Available: 3", text(R.id.tradeBadgeQuantity));

        // A second sell from the same holding cannot reuse the first id, so "_1" is appended. The
        // first order keeps its 1 in the book and in the user's orders, and the new 3 is stored
        // under the suffixed id.
        type(R.id.etPrice, "11");
        type(R.id.etQuantity, "3");
        tap(R.id.btnConfirmTrade);
        idleFor(5_000);
        assertEquals(1.0, doc("orders/b2/orders", "SILV01012025SELL00000001").getDouble("quantity"), 0);
        assertEquals(3.0, doc("orders/b2/orders", "SILV01012025SELL00000001_1").getDouble("quantity"), 0);
        assertEquals(1.0, doc("user_orders/" + ME + "/user_orders", "SILV01012025SELL00000001").getDouble("quantity"), 0);
        assertEquals(3.0, doc("user_holdings/" + ME + "/badges", "SILV01012025SELL00000001_1").getDouble("quantity"), 0);
    }
}
