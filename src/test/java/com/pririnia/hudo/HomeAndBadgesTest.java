/*
 * Drives the app's main screen and badge detail screen under Robolectric and checks what they show
 * after the document store is seeded. Each test writes badge, price-history, wallet or holding
 * documents, builds an activity with main() or Robolectric directly, clicks views and runs the
 * main looper before asserting on texts, colours, visibilities, intents and chart data. shown()
 * reads the fragment in the main container, while page() searches all of the activity's fragments
 * for tab pages. plotted() reads private chart fields by reflection, and dragLeft() replays a
 * swipe through a chart's parent. Signing in only shows on screens built afterwards, so each test
 * calls main() again after signIn.
 */
package com.pririnia.hudo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.pririnia.hudo.Activity.BadgeDescriptionActivity;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Fragment.AllBadgeFragment;
import com.pririnia.hudo.Fragment.BadgeFundingFragment;
import com.pririnia.hudo.Fragment.ChartFragment;
import com.pririnia.hudo.Fragment.CommunityFragment;
import com.pririnia.hudo.Fragment.FavoriteBadgeFragment;
import com.pririnia.hudo.Fragment.FeedbackFragment;
import com.pririnia.hudo.Fragment.HomeFragment;
import com.pririnia.hudo.Fragment.LaunchingFragment;
import com.pririnia.hudo.Fragment.PoliciesFragment;
import com.pririnia.hudo.Fragment.ReachUsFragment;
import com.pririnia.hudo.Fragment.RewardFragment;
import com.pririnia.hudo.Fragment.ShareFragment;
import com.pririnia.hudo.Fragment.TradeFragment;
import com.pririnia.hudo.Utils.AreaChartView;
import com.pririnia.hudo.Utils.BadgeBarChartView;
import com.pririnia.hudo.Utils.SparklineView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Home, the badge list, favourites, charts and badge details, reached from MainActivity. */
public class HomeAndBadgesTest extends HudoTest {

    /**
     * One number is both the number signed in with and the id of the wallet and holdings
     * documents, so the home screen's lookups for the signed-in user find them.
     */
    private static final String PHONE = "+919876543210";

