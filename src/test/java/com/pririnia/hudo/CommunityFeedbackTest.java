/*
 * Drives the community, feedback, reach-us and policies screens opened from the main screen's home
 * cards. It checks what each screen lists, its validation messages and what it writes to the
 * community_posts, feedback and client_badge_requests collections. Each test builds MainActivity
 * afresh through openCard, seeds or reads documents through the inherited db() and all(), and
 * reads list rows through row(). The phone-sized qualifier gives the RecyclerViews room to lay out
 * rows, so row text can be read.
 */
package com.pririnia.hudo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pririnia.hudo.Activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** On a phone-sized screen, so that list rows are laid out. */
@Config(qualifiers = "w411dp-h891dp")
public class CommunityFeedbackTest extends HudoTest {

    /**
     * The signed-in user's number; the community test expects it as a post's author name and the
     * feedback test expects it as the stored userPhoneNumber.
     */
    private static final String PHONE = "+919876543210";

    /** Starts the app's main screen and taps one of the home cards. */
    private static View openCard(int cardId) {
        // visible() attaches the window, so clicks and row layout behave as they do on a shown
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        // The opened screen replaces home in the same window, so the returned decor view is
        // searched for the opened screen's views as well.
        main.findViewById(cardId).performClick();
        idle();
        return main.getWindow().getDecorView();
    }

