/*
 * Tests the first-run entry screen, the permission screen, the main activity's bottom navigation
 * and toolbar bell, and phone sign-in and log-off through the login and code bottom sheets. The
 * tests share the UserPrefs preferences, which the entry screen fills and log-off empties, and
 * notification documents written by notification(), which the bell counts. Screens are built with
 * Robolectric controllers, and where each screen leads is read from the shadow's queue of started
 * activities.
 */
package com.pririnia.hudo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pririnia.hudo.Activity.MainActivity;
import com.pririnia.hudo.Activity.NotificationActivity;
import com.pririnia.hudo.Activity.PermissionActivity;
import com.pririnia.hudo.Activity.UserAppEntryActivity;
import com.pririnia.hudo.Fragment.AssetsFragment;
import com.pririnia.hudo.Fragment.BadgeFragment;
import com.pririnia.hudo.Fragment.HomeFragment;
import com.pririnia.hudo.Fragment.OrderFragment;
import com.pririnia.hudo.Fragment.TradeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Jobs of issue 8, part 1: first run, permissions, the main screen, signing in and off. */
public class EntryAndMainTest extends HudoTest {

    /**
     * This is the preferences file the entry screen fills and log-off empties; an empty map means
     * nothing has been saved.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Takes the next started activity off the shadow's queue, so two calls on one activity read
     * two different starts; null means none was started.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Writes a notification document whose title and message derive from the id, so id n1 gives
     * Tn1 and Mn1. userId picks the audience, either a uid or all; readBy, when given, maps uids
     * to whether each has read it.
     */
    private static void notification(String id, String userId, long timestamp, Map<String, Object> readBy) {
        Map<String, Object> data = new HashMap<>();
        data.put("title", "T" + id);
        data.put("message", "M" + id);
        data.put("userId", userId);
        data.put("timestamp", timestamp);
        if (readBy != null) data.put("readBy", readBy);
        db().collection("notifications").document(id).set(data);
    }

