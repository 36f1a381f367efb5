/*
 * Tests of OrderMatcher on orders written straight into the store, each under the badge's order
 * book orders/b1/orders and under the user's user_orders path. The @Before method creates badge
 * b1, order adds one OPEN order, match runs the matcher and returns how many trades it made, and
 * trades lists the executed trades by time. The cases check price and then time priority, skipping
 * a user's own orders, part fills, holdings, wallets, league stock, the reserve and the price
 * history. Each order's createdAt is given in seconds, so a smaller number marks an older order.
 */
package com.pririnia.hudo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pririnia.hudo.Utils.OrderMatcher;
import com.pririnia.hudo.Utils.TradeUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The order matcher's rules, on orders other users placed in the store (as the Wallet and Trade screens place them). */
public class MatchingTest extends HudoTest {

    @Before
    public void badge() {
        // Badge b1 starts at price 10 with 100 available and has no quantity or reservedQuantity
        // field; the tests that need those add them.
        Map<String, Object> badge = new HashMap<>();
        badge.put("code", "GOLD1");
        badge.put("name", "Gold");
        badge.put("price", 10.0);
        badge.put("availableQuantity", 100.0);
        db().collection("badge_leagues").document("b1").set(badge);
        idle();
    }

    /** An open order as the app stores it: in the badge's order book and under the user's orders. */
    private static void order(String id, String phone, String type, double price, double quantity, long createdAt) {
        Map<String, Object> order = new HashMap<>();
        order.put("orderId", id);
        order.put("userPhone", phone);
        order.put("badgeId", "b1");
        order.put("badgeCode", "GOLD1");
        order.put("badgeName", "Gold");
        order.put("type", type);
        order.put("price", price);
        order.put("quantity", quantity);
        order.put("status", "OPEN");
        // The long becomes the Timestamp's seconds, so order ages are compared in whole seconds.
        order.put("createdAt", new Timestamp(createdAt, 0));
        // The same map is written to both paths, so both copies start with the same quantity and
        // status.
        db().collection("orders/b1/orders").document(id).set(order);
        db().collection("user_orders/" + phone + "/user_orders").document(id).set(order);
        idle();
    }

    /** "sellOrderId@price x quantity" of each executed trade, oldest first. */
    private static List<String> trades() {
        List<String> found = new ArrayList<>();
        List<DocumentSnapshot> trades = new ArrayList<>(all("orders/b1/trades"));
        // Trades are sorted by their timestamp field; a trade without one would make compareTo
        // throw.
        trades.sort((a, b) -> a.getTimestamp("timestamp").compareTo(b.getTimestamp("timestamp")));
        for (DocumentSnapshot trade : trades) {
            found.add(trade.getString("buyOrderId") + "/" + trade.getString("sellOrderId") + "@"
                    + trade.getDouble("price") + "x" + trade.getDouble("quantity"));
        }
        return found;
    }

    @Test
    public void cheapestSellFirstThenOldestAtTheSellPrice() {
        // One buyer wants 4 at up to 12 against sells of 2 at 11, 2 at 10 placed at second 105,
        // and 2 at 10 placed at second 102.
        order("B1", "+911", "BUY", 12, 4, 100);
        order("S_DEAR", "+912", "SELL", 11, 2, 101);
        order("S_NEW", "+913", "SELL", 10, 2, 105);
        order("S_OLD", "+914", "SELL", 10, 2, 102);

        assertEquals(2, match("b1", 5_000));

        // The two sells at 10 go first, the older S_OLD (102) before S_NEW (105); they fill all 4,
        // so S_DEAR at 11 keeps its 2.
        assertEquals(List.of("B1/S_OLD@10.0x2.0", "B1/S_NEW@10.0x2.0"), trades());
        assertEquals(2.0, doc("orders/b1/orders", "S_DEAR").getDouble("quantity"), 0);
        // The buyer holds all 4 at the sellers' price; each seller is paid at its own price.
        assertEquals(4.0, doc("user_holdings/+911/badges", "B1").getDouble("quantity"), 0);
        // investedAmount is 4 x 10 = 40, the sell price, not the buyer's limit of 12.
        assertEquals(40.0, doc("user_holdings/+911/badges", "B1").getDouble("investedAmount"), 0);
        // Each seller is credited 2 x 10 = 20.
        assertEquals(20.0, doc("wallets", "+914").getDouble("balance"), 0);
        assertEquals(20.0, doc("wallets", "+913").getDouble("balance"), 0);
        // The seller who did not trade has no wallet document at all.
        assertTrue(doc("wallets", "+912").getData() == null);
        // The top-level trades collection holds 4 documents for the 2 matches.
        assertEquals(4, all("trades").size());
    }