    /** Goes back from the opened card to the home screen. */
    private static void back(View screen) {
        ((FragmentActivity) screen.findViewById(R.id.fragment_container).getContext())
                .getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Reads the text of view textId inside the list item at position; position 0 is the top row.
     */
    private static String row(View screen, int listId, int position, int textId) {
        return text((RecyclerView) screen.findViewById(listId), position, textId);
    }

    /**
     * Goes through the real add-post flow: the floating button opens the dialog, content is typed,
     * and the positive button runs the dialog's own checks and its write.
     */
    private static void post(View screen, String content) {
        screen.findViewById(R.id.addPostFab).performClick();
        idle();
        // The dialog is taken as the most recently shown AlertDialog, so this relies on the
        // floating button having just opened one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etPostContent)).setText(content);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void communityListsPostsNewestFirstLiveAndAddsPosts() {
        signIn(PHONE);
        // A timestamp of 1 is older than anything written with the current time, so this seed
        // sorts below later posts.
        db().collection("community_posts").document("p1")
                .set(Map.of("userName", "+911111111111", "content", "First!", "timestamp", 1L));
        idle();
        View screen = openCard(R.id.communityCard);
        RecyclerView list = screen.findViewById(R.id.communityRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        // The surrounding spaces are deliberate: the list must show the trimmed text.
        post(screen, "  Hello all  ");
        assertEquals("Post added!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hello all", row(screen, R.id.communityRecyclerView, 0, R.id.postContent));
        // With a user signed in, the post's author name is that user's phone number.
        assertEquals(PHONE, row(screen, R.id.communityRecyclerView, 0, R.id.postUserName));
        assertEquals("First!", row(screen, R.id.communityRecyclerView, 1, R.id.postContent));

        // Another user's later post shows on top without reopening the screen.
        db().collection("community_posts").document("p3").set(Map.of("userName", "+912222222222",
                "content", "Later", "timestamp", System.currentTimeMillis() + 60_000));
        idle();
        // The post written a minute ahead of now comes from another writer, yet it appears at the
        // top on the already-open list, so the list updates live and sorts by timestamp, newest
        // first.
        assertEquals("Later", row(screen, R.id.communityRecyclerView, 0, R.id.postContent));

        // A post of spaces only is refused with a toast. The count stays at 3 (the seed, the
        // test's post and the later one), so nothing was written.
        post(screen, "   ");
        assertEquals("Content cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(3, all("community_posts").size());

        // After signing out, a post is still stored, with Unknown User as its author. The loop
        // matches on both fields instead of assuming any position in all().
        FirebaseAuth.getInstance().signOut();
        post(screen, "Anonymous note");
        boolean unknown = false;
        for (DocumentSnapshot d : all("community_posts")) {
            unknown |= "Anonymous note".equals(d.getString("content")) && "Unknown User".equals(d.getString("userName"));
        }
        assertTrue(unknown);
    }

    @Test
    public void feedbackIsStoredAndListedNewestFirst() {
        signIn(PHONE);
        // The seed comes from another number, so the later row check also shows the list is not
        // limited to the signed-in user's feedback.
        db().collection("feedback").document("f1").set(Map.of("message", "Older note", "timestamp", 1L,
                "userName", "Anonymous", "userPhoneNumber", "+911111111111"));
        idle();
        View screen = openCard(R.id.feedbackCard);
        EditText message = screen.findViewById(R.id.etFeedbackMessage);

        // Whitespace counts as empty: the field shows an error, and the collection still holds
        // only the seed.
        message.setText("   ");
        screen.findViewById(R.id.btnSubmitFeedback).performClick();
        idle();
        assertEquals("Please enter feedback", message.getError().toString());
        assertEquals(1, all("feedback").size());

        message.setText("Great app");
        screen.findViewById(R.id.btnSubmitFeedback).performClick();
        idle();
        assertEquals("Feedback submitted successfully!", ShadowToast.getTextOfLatestToast());
        // Besides the toast, a successful submit clears the field and shows a thank-you status.
        assertEquals("", message.getText().toString());
        assertEquals("Thank you for your feedback!",
                text(screen, R.id.tvFeedbackStatus));
        assertEquals("Great app", row(screen, R.id.rvFeedbackList, 0, R.id.tvFeedbackMessage));
        assertEquals("Older note", row(screen, R.id.rvFeedbackList, 1, R.id.tvFeedbackMessage));

        DocumentSnapshot mine = null;
        // The test's own document is found by its message. It stores the signed-in phone number,
        // while userName stays Anonymous.
        for (DocumentSnapshot d : all("feedback")) if ("Great app".equals(d.getString("message"))) mine = d;
        assertEquals(PHONE, mine.getString("userPhoneNumber"));
        assertEquals("Anonymous", mine.getString("userName"));
    }

    @Test
    public void communityAndFeedbackListsStopListeningOnceLeft() {
        // Each screen is opened and then left through the back stack while references to its list
        // are kept. Documents written after leaving must not reach those adapters, so both counts
        // stay at 0.
        View screen = openCard(R.id.communityCard);
        RecyclerView posts = screen.findViewById(R.id.communityRecyclerView);
        back(screen);
        // After back(), the home cards are in the same window again, so the feedback card is
        // clicked without rebuilding the activity.
        screen.findViewById(R.id.feedbackCard).performClick();
        idle();
        RecyclerView feedback = screen.findViewById(R.id.rvFeedbackList);
        back(screen);

        db().collection("community_posts").document("p1").set(Map.of("content", "Hi", "timestamp", 1L));
        db().collection("feedback").document("f1").set(Map.of("message", "Hi", "timestamp", 1L));
        idle();
        assertEquals(0, posts.getAdapter().getItemCount());
        assertEquals(0, feedback.getAdapter().getItemCount());
    }

    @Test
    public void reachUsValidatesEachFieldThenStoresTheRequest() {
        // Each submit corrects the field that failed last and leaves the next one invalid. The
        // errors therefore show that the fields are checked in the order name, email, phone,
        // details, website, and that each rule holds on its own.
        View screen = openCard(R.id.reachUsCard);
        EditText name = screen.findViewById(R.id.etName);
        EditText email = screen.findViewById(R.id.etEmail);
        EditText phone = screen.findViewById(R.id.etPhone);
        EditText details = screen.findViewById(R.id.etBadgeDetails);
        EditText website = screen.findViewById(R.id.etWebsite);
        View submit = screen.findViewById(R.id.btnSubmitBadge);

        // The two-word name with a one-letter second part is refused, and the three-word name is
        // accepted.
        name.setText("Ravi K");
        submit.performClick();
        assertEquals("Enter a valid name", name.getError().toString());
        name.setText("Ravi Kumar Sharma");
        email.setText("ravi@");
        submit.performClick();
        assertEquals("Enter a valid email", email.getError().toString());
        email.setText("ravi@example.com");
        // A ten-digit number starting with 5 is refused, and one starting with 9 is accepted.
        phone.setText("5876543210");
        submit.performClick();
        assertEquals("Enter a valid 10-digit Indian phone number", phone.getError().toString());
        phone.setText("9876543210");
        // The first details text has 17 characters, under the 20-character minimum in the message;
        // the replacement has 34.
        details.setText("A badge for chess");
        submit.performClick();
        assertEquals("Provide valid badge details (min 20 characters)", details.getError().toString());
        details.setText("A badge for our chess club members");
        website.setText("not a site");
        submit.performClick();
        assertEquals("Enter a valid website URL", website.getError().toString());
        // None of the failed submits wrote a request.
        idle();
        assertEquals(0, all("client_badge_requests").size());

        // An empty website passes, and the request stores it as an empty string.
        website.setText("");
        submit.performClick();
        idle();
        assertEquals("Request submitted successfully!", ShadowToast.getTextOfLatestToast());
        List<DocumentSnapshot> requests = all("client_badge_requests");
        assertEquals(1, requests.size());
        DocumentSnapshot request = requests.get(0);
        assertEquals("Ravi Kumar Sharma", request.getString("name"));
        assertEquals("ravi@example.com", request.getString("email"));
        assertEquals("9876543210", request.getString("phone"));
        assertEquals("A badge for our chess club members", request.getString("details"));
        assertEquals("", request.getString("website"));
        // After success, all five fields are cleared for the next request.
        for (EditText field : new EditText[]{name, email, phone, details, website}) {
            assertEquals("", field.getText().toString());
        }

        // Leaving before the write completes still shows its result.
        name.setText("Ravi Kumar Sharma");
        email.setText("ravi@example.com");
        phone.setText("9876543210");
        details.setText("A badge for our chess club members");
        // Toasts are reset so the final assertion can only see the toast from this submit.
        ShadowToast.reset();
        submit.performClick();
        // The screen is popped straight after the click, before idle(), so the write finishes
        // after the screen has gone; the success toast must still appear and the second request
        // must still be stored.
        back(screen);
        idle();
        assertEquals("Request submitted successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, all("client_badge_requests").size());
    }

    @Test
    public void eachPolicyCardOpensAndClosesOnArrowOrTitle() {
        // The twelve cards follow one naming pattern for content, arrow and title ids, so one loop
        // looks them all up by name.
        View screen = openCard(R.id.policiesCard);
        String[] cards = {"Privacy", "Security", "Child", "Gov", "Terms", "Dmca", "Contact", "Legal",
                "Responsibilities", "Payment", "Prohibited", "Analytics"};
        for (String card : cards) {
            TextView content = screen.findViewById(id("tv" + card + "Content"));
            View arrow = screen.findViewById(id("btn" + card + "Expand"));
            View title = screen.findViewById(id("tv" + card + "Title"));
            // Collapsed content shows 3 lines. Expanding sets max lines to Integer.MAX_VALUE,
            // clears the ellipsis and turns the arrow to 180 degrees; collapsing goes back to 3
            // lines and 0 degrees.
            assertEquals(card, 3, content.getMaxLines());

            arrow.performClick();
            idleFor(300);
            assertEquals(card, Integer.MAX_VALUE, content.getMaxLines());
            assertNull(card, content.getEllipsize());
            assertEquals(card, 180f, arrow.getRotation(), 0f);

            // The arrow and the title toggle the same state: the clicks alternate between them
            // (arrow then title, then title then arrow), so either one reverses the other.
            title.performClick();
            idleFor(300);
            assertEquals(card, 3, content.getMaxLines());
            assertEquals(card, 0f, arrow.getRotation(), 0f);

            title.performClick();
            idleFor(300);
            assertEquals(card, Integer.MAX_VALUE, content.getMaxLines());
            arrow.performClick();
            idleFor(300);
            assertEquals(card, 3, content.getMaxLines());
        }
    }

    /**
     * Resolves a view id from its resource name in the app package. getIdentifier returns 0 for an
     * unknown name, which would make findViewById return null for that card.
     */
    private static int id(String name) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", "com.pririnia.hudo");
    }
}