    @Test
    public void firstRunSavesTheUserAndOpensPermissions() {
        UserAppEntryActivity entry = Robolectric.buildActivity(UserAppEntryActivity.class).setup().get();
        EditText name = entry.findViewById(R.id.loginPageUserName);
        EditText phone = entry.findViewById(R.id.loginPagePhoneNumber);
        View submit = entry.findViewById(R.id.loginPageSubmit);

        // The username fails on its underscore while the phone is valid, then the phone fails on
        // its leading 5 while the username is valid, so each rule is checked alone.
        name.setText("ab_cdefgh");
        phone.setText("9876543210");
        submit.performClick();
        assertEquals("Enter a valid username (8–20 alphanumeric characters)", name.getError().toString());
        name.setText("abcdefgh1");
        phone.setText("5876543210");
        submit.performClick();
        assertEquals("Enter a valid 10-digit phone number", phone.getError().toString());
        // Even after a 2.5 s wait, the refused submits have saved nothing and started nothing.
        idleFor(2500);
        assertTrue(prefs().getAll().isEmpty());
        assertNull(shadowOf(entry).getNextStartedActivity());

        phone.setText("9876543210");
        submit.performClick();
        // A valid submit saves at once: the first-time flag as false, the username, and the number
        // with the +91 prefix of the spinner's default choice.
        assertFalse(prefs().getBoolean("isFirstTimeUser", true));
        assertEquals("abcdefgh1", prefs().getString("username", null));
        assertEquals("+919876543210", prefs().getString("userPhone", null));
        // The permission screen is started only after a delay. Nothing is started at the moment of
        // the click; after 2 s it has been started and the entry screen is finishing.
        assertNull(shadowOf(entry).getNextStartedActivity());
        idleFor(2000);
        assertEquals(PermissionActivity.class.getName(), nextStarted(entry));
        assertTrue(entry.isFinishing());

        // Once the flag is false, a new entry screen goes to permissions during setup itself.
        UserAppEntryActivity later = Robolectric.buildActivity(UserAppEntryActivity.class).setup().get();
        assertEquals(PermissionActivity.class.getName(), nextStarted(later));
        assertTrue(later.isFinishing());
        // No log line may contain part of the entered phone number or username.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("876543210") || item.msg.contains("cdefgh"));
        }
    }

    @Test
    public void otherCountryCodesTakeTheirOwnNumbers() {
        // Spinner position 1 gives the +1 prefix, and the ten digits are stored after it.
        UserAppEntryActivity entry = Robolectric.buildActivity(UserAppEntryActivity.class).setup().get();
        ((EditText) entry.findViewById(R.id.loginPageUserName)).setText("abcdefgh1");
        ((Spinner) entry.findViewById(R.id.spinnerCountryCode)).setSelection(1);
        ((EditText) entry.findViewById(R.id.loginPagePhoneNumber)).setText("2125550123");
        entry.findViewById(R.id.loginPageSubmit).performClick();
        assertEquals("+12125550123", prefs().getString("userPhone", null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // On the login sheet, position 3 gives +61 and a nine-digit number is accepted. The first
        // PhoneAuth log entry names the full number the code was requested for.
        Fragment login = openLogin(main);
        ((EditText) login.getView().findViewById(R.id.loginPageUserName)).setText("trader_01");
        ((Spinner) login.getView().findViewById(R.id.spinnerCountryCode)).setSelection(3);
        ((EditText) login.getView().findViewById(R.id.loginPagePhoneNumber)).setText("412345678");
        login.getView().findViewById(R.id.loginPageSubmit).performClick();
        idle();
        assertTrue(ShadowLog.getLogsForTag("PhoneAuth").get(0).msg.startsWith("Code for +61412345678:"));
    }

    @Test
    public void recreatedMainKeepsTheOpenTabOverTheWalletExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("openWalletTab", true).putExtra("pendingPaymentAmount", 500.0);
        // The intent asks for the wallet tab, but the user then switches to the badge tab; after
        // recreate() that tab must stay instead of the extras being applied again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        controller.get().findViewById(R.id.badge).performClick();
        idle();
        controller.recreate();
        idle();
        assertTrue(current(controller.get()) instanceof BadgeFragment);
    }

    /** Counts the bell's updates, as written to the crash log. */
    private static long bellUpdates() {
        // Counts the log lines tagged Crashlytics that start with Badge count updated; one is
        // written per bell update, so the count stands for the listener's callbacks.
        return ShadowLog.getLogsForTag("Crashlytics").stream().filter(l -> l.msg.startsWith("Badge count updated")).count();
    }

    @Test
    public void bellKeepsOneListenerWhenTheMenuIsRebuiltAndNoneOnceDestroyed() {
        // Rebuilding the menu must not add a second listener, so one new notification gives
        // exactly one update. After destroy(), another notification gives none.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().invalidateOptionsMenu();
        idle();
        // Logs are cleared after setup so only updates caused by the notifications below are
        // counted.
        ShadowLog.clear();
        notification("n1", "all", 1, null);
        idle();
        assertEquals(1, bellUpdates());
        controller.destroy();
        notification("n2", "all", 2, null);
        idle();
        assertEquals(1, bellUpdates());
    }

    @Test
    public void permissionsAskedThenMainOpensGrantedOrDenied() {
        // Both runs request fine location and contacts. The first grants both and the second
        // denies contacts; either way a toast reports the outcome and MainActivity starts.
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS};
        int[][] answers = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED},
                {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}};
        String[] toasts = {"Permissions Granted!", "Permissions Denied! Some features may not work."};
        for (int i = 0; i < 2; i++) {
            PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(asked), Arrays.asList(request.requestedPermissions));
            // Under Robolectric the permission request also appears as a started activity with the
            // request-permissions action. Popping it here leaves MainActivity as the next start
            // after the result.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
            activity.onRequestPermissionsResult(request.requestCode, asked, answers[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(MainActivity.class.getName(), nextStarted(activity));
        }

        // With both permissions already granted, no request is made and MainActivity starts
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), nextStarted(granted));
    }

    @Test
    public void mainShowsHomeAndOpensEachBottomItem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(current(main) instanceof HomeFragment);
        // The sequence visits every other tab and ends on home, so leaving and coming back to home
        // is covered too.
        int[] items = {R.id.badge, R.id.trade, R.id.order, R.id.assets, R.id.home};
        Class<?>[] shown = {BadgeFragment.class, TradeFragment.class, OrderFragment.class,
                AssetsFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            idle();
            assertEquals(shown[i], current(main).getClass());
        }

        Toolbar toolbar = main.findViewById(R.id.mainActivityToolBar);
        assertNotNull(toolbar.getMenu().findItem(R.id.login));
        // The bell is the notification item's action view; clicking it opens NotificationActivity.
        toolbar.getMenu().findItem(R.id.notification).getActionView().performClick();
        assertEquals(NotificationActivity.class.getName(), nextStarted(main));
    }

    /** Draws the main screen to target/main-screen.png and tells its icons and the checked label apart by colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainScreenIconsAndCheckedLabelHaveTheirOwnColours() throws Exception {
        // The screen is drawn with native graphics so real pixel colours can be sampled; the PNG
        // is kept for inspection.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Seven views are sampled: the bell, login and the five bottom icons. A set of size 7
        // means no two sampled centre pixels share a colour.
        Set<Integer> colours = new HashSet<>();
        colours.add(centreColour(shot, main.findViewById(R.id.ivNotification)));
        colours.add(centreColour(shot, main.findViewById(R.id.login)));
        int[] items = {R.id.home, R.id.badge, R.id.trade, R.id.order, R.id.assets};
        for (int item : items) {
            colours.add(centreColour(shot, main.findViewById(item).findViewById(
                    com.google.android.material.R.id.navigation_bar_item_icon_view)));
        }
        assertEquals(7, colours.size());
        // The checked home tab shows its large label, and no unchecked tab's small label may have
        // that text colour.
        int checked = ((TextView) main.findViewById(R.id.home).findViewById(
                com.google.android.material.R.id.navigation_bar_item_large_label_view)).getCurrentTextColor();
        for (int item : Arrays.copyOfRange(items, 1, items.length)) {
            assertNotEquals(checked, ((TextView) main.findViewById(item).findViewById(
                    com.google.android.material.R.id.navigation_bar_item_small_label_view)).getCurrentTextColor());
        }
    }

    /**
     * Samples the pixel at the view's centre in window coordinates. These match the bitmap's
     * coordinates because the bitmap was drawn from the decor view.
     */
    private static int centreColour(Bitmap shot, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return shot.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    @Test
    public void bellCountsUnreadForThisUserAndAll() {
        // Of the four notifications, mine targets the uid with no readBy; forAll is marked unread
        // for this uid, and being read by someone else does not count; read is already read by
        // this uid; other is for a different user. Only mine and forAll count, so the badge shows
        // 2.
        String uid = signIn("+919876543210");
        Map<String, Object> readByMe = new HashMap<>();
        readByMe.put(uid, true);
        Map<String, Object> notReadByMe = new HashMap<>();
        notReadByMe.put(uid, false);
        notReadByMe.put("someoneElse", true);
        notification("mine", uid, 1, null);
        notification("forAll", "all", 2, notReadByMe);
        notification("read", "all", 3, readByMe);
        notification("other", "someoneElse", 4, null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Toolbar toolbar = main.findViewById(R.id.mainActivityToolBar);
        TextView badge = toolbar.getMenu().findItem(R.id.notification).getActionView().findViewById(R.id.tvBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // 98 more for all bring the unread count to 100, which shows as 99+.
        for (int i = 0; i < 98; i++) notification("n" + i, "all", 10 + i, null);
        idle();
        assertEquals("99+", badge.getText().toString());

        // Every notification for this uid or all is marked read by updating readBy with a dotted
        // path to the uid's entry. With no unread left, the bell's badge is hidden rather than
        // showing 0.
        db().collection("notifications").whereIn("userId", Arrays.asList(uid, "all")).get()
                .addOnSuccessListener(all -> {
                    for (DocumentSnapshot doc : all.getDocuments()) doc.getReference().update("readBy." + uid, true);
                });
        idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void walletExtrasOpenAssetsOnItsWalletTab() {
        // The extras carry a pending payment for a badge, and openWalletTab makes main open the
        // assets screen on page 1 of its pager, with the bottom bar on assets.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("openWalletTab", true)
                .putExtra("pendingPaymentAmount", 500.0)
                .putExtra("badgeId", "b1")
                .putExtra("badgeName", "Badge")
                .putExtra("badgeCode", "BDG")
                .putExtra("isFundingPayment", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        Fragment assets = current(main);
        assertTrue(assets instanceof AssetsFragment);
        assertEquals(1, ((ViewPager2) assets.getView().findViewById(R.id.assetsViewPager)).getCurrentItem());
        assertEquals(R.id.assets, ((com.google.android.material.bottomnavigation.BottomNavigationView)
                main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    @Test
    public void signInWithTheSentCodeThenAgainAndLogOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Fragment login = openLogin(main);
        EditText name = login.getView().findViewById(R.id.loginPageUserName);
        EditText phone = login.getView().findViewById(R.id.loginPagePhoneNumber);
        View submit = login.getView().findViewById(R.id.loginPageSubmit);

        // A three-character name is refused with the 6-character minimum, then a nine-digit number
        // is refused; the code sheet opens for neither.
        name.setText("abc");
        phone.setText("9876543210");
        submit.performClick();
        assertEquals("At least 6 characters", name.getError().toString());
        name.setText("trader_01");
        phone.setText("987654321");
        submit.performClick();
        assertEquals("Enter a valid 10-digit Indian phone number", phone.getError().toString());
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("OTPBottomSheet"));

        phone.setText("9876543210");
        submit.performClick();
        idle();
        Fragment otp = main.getSupportFragmentManager().findFragmentByTag("OTPBottomSheet");
        EditText code = otp.getView().findViewById(R.id.badgeOTPEditText);
        View verify = otp.getView().findViewById(R.id.otpPageSubmit);
        String sent = lastSentCode();
        code.setText("12345");
        verify.performClick();
        assertEquals("OTP must be 6 digits", code.getError().toString());
        // The wrong code comes from the sent one: add 1, wrap at 1,000,000 and pad to six digits,
        // so 999999 becomes 000000. It is always six digits and never equal to the sent code.
        code.setText(String.format(Locale.ROOT, "%06d", (Integer.parseInt(sent) + 1) % 1_000_000));
        verify.performClick();
        idle();
        assertEquals("Verification failed: The verification code is invalid", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        code.setText(sent);
        verify.performClick();
        idle();
        // With the right code the user is signed in, and a users document keyed by uid holds the
        // phone number and the name typed on the sheet.
        assertEquals("Login successful!", ShadowToast.getTextOfLatestToast());
        assertEquals("+919876543210", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        DocumentSnapshot user = doc("users", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("+919876543210", user.getString("phone"));
        assertEquals("trader_01", user.getString("userName"));

        // Opening login again while signed in only reports the current number, and the session
        // stays.
        login = openLogin(main);
        ((EditText) login.getView().findViewById(R.id.loginPageUserName)).setText("trader_01");
        ((EditText) login.getView().findViewById(R.id.loginPagePhoneNumber)).setText("9876543210");
        login.getView().findViewById(R.id.loginPageSubmit).performClick();
        idle();
        assertEquals("Already logged in as +919876543210", ShadowToast.getTextOfLatestToast());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // The preferences are filled first so that log-off can be seen emptying them. Log-off is a
        // long click; it signs out and starts the entry screen.
        prefs().edit().putBoolean("isFirstTimeUser", false).putString("username", "trader_01").apply();
        login = openLogin(main);
        login.getView().findViewById(R.id.logOffButton).performLongClick();
        idle();
        assertTrue(prefs().getAll().isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(UserAppEntryActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void signingInOnTheOpenMainScreenReadsHomeAndBellForTheUser() {
        // signIn followed by signOut fixes a uid for this number while main starts signed out. The
        // stored users document has joinedAt and fcmToken, which signing in must keep while adding
        // userName.
        String uid = signIn("+919876543210");
        FirebaseAuth.getInstance().signOut();
        Map<String, Object> stored = new HashMap<>();
        stored.put("joinedAt", 5L);
        stored.put("fcmToken", "token-1");
        db().collection("users").document(uid).set(stored);
        db().collection("wallets").document("+919876543210").set(Collections.singletonMap("balance", 250.0));
        notification("forAll", "all", 1, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TextView bell = ((Toolbar) main.findViewById(R.id.mainActivityToolBar)).getMenu()
                .findItem(R.id.notification).getActionView().findViewById(R.id.tvBadge);
        // While signed out, home shows no balance and the bell counts only the notification for
        // all.
        assertEquals("Wallet: Not Logged In", text(current(main).getView(), R.id.tvWalletBalance));
        assertEquals("1", bell.getText().toString());

        Fragment login = openLogin(main);
        ((EditText) login.getView().findViewById(R.id.loginPageUserName)).setText("trader_01");
        ((EditText) login.getView().findViewById(R.id.loginPagePhoneNumber)).setText("9876543210");
        login.getView().findViewById(R.id.loginPageSubmit).performClick();
        idle();
        Fragment otp = main.getSupportFragmentManager().findFragmentByTag("OTPBottomSheet");
        ((EditText) otp.getView().findViewById(R.id.badgeOTPEditText)).setText(lastSentCode());
        otp.getView().findViewById(R.id.otpPageSubmit).performClick();
        idle();

        // After signing in through the sheet, home reads the wallet document keyed by the phone
        // number and shows its balance in rupees with two decimals.
        assertEquals("Wallet: ₹250.00", text(current(main).getView(), R.id.tvWalletBalance));
        DocumentSnapshot user = doc("users", uid);
        assertEquals("trader_01", user.getString("userName"));
        assertEquals(5L, user.get("joinedAt"));
        assertEquals("token-1", user.getString("fcmToken"));
        // A notification for this uid raises the count to 2, while the two addressed to guest
        // leave it unchanged, so the bell now counts for the signed-in user.
        notification("mine", FirebaseAuth.getInstance().getCurrentUser().getUid(), 2, null);
        idle();
        assertEquals("2", bell.getText().toString());
        notification("guest1", "guest", 3, null);
        notification("guest2", "guest", 4, null);
        idle();
        assertEquals("2", bell.getText().toString());
    }

    @Test
    public void closingTheCodeSheetBeforeTheCodeArrivesLetsLoginBeRetried() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Fragment login = openLogin(main);
        ((EditText) login.getView().findViewById(R.id.loginPageUserName)).setText("trader_01");
        ((EditText) login.getView().findViewById(R.id.loginPagePhoneNumber)).setText("9876543210");
        TextView submit = login.getView().findViewById(R.id.loginPageSubmit);
        submit.performClick();
        // Pending transactions are run so the sheet exists to be found, and again after dismiss()
        // so that the dismissal completes before idle().
        main.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OTPBottomSheet")).dismiss();
        main.getSupportFragmentManager().executePendingTransactions();
        idle();
        // Because the sheet is dismissed before idle(), no code has arrived yet; the button must
        // still come back enabled with its Submit label so login can be tried again.
        assertTrue(submit.isEnabled());
        assertEquals("Submit", submit.getText().toString());
    }

    /**
     * The fragment in the main container is the screen of the open tab.
     */
    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Fragment openLogin(MainActivity main) {
        // The login bottom sheet is opened through the toolbar's login item and then found by its
        // tag.
        shadowOf(main).clickMenuItem(R.id.login);
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("LoginBottomSheet");
    }

}