    @Test
    public void highestBuyFirstThenOldest() {
        // Buys at 11, 12 (second 104), 12 (second 101) and 13 meet one sell of 3 at 10.
        order("B_LOW", "+911", "BUY", 11, 1, 100);
        order("B_NEW", "+912", "BUY", 12, 1, 104);
        order("B_OLD", "+913", "BUY", 12, 1, 101);
        order("B_TOP", "+914", "BUY", 13, 1, 105);
        order("S1", "+915", "SELL", 10, 3, 99);

        assertEquals(3, match("b1", 5_000));

        // The 13 goes first, then the 12 placed at 101 before the one at 104; each trades at the
        // sell price 10, and B_LOW at 11 is left with its 1.
        assertEquals(List.of("B_TOP/S1@10.0x1.0", "B_OLD/S1@10.0x1.0", "B_NEW/S1@10.0x1.0"), trades());
        assertEquals(1.0, doc("orders/b1/orders", "B_LOW").getDouble("quantity"), 0);
        // The seller gets 3 x 10 = 30.
        assertEquals(30.0, doc("wallets", "+915").getDouble("balance"), 0);
    }

    @Test
    public void noTradeBelowTheSellPriceNorWithOnesOwnOrder() {
        // A buy at 9.99 is below the sell at 10, so nothing trades.
        order("B1", "+911", "BUY", 9.99, 1, 100);
        order("S1", "+912", "SELL", 10, 1, 101);
        assertEquals(0, match("b1", 5_000));

        // The same user's BUY above their own SELL: skipped, and the run ends.
        order("B2", "+912", "BUY", 11, 1, 102);
        assertEquals(0, match("b1", 5_000));

        assertTrue(trades().isEmpty());
        assertTrue(all("trades").isEmpty());
        // Both orders keep their full quantity of 1.
        assertEquals(1.0, doc("orders/b1/orders", "S1").getDouble("quantity"), 0);
        assertEquals(1.0, doc("orders/b1/orders", "B2").getDouble("quantity"), 0);
    }

    @Test
    public void ownOrdersOnTopStillLetOtherUsersTrade() {
        // User +911 has the top buy (12 x 2) and the cheapest sell (10); the other sell is 11 and
        // the other buy 10.
        order("B1", "+911", "BUY", 12, 2, 100);
        order("S1", "+911", "SELL", 10, 1, 101);
        order("S2", "+912", "SELL", 11, 1, 102);
        order("B2", "+913", "BUY", 10, 1, 103);

        assertEquals(2, match("b1", 5_000));

        // +911's buy trades with the sell at 11 and its sell with the other user's buy at 10, but
        // never with each other.
        assertEquals(List.of("B1/S2@11.0x1.0", "B2/S1@10.0x1.0"), trades());
    }

    @Test
    public void aMatcherWithNoBadgeReportsTheFailure() {
        Exception[] failed = {null};
        // No badge b2 exists, so the matcher must call onFailure; a call to onSuccess throws and
        // fails the test.
        OrderMatcher.matchOrders("b2", new OrderMatcher.MatchCallback() {
            @Override
            public void onSuccess(int matchCount) {
                throw new AssertionError("matched " + matchCount);
            }

            @Override
            public void onFailure(Exception e) {
                failed[0] = e;
            }
        });
        // Up to five seconds of looper time for the callback to arrive.
        idleFor(5_000);
        assertNotNull(failed[0]);
    }

    @Test
    public void partFilledOrdersKeepTheirHoldingsAndWhatIsLeftInTheOrderItself() {
        // Seller +913 already holds 5, under the document id of its sell order S2.
        Map<String, Object> holding = new HashMap<>();
        holding.put("quantity", 5.0);
        db().collection("user_holdings/+913/badges").document("S2").set(holding);
        // B1 buys 3 at 10, taking 1 from S1 and 2 from S2.
        order("B1", "+911", "BUY", 10, 3, 100);
        order("S1", "+912", "SELL", 10, 1, 101);
        order("S2", "+913", "SELL", 10, 5, 102);

        assertEquals(2, match("b1", 5_000));

        // The buyer holds the 3 bought, the seller the 3 still on sale, once each.
        List<DocumentSnapshot> bought = all("user_holdings/+911/badges");
        assertEquals(1, bought.size());
        assertEquals(3.0, bought.get(0).getDouble("quantity"), 0);
        List<DocumentSnapshot> kept = all("user_holdings/+913/badges");
        assertEquals(1, kept.size());
        // The seller's holding is 5 - 2 = 3.
        assertEquals(3.0, kept.get(0).getDouble("quantity"), 0);
        // B1, filled over two matches, leaves nothing open; S2's 3 left stand in S2 alone.
        assertEquals(3, all("orders/b1/orders").size());
        assertEquals(1, all("user_orders/+911/user_orders").size());
        assertEquals("COMPLETED", doc("user_orders/+911/user_orders", "B1").getString("status"));
        // B1's book copy is cut to 0 after 1 + 2.
        assertEquals(0.0, doc("orders/b1/orders", "B1").getDouble("quantity"), 0);
        assertEquals(1, all("user_orders/+913/user_orders").size());
        DocumentSnapshot rest = doc("user_orders/+913/user_orders", "S2");
        assertEquals("OPEN", rest.getString("status"));
        assertEquals(3.0, rest.getDouble("quantity"), 0);
        // The unfilled part keeps S2 OPEN with isSold false.
        assertFalse(rest.getBoolean("isSold"));

        // The matcher goes on to fill the rest of S2.
        order("B2", "+914", "BUY", 10, 3, 103);
        // B2 takes the 3 left in S2, one more trade.
        assertEquals(1, match("b1", 5_000));
        assertEquals("COMPLETED", doc("user_orders/+913/user_orders", "S2").getString("status"));
        for (DocumentSnapshot order : all("orders/b1/orders")) assertEquals(0.0, order.getDouble("quantity"), 0);
        // The seller's holding falls to 3 - 3 = 0 once S2 is filled.
        assertEquals(0.0, doc("user_holdings/+913/badges", "S2").getDouble("quantity"), 0);
    }