    /**
     * Creates, starts, resumes and shows a new MainActivity, then idles the main looper so queued
     * store reads and fragment transactions finish before any assertion. Each call gives a fresh
     * activity, so screens built after signIn read the signed-in state.
     */
    private MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return activity;
    }

    /**
     * After popBackStackImmediate this returns the fragment that the popped transaction replaced.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Returns the first fragment in the activity manager's list that is an instance of type, so it
     * can find a badge tab page that is not the container's fragment. When none matches, the test
     * fails with the type's simple name.
     */
    private static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The quantity is fixed at 100, which the list row shows after the code, as in "GLD / 100".
     * The sign of change picks the arrow and colour of the price text.
     */
    private static Map<String, Object> badge(String name, String code, double price, double change) {
        Map<String, Object> badge = new HashMap<>();
        badge.put("name", name);
        badge.put("code", code);
        badge.put("price", price);
        badge.put("changePercent", change);
        badge.put("quantity", 100L);
        return badge;
    }

    /**
     * Volume is fixed at 1.0; the chart tests compare only the plotted close prices.
     */
    private static Map<String, Object> point(long timestamp, double close) {
        Map<String, Object> point = new HashMap<>();
        point.put("timestamp", timestamp);
        point.put("close", close);
        point.put("volume", 1.0);
        return point;
    }

    /**
     * getDeclaredField looks only at the chart's own class, so a field declared in a superclass
     * throws NoSuchFieldException. The cast is unchecked, so a wrong T shows up as a
     * ClassCastException where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T plotted(View chart, String field) throws Exception {
        java.lang.reflect.Field f = chart.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(chart);
    }

    /** Drags a finger 600 px to the left across the chart, the touches handed on by its parent; true when the chart takes the touch-down. */
    private static boolean dragLeft(View chart) {
        // Events go through the parent so that its dispatch and any interception run as they would
        // on a device. getRight and getTop are in the parent's coordinates, which is what the
        // parent's dispatch expects: x is 10 px inside the right edge and y is the vertical
        // middle.
        ViewGroup parent = (ViewGroup) chart.getParent();
        float x = chart.getRight() - 10f, y = chart.getTop() + chart.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        boolean taken = parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves of 100 px at 10 ms steps put the finger 600 px left of the start at t+60,
        // where the up event at t+70 ends the drag.
        for (int i = 1; i <= 6; i++) {
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 100 * i, y, 0));
        }
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, x - 600, y, 0));
        // Only the down event's result is returned: true when the parent or one of its children
        // handled it.
        return taken;
    }

    @Test
    public void homeShowsBannerBalancesAndOpensEachCard() {
        MainActivity activity = main();
        View home = shown(activity).getView();
        ViewPager2 banner = home.findViewById(R.id.viewPager);
        LinearLayout dots = home.findViewById(R.id.homePageDotsIndicator);
        // The banner has six pages and the indicator has one dot per page, with the first dot
        // active at start.
        assertEquals(6, banner.getAdapter().getItemCount());
        assertEquals(6, dots.getChildCount());
        assertEquals(R.drawable.active_dot, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // Advancing the looper clock by 3 seconds lets the banner's timed auto-advance move to
        // page 1; the indicator then marks dot 1 active and dot 0 inactive.
        idleFor(3000);
        assertEquals(1, banner.getCurrentItem());
        assertEquals(R.drawable.active_dot, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.inactive_dot, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // The base class signs out before each test, so the home screen starts with no user.
        assertEquals("Wallet: Not Logged In", text(home, R.id.tvWalletBalance));

        // HashMap iteration order is unspecified; this does not matter because each pass pops back
        // to home before the next card.
        Map<Integer, Class<? extends Fragment>> cards = new HashMap<>();
        cards.put(R.id.communityCard, CommunityFragment.class);
        cards.put(R.id.fundingCard, BadgeFundingFragment.class);
        cards.put(R.id.launchingCard, LaunchingFragment.class);
        cards.put(R.id.rewardCard, RewardFragment.class);
        cards.put(R.id.shareCard, ShareFragment.class);
        cards.put(R.id.reachUsCard, ReachUsFragment.class);
        cards.put(R.id.feedbackCard, FeedbackFragment.class);
        cards.put(R.id.policiesCard, PoliciesFragment.class);
        for (Map.Entry<Integer, Class<? extends Fragment>> card : cards.entrySet()) {
            // The home view is looked up again on every pass because returning from the back stack
            // can give the home fragment a new view.
            shown(activity).getView().findViewById(card.getKey()).performClick();
            idle();
            assertTrue(card.getValue().getSimpleName(), card.getValue().isInstance(shown(activity)));
            activity.getSupportFragmentManager().popBackStackImmediate();
            idle();
            assertTrue(shown(activity) instanceof HomeFragment);
        }
        // The video card starts an ACTION_VIEW intent rather than a fragment, so the test reads it
        // from the activity's started intents.
        shown(activity).getView().findViewById(R.id.videoCard).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().contains("youtube.com"));

        // Signed in: wallet balance, the holdings' invested amounts and their sum.
        signIn(PHONE);
        Map<String, Object> wallet = new HashMap<>();
        wallet.put("balance", 500.0);
        db().collection("wallets").document(PHONE).set(wallet);
        Map<String, Object> holding = new HashMap<>();
        holding.put("investedAmount", 100.0);
        db().collection("user_holdings").document(PHONE).collection("badges").document("b1").set(holding);
        holding.put("investedAmount", 50.5);
        db().collection("user_holdings").document(PHONE).collection("badges").document("b2").set(holding);
        // A new activity is needed because the first one loaded its balances before sign-in.
        // Assets are 100.0 + 50.5 = 150.50, and the total is 500 + 150.50 = 650.50.
        home = main().getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Wallet: ₹500.00", text(home, R.id.tvWalletBalance));
        assertEquals("Assets: ₹150.50", text(home, R.id.tvAssetBalance));
        assertEquals("Total: ₹650.50", text(home, R.id.tvTotalBalance));
    }

    @Test
    public void badgeListFollowsStoreAndItsButtonsNavigate() {
        // Both badges are written before the activity exists, so the first load of the list
        // already holds them.
        db().collection("badge_leagues").document("gold").set(badge("Gold", "GLD", 12.5, 3));
        db().collection("badge_leagues").document("iron").set(badge("Iron", "IRN", 4, -1.5));
        MainActivity activity = main();
        activity.findViewById(R.id.badge).performClick();
        idle();
        AllBadgeFragment all = page(activity, AllBadgeFragment.class);
        RecyclerView list = all.getView().findViewById(R.id.rvBadges);
        assertEquals(2, list.getAdapter().getItemCount());
        View gold = row(list, 0);
        assertEquals("Gold", text(gold, R.id.badgeLeagueName));
        assertEquals("GLD / 100", text(gold, R.id.badgeLeagueCode));
        TextView goldPrice = gold.findViewById(R.id.badgeLeaguePrice);
        // A change of +3 gives an up arrow and pure green; Iron's -1.5 gives a down arrow and pure
        // red.
        assertEquals("₹ 12.50  🔼", goldPrice.getText().toString());
        assertEquals(0xFF00FF00, goldPrice.getCurrentTextColor());
        TextView ironPrice = row(list, 1).findViewById(R.id.badgeLeaguePrice);
        assertEquals("₹ 4.00  🔽", ironPrice.getText().toString());
        assertEquals(0xFFFF0000, ironPrice.getCurrentTextColor());
        // Buy is disabled while nobody is signed in; the end of this test checks it becomes
        // enabled after signIn.
        assertFalse(gold.findViewById(R.id.budgeLeagueBuyButton).isEnabled());

        // Someone else adds, changes and removes badges: the list follows at once.
        db().collection("badge_leagues").document("jade").set(badge("Jade", "JAD", 7, 0));
        db().collection("badge_leagues").document("gold").set(badge("Gold", "GLD", 11, -2));
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Jade", text(row(list, 2), R.id.badgeLeagueName));
        assertEquals("₹ 11.00  🔽", text(row(list, 0), R.id.badgeLeaguePrice));
        // Removing Iron shifts Jade up from position 2 to position 1.
        db().collection("badge_leagues").document("iron").delete();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Jade", text(row(list, 1), R.id.badgeLeagueName));

        // The star keeps the favourites; the Favorite tab shows them.
        row(list, 1).findViewById(R.id.favoriteIcon).performClick();
        row(list, 0).findViewById(R.id.favoriteIcon).performClick();
        row(list, 0).findViewById(R.id.favoriteIcon).performClick();
        assertEquals(java.util.Collections.singleton("jade"), RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_favorites", 0).getStringSet("favorites", null));
        ((ViewPager2) shown(activity).getView().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        idle();
        View favorites = page(activity, FavoriteBadgeFragment.class).getView();
        RecyclerView favList = favorites.findViewById(R.id.favoriteRecyclerView);
        assertEquals(1, favList.getAdapter().getItemCount());
        assertEquals("Jade", text(row(favList, 0), R.id.badgeLeagueName));
        assertEquals(View.GONE, favorites.findViewById(R.id.emptyStateText).getVisibility());

        // The name opens the details; the card opens the charts.
        row(list, 0).findViewById(R.id.badgeLeagueName).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(BadgeDescriptionActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("gold", details.getStringExtra("badgeId"));
        row(list, 0).performClick();
        idle();
        assertTrue(shown(activity) instanceof ChartFragment);
        assertEquals("gold", shown(activity).getArguments().getString("badgeId"));

        // Signed in, Buy opens Trade for that badge.
        signIn(PHONE);
        // A fresh activity after signIn is needed for Buy to be enabled. Row 1 is Jade, so Trade
        // receives "jade".
        activity = main();
        activity.findViewById(R.id.badge).performClick();
        idle();
        list = page(activity, AllBadgeFragment.class).getView().findViewById(R.id.rvBadges);
        View buy = row(list, 1).findViewById(R.id.budgeLeagueBuyButton);
        assertTrue(buy.isEnabled());
        buy.performClick();
        idle();
        assertTrue(shown(activity) instanceof TradeFragment);
        assertEquals("jade", shown(activity).getArguments().getString("badgeId"));
    }

    /** Six badges; the first one's image comes late. */
    @Test
    public void recycledBadgeRowKeepsItsOwnImage() throws Exception {
        // While the latch is closed, the image server holds back every /slow/ response, so the
        // first row's image arrives only when the helper opens the gate.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = images(gate);
        try {
            for (int i = 0; i < 6; i++) {
                Map<String, Object> badge = badge("B" + i, "B" + i, 5, 0);
                // Row 0 asks for a 3-pixel image that is held back and every other row asks for a
                // 2-pixel one. If the recycled view later shows 3 pixels, the late image overwrote
                // its new row's image.
                badge.put("imageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + (i == 0 ? "/slow/3.png" : "/2.png"));
                db().collection("badge_leagues").document("b" + i).set(badge);
            }
            MainActivity activity = main();
            activity.findViewById(R.id.badge).performClick();
            idle();
            recycledRowKeepsItsImage(page(activity, AllBadgeFragment.class).getView().findViewById(R.id.rvBadges), gate);
        } finally {
            gate.countDown();
            server.stop(0);
        }
    }

    @Test
    public void emptyBadgeListsShowTheirEmptyStates() {
        MainActivity activity = main();
        activity.findViewById(R.id.badge).performClick();
        idle();
        View all = page(activity, AllBadgeFragment.class).getView();
        RecyclerView list = all.findViewById(R.id.rvBadges);
        // With no badges, the empty-state view is visible and the list is GONE.
        assertEquals(View.VISIBLE, all.findViewById(R.id.emptyState).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // The last badge removed leaves no row behind to come back with the next one added.
        db().collection("badge_leagues").document("gold").set(badge("Gold", "GLD", 12.5, 3));
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        db().collection("badge_leagues").document("gold").delete();
        idle();
        assertEquals(View.VISIBLE, all.findViewById(R.id.emptyState).getVisibility());
        db().collection("badge_leagues").document("jade").set(badge("Jade", "JAD", 7, 0));
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Jade", text(row(list, 0), R.id.badgeLeagueName));
        ((ViewPager2) shown(activity).getView().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        idle();
        assertEquals(View.VISIBLE, page(activity, FavoriteBadgeFragment.class).getView()
                .findViewById(R.id.emptyStateText).getVisibility());
    }

    @Test
    public void chartsDrawTheBadgesPriceHistory() throws Exception {
        db().collection("badge_leagues").document("gold").set(badge("Gold", "GLD", 12.5, 3));
        // p2 is written before p1 but has the later timestamp. The plotted list [10, 12] shows
        // that points are ordered by timestamp, not by write order.
        db().collection("badge_leagues").document("gold").collection("price_history").document("p2").set(point(2000, 12));
        db().collection("badge_leagues").document("gold").collection("price_history").document("p1").set(point(1000, 10));
        db().collection("badge_leagues").document("bare").set(badge("Bare", "BAR", 1, 0));
        MainActivity activity = main();
        activity.findViewById(R.id.badge).performClick();
        idle();
        RecyclerView list = page(activity, AllBadgeFragment.class).getView().findViewById(R.id.rvBadges);
        // Row 0 is Bare and row 1 is Gold, which the second half of this test relies on.
        row(list, 1).performClick();
        idle();
        View chart = shown(activity).getView();
        RecyclerView badgeRow = chart.findViewById(R.id.chartRecyclerView);
        // The chart screen repeats the chosen badge as a one-row list above the charts.
        assertEquals(1, badgeRow.getAdapter().getItemCount());
        assertEquals("Gold", text(row(badgeRow, 0), R.id.badgeLeagueName));
        AreaChartView area = chart.findViewById(R.id.areaChartView);
        assertNotNull(area);
        assertEquals(List.of(10f, 12f), plotted(area, "priceData"));
        assertEquals(View.GONE, chart.findViewById(R.id.tvChartPlaceholder).getVisibility());
        chart.findViewById(R.id.btnSparkline).performClick();
        idle();
        assertEquals(List.of(10f, 12f), plotted((SparklineView) chart.findViewById(R.id.sparklineView), "priceData"));
        chart.findViewById(R.id.btnBarChart).performClick();
        idle();
        // The bar chart keeps its series in a field named prices, unlike the sparkline and area
        // charts, which use priceData.
        assertEquals(List.of(10f, 12f), plotted((BadgeBarChartView) chart.findViewById(R.id.barChartView), "prices"));

        // A badge with no history says so in each chart.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        list = page(activity, AllBadgeFragment.class).getView().findViewById(R.id.rvBadges);
        row(list, 0).performClick();
        idle();
        chart = shown(activity).getView();
        assertEquals("No price history available", text(chart, R.id.tvChartPlaceholder));
        chart.findViewById(R.id.btnSparkline).performClick();
        idle();
        assertEquals("No price history available", text(chart, R.id.tvChartPlaceholder));
        chart.findViewById(R.id.btnBarChart).performClick();
        idle();
        // The bar chart reports missing history in its own barChartError view, not in
        // tvChartPlaceholder.
        assertEquals("No price history available", text(chart, R.id.barChartError));
    }

    @Test
    public void chartsScrollToTheLastBarAndKeepTheFittedLineInView() throws Exception {
        db().collection("badge_leagues").document("gold").set(badge("Gold", "GLD", 12.5, 3));
        for (int i = 1; i <= 4; i++) {
            // Close prices for i = 1 to 4 are 10 + i % 3, that is 11, 12, 10 and 11, at timestamps
            // 1000 to 4000.
            db().collection("badge_leagues").document("gold").collection("price_history").document("p" + i).set(point(1000L * i, 10 + i % 3));
        }
        MainActivity activity = main();
        activity.findViewById(R.id.badge).performClick();
        idle();
        row(page(activity, AllBadgeFragment.class).getView().findViewById(R.id.rvBadges), 0).performClick();
        idle();
        View chart = shown(activity).getView();
        AreaChartView area = chart.findViewById(R.id.areaChartView);
        // The area chart takes the touch, yet its scrollOffset stays at 0 after a 600 px drag.
        assertTrue(dragLeft(area));
        assertEquals(0f, (Float) plotted(area, "scrollOffset"), 0f);

        chart.findViewById(R.id.btnBarChart).performClick();
        idle();
        BadgeBarChartView bars = chart.findViewById(R.id.barChartView);
        assertTrue(dragLeft(bars));
        // The bars start 150 px from the left, 130 px apart: the last one ends inside the view.
        assertEquals(150 + 4 * 130 - bars.getWidth(), (Float) plotted(bars, "scrollX"), 0.5f);
    }

    @Test
    public void badgeDetailsShowStoredFieldsAndImage() throws Exception {
        // A latch that starts at zero never blocks, so this server answers every image request at
        // once.
        HttpServer server = images(new CountDownLatch(0));
        try {
            Map<String, Object> details = new HashMap<>();
            details.put("name", "Gold");
            details.put("code", "GLD");
            details.put("category", "Metal");
            details.put("description", "Shiny");
            details.put("price", 12.5);
            details.put("totalSupply", 1000L);
            details.put("circulatingSupply", 10L);
            details.put("imageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/4.png");
            db().collection("badges_details").document("gold").set(details);
            Map<String, Object> league = badge("Gold", "GLD", 12.5, 0);
            // The league's availableQuantity of 250, not the details document's circulatingSupply
            // of 10, is what the screen shows as circulating supply.
            league.put("availableQuantity", 250L);
            db().collection("badge_leagues").document("gold").set(league);

            BadgeDescriptionActivity activity = Robolectric.buildActivity(BadgeDescriptionActivity.class,
                    new Intent().putExtra("badgeId", "gold")).setup().visible().get();
            idle();
            View screen = activity.getWindow().getDecorView();
            assertEquals("Name: Gold", text(screen, R.id.tvBadgeName));
            assertEquals("Code: GLD", text(screen, R.id.tvBadgeCode));
            assertEquals("Category: Metal", text(screen, R.id.tvBadgeCategory));
            assertEquals("Description: Shiny", text(screen, R.id.tvBadgeDescription));
            assertEquals("Price: ₹ 12.50", text(screen, R.id.tvBadgePrice));
            assertEquals("Total Supply: 1000", text(screen, R.id.tvTotalSupply));
            assertEquals("Circulating Supply: 250", text(screen, R.id.tvCirculatingSupply));
            ImageView image = screen.findViewById(R.id.ivBadgeImage);
            // The image loads away from the main thread, so the loop waits up to 100 × 50 ms,
            // about 5 seconds, and idles the looper each time so the result is applied.
            for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
                Thread.sleep(50);
                idle();
            }
            // A width of 4 pixels matches the /4.png path the details document points to.
            assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }

        // The id "none" has no details document, so the activity shows the "Badge not found"
        // toast. No image server is needed here, so this runs after the server has stopped.
        Robolectric.buildActivity(BadgeDescriptionActivity.class, new Intent().putExtra("badgeId", "none")).setup();
        idle();
        assertEquals("Badge not found", ShadowToast.getTextOfLatestToast());
    }
}
