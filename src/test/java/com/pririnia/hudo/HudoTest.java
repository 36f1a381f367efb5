package com.pririnia.hudo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.pririnia.hudo.Utils.OrderMatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** Shared start of the app's tests: an empty store, nobody signed in, and the main looper to run. */
@RunWith(RobolectricTestRunner.class)
public abstract class HudoTest {

    @Before
    public void startEmpty() {
        FirebaseFirestore.clear();
        FirebaseAuth.getInstance().signOut();
        ShadowLog.clear();
    }

    protected static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A stored document, read through the store. */
    protected static DocumentSnapshot doc(String collection, String id) {
        Task<DocumentSnapshot> read = db().collection(collection).document(id).get();
        idle();
        return read.getResult();
    }

    /** The stored documents that a query finds. */
    protected static List<DocumentSnapshot> all(Query query) {
        Task<QuerySnapshot> read = query.get();
        idle();
        return read.getResult().getDocuments();
    }

    protected static List<DocumentSnapshot> all(String collection) {
        return all(db().collection(collection));
    }

    /** Runs the matcher on a badge's order book to its end; returns the count it reports. */
    protected static int match(String badgeId, long millis) {
        int[] count = {-1};
        OrderMatcher.matchOrders(badgeId, new OrderMatcher.MatchCallback() {
            @Override
            public void onSuccess(int matchCount) {
                count[0] = matchCount;
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        idleFor(millis);
        return count[0];
    }

    /** Lays the list out on a phone-wide screen and gives the row at that position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A local image server: /N.png is a PNG N pixels wide; /slow/N.png is sent once the gate opens. */
    protected static HttpServer images(CountDownLatch gate) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/slow")) gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(Integer.parseInt(path.replaceAll("\\D", "")), 1,
                    BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        return server;
    }

    private static int width(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    /**
     * Scrolls the list, one row high and keeping no spare rows, until the view of its first row,
     * whose image waits at the gate, is bound to another row with a 2-pixel image; then opens the
     * gate: the view keeps the image of its new row.
     */
    protected static void recycledRowKeepsItsImage(RecyclerView list, CountDownLatch gate) throws InterruptedException {
        View first = row(list, 0);
        int height = first.getHeight();
        list.setItemViewCacheSize(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        for (int i = 0; i < 10 && list.getChildAdapterPosition(first) <= 0; i++) list.scrollBy(0, height);
        assertTrue(list.getChildAdapterPosition(first) > 0);
        ImageView image = first.findViewById(R.id.badgeLeagueImage);
        for (int i = 0; i < 100 && width(image) != 2; i++) {
            Thread.sleep(50);
            idle();
        }
        gate.countDown();
        for (int i = 0; i < 20 && width(image) == 2; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(2, width(image));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A text of the row at that position, as the list has laid it out. */
    protected static String text(RecyclerView list, int position, int id) {
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    /** The code that the sign-in stand-in last sent, read from the log as the text message carries it. */
    protected static String lastSentCode() {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("PhoneAuth");
        String message = sent.get(sent.size() - 1).msg;
        return message.substring(message.length() - 6);
    }

    /** Signs in through the sign-in stand-in with the code it sends; returns the user's uid. */
    protected static String signIn(String phoneNumber) {
        String[] verificationId = new String[1];
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phoneNumber)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                })
                .build());
        idle();
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId[0], lastSentCode()));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }
}