    @Test
    public void leagueTradesMoveTheAvailableQuantityNotTheSupply() {
        // The badge's quantity is set to 1000 so the test can show it is left untouched.
        db().collection("badge_leagues").document("b1").update("quantity", 1000.0);
        // Orders placed with "league" as the phone act for the league.
        order("L1", "league", "SELL", 10, 3, 100);
        order("B1", "+911", "BUY", 10, 3, 101);
        assertEquals(1, match("b1", 5_000));
        // The league sold 3, so 100 - 3 = 97 are available.
        assertEquals(97.0, doc("badge_leagues", "b1").getDouble("availableQuantity"), 0);

        // The league buys back the 2 a user holds.
        Map<String, Object> holding = new HashMap<>();
        holding.put("quantity", 2.0);
        db().collection("user_holdings/+912/badges").document("S1").set(holding);
        // The league buys 2 at 9 from a user who holds them.
        order("L2", "league", "BUY", 9, 2, 102);
        order("S1", "+912", "SELL", 9, 2, 103);
        assertEquals(1, match("b1", 5_000));
        // Buying back adds the 2 to availableQuantity again, 97 + 2 = 99, while quantity stays
        // 1000.
        assertEquals(99.0, doc("badge_leagues", "b1").getDouble("availableQuantity"), 0);
        assertEquals(1000.0, doc("badge_leagues", "b1").getDouble("quantity"), 0);
    }

    @Test
    public void twoTradesAtOnceBothTakeFromTheReserve() {
        // The reserve starts at 10.
        db().collection("badge_leagues").document("b1").update("reservedQuantity", 10.0);
        idle();
        // Both updates are issued before idle, with the same two flags, so the second starts
        // before the first is written.
        TradeUtils.updateBadgePrice("b1", 2, true, false);
        TradeUtils.updateBadgePrice("b1", 3, true, false);
        idle();
        // Both amounts come off the reserve: 10 - 2 - 3 = 5.
        assertEquals(5.0, doc("badge_leagues", "b1").getDouble("reservedQuantity"), 0);
    }

    @Test
    public void badgePriceAndHistoryFollowTheTrades() {
        // Sells of 2 at 11 and 3 at 12 meet one buy of 5 at 12, giving trades of 2 at 11 and 3 at
        // 12.
        order("S1", "+912", "SELL", 11, 2, 100);
        order("S2", "+913", "SELL", 12, 3, 101);
        order("B1", "+911", "BUY", 12, 5, 102);

        assertEquals(2, match("b1", 5_000));

        // The badge price ends at 12, the price of the last trade.
        assertEquals(12.0, doc("badge_leagues", "b1").getDouble("price"), 0);
        // low starts at Double.MAX_VALUE so the first candle's low always replaces it.
        double volume = 0, high = 0, low = Double.MAX_VALUE;
        DocumentSnapshot last = null;
        for (DocumentSnapshot candle : all("badge_leagues/b1/price_history")) {
            volume += candle.getDouble("volume");
            high = Math.max(high, candle.getDouble("high"));
            low = Math.min(low, candle.getDouble("low"));
            last = candle;
        }
        assertEquals(5.0, volume, 0);
        assertEquals(12.0, high, 0);
        assertEquals(11.0, low, 0);
        // last is the final candle in the order all returns them, and its close is 12.
        assertEquals(12.0, last.getDouble("close"), 0);
    }
}
