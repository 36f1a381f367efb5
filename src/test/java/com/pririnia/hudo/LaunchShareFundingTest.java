/*
 * Robolectric tests that write badge and launch documents to the store, start MainActivity, tap
 * one of its home cards and check the fragment that opens. open saves the favourites to shared
 * preferences, builds and shows the activity, clicks the card and returns the view of the fragment
 * placed in fragment_container. The tests then read rows of that fragment's RecyclerViews. badge
 * and launch build the documents, and shared polls for the chooser that sharing starts off the
 * main thread. The image tests serve files from a local HTTP server whose slow path waits on a
 * CountDownLatch until the test releases it.
 */
package com.pririnia.hudo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.pririnia.hudo.Activity.FundingActivity;
import com.pririnia.hudo.Activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Launches, sharing and the funding list, each opened from its card on the home screen. */
public class LaunchShareFundingTest extends HudoTest {

    /** Starts MainActivity with the favourites given and taps the home card. */
    private static View open(MainActivity[] activity, int card, String... favorites) {
        // The set is saved before the activity is built so the opened screen already sees it;
        // commit writes synchronously, unlike apply.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_favorites", 0).edit()
                .putStringSet("favorites", new java.util.HashSet<>(java.util.Arrays.asList(favorites))).commit();
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so clicks and later layout act on real views.
        activity[0] = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        activity[0].findViewById(card).performClick();
        idle();
        // If the card put no fragment in fragment_container, findFragmentById returns null and
        // this line throws a NullPointerException.
        return activity[0].getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /**
     * Every badge gets a fixed quantity of 40, which the launch test later expects to find copied
     * into the league document.
     */
    private static Map<String, Object> badge(String name, String code, double price) {
        Map<String, Object> badge = new HashMap<>();
        badge.put("name", name);
        badge.put("code", code);
        badge.put("price", price);
        badge.put("quantity", 40L);
        return badge;
    }

    private static void launch(String id, String name, long at, String status) {
        // A launch reuses the badge map with price 5 and a code that is the upper-cased name, so
        // "Nova" gets "NOVA".
        Map<String, Object> launch = badge(name, name.toUpperCase(Locale.ROOT), 5);
        // The pattern keeps only minutes, so the stored launch time drops the seconds of the given
        // instant. createdAt is a fixed string.
        launch.put("launchingAt", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(at)));
        launch.put("createdAt", "2024-01-01 10:00");
        launch.put("status", status);
        db().collection("launching_badges").document(id).set(launch);
    }

    /** The shared intent inside the chooser that the app starts from its worker thread. */
    private static Intent shared(MainActivity activity) throws InterruptedException {
        // The chooser is started from a worker thread, so this polls up to 100 times at 50 ms,
        // about five seconds of real time, running the main looper each time. If nothing starts,
        // chooser stays null and the next line throws.
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent the app actually sends is wrapped as EXTRA_INTENT inside the ACTION_CHOOSER
        // intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void launchesCountDownAndGoLiveWhenTheirTimePasses() throws Exception {
        // Three launches: one live since two days, one due an hour ago but still marked upcoming,
        // and one due in a day.
        long now = System.currentTimeMillis();
        launch("old", "Old", now - 2 * 86_400_000L, "live");
        launch("nova", "Nova", now - 3_600_000L, "upcoming");
        launch("next", "Next", now + 86_400_000L, "upcoming");
        MainActivity[] activity = new MainActivity[1];
        RecyclerView list = open(activity, R.id.launchingCard).findViewById(R.id.launchingRecyclerView);

        // The expected order puts the launch that just went live first, then the upcoming one,
        // then the launch that was already live.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Nova", text(row(list, 0), R.id.tvName));
        assertEquals("Next", text(row(list, 1), R.id.tvName));
        assertEquals("Old", text(row(list, 2), R.id.tvName));
        assertEquals("Upcoming", text(row(list, 1), R.id.tvStatus));
        String countdown = text(row(list, 1), R.id.countdownText);
        // Days, hours, minutes and seconds take two digits each, as in "00D 23H 59M 10S".
        assertTrue(countdown, countdown.matches("\\d{2}D \\d{2}H \\d{2}M \\d{2}S"));
        // The countdown is computed from the wall clock, so real time must pass; idleFor then lets
        // the main looper run the next tick.
        Thread.sleep(1100);
        idleFor(1000);
        assertNotEquals(countdown, text(row(list, 1), R.id.countdownText));

        // The launch whose time has passed was copied to the leagues and marked live.
        assertEquals("Nova is now Live!", ShadowToast.getTextOfLatestToast());
        // Only the due launch is marked live; the one still in the future keeps its status.
        assertEquals("live", doc("launching_badges", "nova").getString("status"));
        assertEquals("upcoming", doc("launching_badges", "next").getString("status"));
        // The league document reuses the launch's id and carries over its name, price and
        // quantity.
        DocumentSnapshot league = doc("badge_leagues", "nova");
        assertEquals("Nova", league.getString("name"));
        assertEquals(5.0, league.getDouble("price"), 0);
        assertEquals(40L, (long) league.getLong("quantity"));
        assertEquals("Live", text(row(list, 0), R.id.tvStatus));
    }

