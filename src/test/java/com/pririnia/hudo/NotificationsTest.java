/*
 * Tests of the notification list screen, of MainActivity posting system notifications for new
 * documents, and of the messaging service that posts stored notifications and saves the device
 * token. notification writes a document to the notifications collection with title "T" plus the id
 * and message "M" plus the id, addressed to one user id or to "all". posted reads back every
 * system notification as "title|text". Most cases sign in first, and read state is kept per user
 * in each document's readBy map.
 */
package com.pririnia.hudo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Activity.NotificationActivity;
import com.pririnia.hudo.Utils.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs of issue 8, part 1: the notification list and system notifications. */
public class NotificationsTest extends HudoTest {

    /**
     * The id is used as the document id and in the title and message, so "new" gives "Tnew" and
     * "Mnew". The optional arguments are key and value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> notification(String id, String userId, long timestamp, Object... more) {
        Map<String, Object> data = new HashMap<>();
        data.put("title", "T" + id);
        data.put("message", "M" + id);
        data.put("userId", userId);
        data.put("timestamp", timestamp);
        for (int i = 0; i < more.length; i += 2) data.put((String) more[i], more[i + 1]);
        db().collection("notifications").document(id).set(data);
        return data;
    }

    private static boolean isBold(TextView text) {
        // A title counts as bold if its paint uses fake bold or its typeface has the BOLD style
        // bit.
        return text.getPaint().isFakeBoldText() || (text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0);
    }

    private static List<String> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        // Every notification the shadow manager has recorded, in its own order.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void listShowsOwnAndAllNewestFirstAndMarksThemRead() {
        // The user's own notification is at 100, "all" ones at 300 and at 200 (already read by
        // this user), and another user's at 400.
        String uid = signIn("+919876543210");
        Map<String, Object> readByMe = new HashMap<>();
        readByMe.put(uid, true);
        notification("old", uid, 100);
        notification("new", "all", 300);
        notification("read", "all", 200, "readBy", readByMe);
        notification("other", "someoneElse", 400);

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerNotifications);
        // The activity is never made visible, so the list is measured and laid out by hand at 1080
        // x 1920 to create its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Three rows: the other user's notification is left out.
        assertEquals(3, list.getChildCount());
        // Rows run newest first (300, 200, 100); only the row this user had already read is shown
        // in normal weight.
        String[] titles = {"Tnew", "Tread", "Told"};
        boolean[] bold = {true, false, true};
        for (int i = 0; i < 3; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.notifTitle);
            assertEquals(titles[i], title.getText().toString());
            assertEquals(bold[i], isBold(title));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.textEmpty).getVisibility());
        // Opening the screen marks every listed notification read for this user in the store,
        // while the rows keep the state they loaded with.
        for (String id : Arrays.asList("old", "new", "read")) {
            assertEquals(true, ((Map<?, ?>) doc("notifications", id).get("readBy")).get(uid));
        }
        // The other user's document gets no readBy map.
        assertNull(doc("notifications", "other").get("readBy"));

        // A tap marks the row read at once, through the notification's document id.
        list.setItemAnimator(null);
        list.getChildAt(0).performClick();
        idle();
        list.layout(0, 0, 1080, 1920);
        TextView first = list.getChildAt(0).findViewById(R.id.notifTitle);
        assertFalse(isBold(first));
        // Read rows are drawn at half opacity.
        assertEquals(0.5f, list.getChildAt(0).getAlpha(), 0.001f);
    }

    @Test
    public void inAppDeliveryShowsItsToastAndEmptyListSaysSo() {
        String uid = signIn("+919876543210");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        idle();
        TextView emptyText = activity.findViewById(R.id.textEmpty);
        assertEquals(View.VISIBLE, emptyText.getVisibility());
        assertEquals("No notifications available", emptyText.getText().toString());
        assertNull(ShadowToast.getLatestToast());

        // Only a document whose delivery list includes "in_app" is toasted, as its title and
        // message on two lines.
        notification("plain", uid, 100, "delivery", Arrays.asList("push"));
        notification("inApp", "all", 200, "delivery", Arrays.asList("push", "in_app"));
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("TinApp\nMinApp", ShadowToast.getTextOfLatestToast());
        // Opened again, the screen toasts none of the notifications that already exist.
        Robolectric.buildActivity(NotificationActivity.class).setup();
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void mainPostsASystemNotificationForEachNewDocumentForItsUserOrAll() {
        // A document that exists before MainActivity starts must not be posted.
        notification("old", "all", 50);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(posted().isEmpty());
        notification("n1", "all", 100);
        notification("theirs", "someoneElse", 150);
        idle();
        // Only the new "all" notification is posted; the one for another user is not.
        assertEquals(Arrays.asList("Tn1|Mn1"), posted());
        // After the activity is destroyed, its listener must stop posting.
        main.destroy();
        notification("n2", "all", 200);
        idle();
        assertEquals(1, posted().size());
    }

    @Test
    public void messagingServicePostsUnreadStoredNotificationAndStoresToken() throws Exception {
        String uid = signIn("+919876543210");
        Map<String, Object> readByMe = new HashMap<>();
        readByMe.put(uid, true);
        Map<String, Object> notReadByMe = new HashMap<>();
        notReadByMe.put(uid, false);
        notification("read", "all", 100, "readBy", readByMe);
        // One notification is already read by this user and one is marked false for them.
        notification("unread", uid, 200, "readBy", notReadByMe);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        for (String id : Arrays.asList("read", "unread")) {
            // The message carries only the document id; the service loads the title and text from
            // the store.
            service.onMessageReceived(new RemoteMessage.Builder("hudo@fcm.googleapis.com")
                    .addData("notificationId", id).build());
            idle();
        }
        assertEquals(Arrays.asList("Tunread|Munread"), posted());
        // Every posted notification opens the app when tapped, not only the first.
        for (int i = 0; i < 2; i++) {
            service.onMessageReceived(new RemoteMessage.Builder("hudo@fcm.googleapis.com")
                    .addData("notificationId", "unread").build());
            idleFor(1000);
            // Sending the first posted notification's content intent throws if that intent can no
            // longer be sent.
            shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().get(0).contentIntent.send();
        }

        service.onNewToken("token-1");
        idle();
        // A token for a user without a users document does not create one.
        assertFalse(doc("users", uid).exists());
        Map<String, Object> user = new HashMap<>();
        user.put("phone", "+919876543210");
        db().collection("users").document(uid).set(user);
        service.onNewToken("token-2");
        idle();
        // Once the document exists, the token is written to it and its phone field stays in place.
        assertEquals("token-2", doc("users", uid).getString("fcmToken"));
        assertEquals("+919876543210", doc("users", uid).getString("phone"));
    }
}