    @Test
    public void aDueLaunchIsSentOnceAndMayBeAnsweredAfterLeaving() {
        long now = System.currentTimeMillis();
        launch("nova", "Nova", now - 3_600_000L, "upcoming");
        MainActivity[] activity = new MainActivity[1];
        open(activity, R.id.launchingCard);
        // Its launch record is withdrawn first, so the status update fails; the move is not sent
        // again every second.
        db().collection("launching_badges").document("nova").delete();
        // Three seconds of ticks give the screen three chances to retry; exactly one toast shows
        // the move was attempted once.
        idleFor(3000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error updating launch status"));

        // The screen is left after the move is sent and before the writes answer.
        launch("vega", "Vega", now - 3_600_000L, "upcoming");
        // The same array slot now holds a second MainActivity built from scratch.
        open(activity, R.id.launchingCard);
        // The pop is posted one second of looper time ahead, so the screen is gone before the
        // writes for Vega answer.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> activity[0].getSupportFragmentManager().popBackStackImmediate(), 1000);
        idleFor(1000);
        // The status write for Vega still lands after the fragment was popped.
        assertEquals("live", doc("launching_badges", "vega").getString("status"));
    }

    /** Six badges in the leagues and the launches; the first one's image comes late. */
    @Test
    public void recycledRowsKeepTheirOwnBadgeImage() throws Exception {
        long now = System.currentTimeMillis();
        // The same six badges are checked on the share, funding and launch screens, each with a
        // new gate and server.
        for (int card : new int[] {R.id.shareCard, R.id.fundingCard, R.id.launchingCard}) {
            CountDownLatch gate = new CountDownLatch(1);
            HttpServer server = images(gate);
            try {
                for (int i = 0; i < 6; i++) {
                    // Only the first badge points at the slow path held by the gate; the other
                    // five use the path served at once.
                    String url = "http://127.0.0.1:" + server.getAddress().getPort() + (i == 0 ? "/slow/3.png" : "/2.png");
                    Map<String, Object> badge = badge("B" + i, "B" + i, 5);
                    badge.put("imageUrl", url);
                    db().collection("badge_leagues").document("b" + i).set(badge);
                    // Each launch is dated (10 - i) days ago, so B0 is the oldest, and is written
                    // live with the same id as its league badge.
                    launch("b" + i, "B" + i, now - (10 - i) * 86_400_000L, "live");
                    // The image URL is added by a separate update after the launch document has
                    // been written.
                    db().collection("launching_badges").document("b" + i).update("imageUrl", url);
                }
                MainActivity[] activity = new MainActivity[1];
                View screen = open(activity, card);
                // The launch screen keeps its rows in launchingRecyclerView, the share and funding
                // screens in recyclerAllBadges.
                recycledRowKeepsItsImage(screen.findViewById(card == R.id.launchingCard
                        ? R.id.launchingRecyclerView : R.id.recyclerAllBadges), gate);
            } finally {
                // Releasing the gate in finally stops a held request from blocking the server, and
                // stop(0) closes it without waiting.
                gate.countDown();
                server.stop(0);
            }
        }
    }

    @Test
    public void leavingShareWhileTheImageDownloadsIsSafe() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = images(gate);
        Throwable[] crash = new Throwable[1];
        // Any uncaught exception on any thread, including the download worker, is recorded in
        // crash instead of ending the run; the old handler is restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Map<String, Object> gold = badge("Gold", "GLD", 12.5);
            gold.put("imageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/slow/3.png");
            db().collection("badge_leagues").document("gold").set(gold);
            MainActivity[] activity = new MainActivity[1];
            RecyclerView all = open(activity, R.id.shareCard).findViewById(R.id.recyclerAllBadges);
            // The share tap starts downloading Gold's image from the slow path, which stays
            // blocked until the gate opens.
            row(all, 0).findViewById(R.id.budgeLeagueBuyButton).performClick();
            // The share screen is left while that download is still waiting.
            activity[0].getSupportFragmentManager().popBackStackImmediate();
            gate.countDown();
            // After the download is released, up to 20 rounds of 50 ms give a late crash time to
            // surface.
            for (int i = 0; i < 20 && crash[0] == null; i++) {
                Thread.sleep(50);
                idle();
            }
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            gate.countDown();
            server.stop(0);
        }
    }

    @Test
    public void shareSendsBadgeImageOrAppLink() throws Exception {
        db().collection("badge_leagues").document("gold").set(badge("Gold", "GLD", 12.5));
        db().collection("badge_leagues").document("jade").set(badge("Jade", "JAD", 7));
        MainActivity[] activity = new MainActivity[1];
        // Only "jade" is a favourite, so the favourites list holds Jade alone while the full list
        // holds both badges.
        View share = open(activity, R.id.shareCard, "jade");
        RecyclerView favorites = share.findViewById(R.id.recyclerFavoriteBadges);
        RecyclerView all = share.findViewById(R.id.recyclerAllBadges);
        assertEquals(1, favorites.getAdapter().getItemCount());
        assertEquals("Jade", text(row(favorites, 0), R.id.badgeLeagueName));
        assertEquals(2, all.getAdapter().getItemCount());

        // Row 0 of the full list is Gold; its share button carries the id budgeLeagueBuyButton.
        row(all, 0).findViewById(R.id.budgeLeagueBuyButton).performClick();
        Intent badge = shared(activity[0]);
        assertEquals(Intent.ACTION_SEND, badge.getAction());
        assertEquals("Check out my badge: Gold", badge.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = badge.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI under the app's provider authority, naming a file in
        // the cache directory.
        assertEquals("com.pririnia.hudo.provider", image.getAuthority());
        assertEquals("/cache/badge_gold.png", image.getPath());
        // Decoding the cached file checks that an actual image was written before the share
        // started.
        assertNotNull(BitmapFactory.decodeFile(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "badge_gold.png").getPath()));

        db().collection("badge_leagues").document("gold").delete();
        db().collection("badge_leagues").document("jade").delete();
        idle();
        // Deleting both documents must empty both lists and show the empty state for the full
        // list.
        assertEquals(0, all.getAdapter().getItemCount() + favorites.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, share.findViewById(R.id.emptyAllState).getVisibility());

        share.findViewById(R.id.btnShareApp).performClick();
        // The app link is shared without polling, so its chooser must already have been started on
        // the main thread by the click.
        Intent app = shadowOf(activity[0]).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Download the app: https://play.google.com/store/apps/details?id=com.pririnia.hudo",
                app.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fundingListOpensFundingForTheBadge() {
        db().collection("badge_leagues").document("gold").set(badge("Gold", "GLD", 12.5));
        db().collection("badge_leagues").document("jade").set(badge("Jade", "JAD", 7));
        MainActivity[] activity = new MainActivity[1];
        View funding = open(activity, R.id.fundingCard, "jade");
        RecyclerView favorites = funding.findViewById(R.id.recyclerFavoriteBadges);
        RecyclerView all = funding.findViewById(R.id.recyclerAllBadges);
        assertEquals(1, favorites.getAdapter().getItemCount());
        assertEquals("Jade", text(row(favorites, 0), R.id.badgeLeagueName));
        assertEquals(2, all.getAdapter().getItemCount());
        View gold = row(all, 0);
        // On the funding screen the same button is labelled "Funding" instead of sharing.
        assertEquals("Funding", text(gold, R.id.budgeLeagueBuyButton));
        gold.findViewById(R.id.budgeLeagueBuyButton).performClick();
        Intent intent = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(FundingActivity.class.getName(), intent.getComponent().getClassName());
        // The extras carry the badge's document id, its name and its price read from the store.
        assertEquals("gold", intent.getStringExtra("badgeId"));
        assertEquals("Gold", intent.getStringExtra("badgeName"));
        assertEquals(12.5, intent.getDoubleExtra("badgePrice", 0), 0);

        // Once every badge is gone, both lists are empty and say so.
        db().collection("badge_leagues").document("gold").delete();
        db().collection("badge_leagues").document("jade").delete();
        idle();
        assertEquals(0, all.getAdapter().getItemCount() + favorites.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, funding.findViewById(R.id.emptyAllState).getVisibility());
        assertEquals(View.VISIBLE, funding.findViewById(R.id.emptyFavoriteState).getVisibility());
    }
}
