/*
 * Tests the app's call flows end to end against a StandInServer. These cover internet and GSM
 * calls from the dial pad and from contacts, the callback a GSM call goes through, free calls to
 * app users, the test call, incoming internet calls pushed by the server, interception of calls
 * dialled on the phone, a low balance, and the quality pinger. Each test signs in through signIn
 * and works the screens with tap, follow and waitFor, with ObviVioSdk acting as the far end of a
 * call. Private helpers set up the phone around the app: the telephony shadow for SIM and call
 * state, a contacts provider, ordered outgoing-call broadcasts and the latest shown dialog.
 */
package com.jalrerix.roamer.calls;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.activities.main.MainPagerAdapter;
import com.jalrerix.roamer.calls.interception.CallInterceptActivity;
import com.jalrerix.roamer.calls.regular.CallingActivity;
import com.jalrerix.roamer.calls.voip.VoIPCallActivity;
import com.jalrerix.roamer.main.MainScreenTest;
import com.jalrerix.roamer.push.PushTest;
import com.jalrerix.roamer.server.MainEndpoints;
import com.jalrerix.roamer.server.StandInServer;
import com.jalrerix.roamer.tools.Pinger;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.SimUtils;
import com.obvivio.ObviVioSdk;
import com.obvivio.util.AudioBitrateAdjust;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class CallsTest extends AppTestBase {

    /**
     * The full number that signIn("ES", "34", "600111333") registers with, so server.account(HOME)
     * is the signed-in user's account.
     */
    static final String HOME = "34600111333";
    /**
     * Kept with its plus sign. The server records it as 4930123456, and the dialler intent carries
     * it as tel:%2B4930123456.
     */
    static final String BERLIN = "+4930123456";

    /** AppTestBase's reset leaves SimUtils on an earlier test's context. */
    @Before
    public void forgetEarlierPhone() throws Exception {
        // Runs after AppTestBase.startServer, since JUnit runs superclass @Before methods first,
        // so this nulling comes after the base reset and before the test body.
        Field context = SimUtils.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
    }

    @After
    public void stopPush() {
        // Runs before AppTestBase.stopServer, since JUnit runs subclass @After methods first, so
        // the push service stops while the server is still up.
        PushTest.stopService();
    }

    @Test
    public void theDialPadOffersTheWaysToCallAndPlacesTheChosenOne() throws Exception {
        // A ready SIM in Spain on a Spanish network, set before sign-in.
        phoneIn("es");
        server.account(HOME).balance = 5000;
        Activity main = signIn("ES", "34", "600111333");

        dial(main, BERLIN);
        // The two options are adjacent shown text views, in that order, in the dialog.
        assertTrue(dialogText().contains("Internet call\nGSM call"));
        tap(dialog(), "Internet call");

        // The dialog's tap made the main screen start the call screen, so follow starts it from
        // main.
        Activity call = follow(main);
        assertTrue(call instanceof VoIPCallActivity);
        assertTrue(screenText(call).contains("+4930123456\nCalling…"));
    }

    @Test
    public void aGsmCallFromAContactGoesThroughTheServersCallbackWhichThePhoneAnswers() throws Exception {
        phoneIn("es");
        addPhoneContact("Hans Berg", BERLIN);
        StandInServer.Account account = server.account(HOME);
        account.balance = 5000;
        Activity contact = openContact(signIn("ES", "34", "600111333"), "Hans Berg");
        // The price has to show before the GSM button is used.
        waitFor("the GSM price", () -> screenText(contact).contains("19.0c"));

        contact.findViewById(R.id.call_gsm_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so follow below still finds it.
        waitFor("the calling screen", () -> shadowOf(contact).peekNextStartedActivity() != null);
        final Activity calling = follow(contact);
        assertTrue(calling instanceof CallingActivity);
        assertTrue(screenText(calling).contains("Hans Berg\n" + BERLIN));

        // The server records each placed call; the last one is the call just made.
        MainEndpoints.Call placed = account.calls.get(account.calls.size() - 1);
        assertEquals("4930123456", placed.number);
        // 190 is charged, and the balance falls by the same amount, from 5000 to 4810.
        assertEquals(150 + 40, placed.cost);
        assertEquals(5000 - 190, account.balance);

        // The screen silences the ringer and answers the server's callback when it rings.
        final AudioManager audio = (AudioManager) calling.getSystemService(Context.AUDIO_SERVICE);
        // The ringer is silent while the screen waits for the callback.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // The callback rings and then goes off hook from the same caller number, in the order the
        // phone reports them.
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING, "+34910000000");
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+34910000000");
        // Answering goes through an intent aimed at the phone's dialler package.
        assertEquals("com.google.android.dialer", shadowOf(calling).getNextStartedActivity().getPackage());
        waitFor("the ringer back", () -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        waitFor("the calling screen to close", calling::isFinishing);
    }

    @Test
    public void aGsmCallWithoutAReadySimTellsThatMobileCallsAreNotAvailable() throws Exception {
        // There is no phoneIn here, so the telephony shadow's SIM state is not set ready.
        addPhoneContact("Hans Berg", BERLIN);
        server.account(HOME).balance = 5000;
        Activity contact = openContact(signIn("ES", "34", "600111333"), "Hans Berg");

        contact.findViewById(R.id.call_gsm_button).performClick();
        assertTrue(dialogText().contains("Mobile calls not available"));
        // The dialog comes from the app alone: the server has no call for the account.
        assertTrue(server.account(HOME).calls.isEmpty());
    }

    @Test
    public void theClosedCallScreenStopsItsDotAnimation() throws Exception {
        phoneIn("es");
        server.account(HOME).balance = 5000;
        Activity main = signIn("ES", "34", "600111333");
        dial(main, BERLIN);
        tap(dialog(), "Internet call");
        // Built with its own controller rather than through start, so the test can drive pause,
        // stop and destroy itself.
        ActivityController<VoIPCallActivity> call = Robolectric.buildActivity(VoIPCallActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        tap(call.get(), "End call");
        waitFor("the call screen to close", call.get()::isFinishing);
        call.pause().stop().destroy();

        // mAnimationTimer is read by reflection. Timer.schedule throws IllegalStateException once
        // the timer is cancelled, so scheduling an empty task tells whether it still runs. fail
        // throws AssertionError, which the catch below does not take.
        Field dots = VoIPCallActivity.class.getDeclaredField("mAnimationTimer");
        dots.setAccessible(true);
        try {
            ((Timer) dots.get(call.get())).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the dot animation's timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    /** The adjustment of the call's audio bitrate is started again for the same call. */
    @Test
    public void theBitrateAdjustmentStartsAgainForTheSameCall() {
        // The Opus bounds, 8 and 32, go into the debug preferences before the adjuster is built.
        DebugPreferences debug = new DebugPreferences();
        debug.OPUS_MIN.set(8);
        debug.OPUS_MAX.set(32);
        AudioBitrateAdjust adjust = new AudioBitrateAdjust(new ObviVioSdk(RuntimeEnvironment.getApplication()));

        // The same call id, 1, is passed twice, then stopAll is called; the test passes when none
        // of these throws.
        adjust.startAdjust(1);
        adjust.startAdjust(1);
        adjust.stopAll();
    }

    @Test
    public void aFreeCallToAContactWhoUsesTheAppNeedsNoCredit() throws Exception {
        // Only Anna's number gets an account with a secret. Her contact is stored with spaces, and
        // the call screen later shows it as +34611222333.
        server.account("34611222333").secret = "signed in on Anna's phone";
        addPhoneContact("Anna Smith", "+34 611 222 333");
        final Activity contact = openContact(signIn("ES", "34", "600111333"), "Anna Smith");

        // The wait lets the free-call option appear before it is tapped.
        waitFor("the app user's free call", () -> findShown(contact.getWindow().getDecorView(), "Free call") != null);
        tap(contact, "Free call");
        Activity call = follow(contact);
        assertTrue(call instanceof VoIPCallActivity);
        assertTrue(screenText(call).contains("Anna Smith\n+34611222333\nCalling…"));
    }

    @Test
    public void theTestCallConnectsCountsSendsTonesAndHangsUp() throws Exception {
        server.account(HOME).balance = 5000;
        Activity main = signIn("ES", "34", "600111333");
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(MainPagerAdapter.TAB_ROAMER).select();
        tap(main, "Settings");
        Activity settings = follow(main);
        // Both texts are tapped on the same settings screen; only the test call starts another
        // screen.
        tap(settings, "More call settings");
        tap(settings, "Test call");
        final Activity call = follow(settings);
        assertTrue(screenText(call).contains("Test call\nCalling…"));
        // A notification whose channel exists is up while the call runs; the last assertion checks
        // that it is gone once the call ends.
        assertTrue(callNotified());

        // ObviVioSdk plays the far end: it answers here, and it records the tones it hears.
        ObviVioSdk.farEndAnswers();
        waitFor("the timer to move", () -> screenText(call).contains("Talking\n00:01"));
        tap(call, "5");
        // Tones add up in order: after 5 and # the far end has heard "5#".
        waitFor("the tone", () -> ObviVioSdk.farEndHeard().equals("5"));
        tap(call, "#");
        waitFor("the tones", () -> ObviVioSdk.farEndHeard().equals("5#"));
        waitFor("the quality", () -> screenText(call).contains("Excellent connection"));

        tap(call, "End call");
        waitFor("the call to end", () -> screenText(call).contains("Call ended"));
        waitFor("the call screen to close", call::isFinishing);
        assertFalse(callNotified());
    }

    @Test
    public void anInternetCallComesInAndIsDeclinedOrAnswered() throws Exception {
        signIn("ES", "34", "600111333");
        final StandInServer.Account me = server.account(HOME);
        // runStartedServices is called on every round of the wait. The wait ends when the server
        // sees this account's push connection.
        waitFor("the push connection", () -> PushTest.runStartedServices() && server.push.isConnected(me));

        final Activity declined = ringIn(me);
        assertTrue(screenText(declined).contains("+4930123456\nIncoming call"));
        // 1f drags to the widget's right edge and declines; 0f below drags to the left edge and
        // answers.
        swipe(declined, 1f);
        waitFor("the call to end", () -> screenText(declined).contains("Call ended"));
        waitFor("the call screen to close", declined::isFinishing);

        final Activity answered = ringIn(me);
        swipe(answered, 0f);
        waitFor("the timer to move", () -> screenText(answered).contains("Talking\n00:01"));
        ObviVioSdk.farEndHangsUp();
        waitFor("the call to end", () -> screenText(answered).contains("Call ended"));
    }

    /** The server's push wakes the app for a call, and the SIP server rings it. */
    private Activity ringIn(StandInServer.Account me) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The push announces the call, and the SIP side then rings with BERLIN as the caller.
        server.push.callIncoming(me, BERLIN);
        ObviVioSdk.ringIn("sip:" + BERLIN + "@127.0.0.1");
        // The call screen is started from the application rather than from an activity, so the
        // application's shadow holds the intent.
        waitFor("the call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return start(shadowOf(app).getNextStartedActivity());
    }

    /** Drags the answer widget from its centre to the given fraction of its width. */
    private static void swipe(Activity call, float to) {
        View pad = call.findViewById(R.id.incomingCallWidget);
        // For a widget 400 wide, the drag goes from x 200 to x 400 at 1f, or to x 0 at 0f, both at
        // half its height.
        float y = pad.getHeight() / 2f;
        // There is only a down and an up, 10 ms apart, with no moves between.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, pad.getWidth() * to, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void anInternationalCallDialledOnThePhoneIsOfferedAgainAndGsmGoesThroughOnce() throws Exception {
        phoneIn("es");
        server.account(HOME).balance = 5000;
        signIn("ES", "34", "600111333");
        Application app = RuntimeEnvironment.getApplication();

        // null means the app took the call away from the broadcast; the interception screen is
        // started instead.
        assertNull(dialOnThePhone(BERLIN));
        waitFor("the interception", () -> shadowOf(app).peekNextStartedActivity() != null);
        Activity intercept = start(shadowOf(app).getNextStartedActivity());
        assertTrue(intercept instanceof CallInterceptActivity);
        tap(dialog(), "GSM call");

        Intent dialled = shadowOf(intercept).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialled.getAction());
        // The number reaches the dialler with its plus sign encoded.
        assertEquals("tel:" + BERLIN.replace("+", "%2B"), dialled.getDataString());
        assertTrue(intercept.isFinishing());
        // The next dial of the same number goes through unchanged, once; the one after is taken
        // again.
        assertEquals(BERLIN, dialOnThePhone(BERLIN));
        assertNull(dialOnThePhone(BERLIN));
    }

    @Test
    public void aPaidCallBeyondTheBalanceAsksToTopUp() throws Exception {
        // No balance is set for the account in this test.
        Activity main = signIn("ES", "34", "600111333");

        dial(main, BERLIN);
        assertTrue(dialogText().contains("Your balance is too low for this call. Please top up."));
        // No call screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The phone's address book holds the contact. */
    private static void addPhoneContact(String name, String number) {
        // MainScreenTest.PhoneContacts answers queries for ContactsContract.AUTHORITY and is
        // registered before the row is added.
        Robolectric.setupContentProvider(MainScreenTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        MainScreenTest.addPhoneContact(name, number);
    }

    /** The contacts tab, then the contact's details. */
    private static Activity openContact(final Activity main, final String name) throws Exception {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(MainPagerAdapter.TAB_CONTACTS).select();
        // The contact list fills after the tab is shown, so the name is awaited before it is
        // tapped.
        waitFor("the contact", () -> findShown(main.getWindow().getDecorView(), name) != null);
        tap(main, name);
        final Activity contact = follow(main);
        // The details screen fills in after start; the GSM button marks that it is ready.
        waitFor("the contact's number", () -> contact.findViewById(R.id.call_gsm_button) != null);
        return contact;
    }

    /** The phone has a ready SIM of that country, on a network of the same country. */
    private static void phoneIn(String iso) {
        shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony()).setSimCountryIso(iso);
        shadowOf(telephony()).setNetworkCountryIso(iso);
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The phone's own dialler places the number: returns the number the call goes on with. */
    private static String dialOnThePhone(String number) {
        // "none" stays only if the final receiver never runs. Otherwise it becomes the result data
        // the app's receivers left: the number if they let the call go on, null if they cleared
        // it.
        final String[] result = {"none"};
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // Ordered, with RESULT_OK and the number as initial result data. The receiver given here
        // runs last.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Delivers the broadcast to the app's receivers and then to the final one.
        shadowOf(getMainLooper()).idle();
        return result[0];
    }

    private static boolean callNotified() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 4 is looked up; it counts only if its channel is registered too.
        Notification call = shadowOf(manager).getNotification(4);
        return call != null && manager.getNotificationChannel(call.getChannelId()) != null;
    }

    /** Types the number on the dial pad tab and presses its call button. */
    private static void dial(Activity main, String number) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(MainPagerAdapter.TAB_DIALER).select();
        // Lets the dial pad page be built before its views are looked up.
        shadowOf(getMainLooper()).idle();
        ((TextView) main.findViewById(R.id.dialer_phone_number)).setText(number);
        main.findViewById(R.id.button_call).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aVoipHostThatCannotBeFoundLeavesLaterQualityChecksRunning() throws Exception {
        RoamerSipApplication app = (RoamerSipApplication) RuntimeEnvironment.getApplication();
        Pinger pinger = Pinger.getInstance(app);
        // A URL with no valid host is pinged first; the test then checks that later pings still
        // measure.
        User.getInstance().Preferences.VOIP_URL.set("[no such host");
        pinger.doPing();

        User.getInstance().Preferences.VOIP_URL.set("127.0.0.1");
        // Each round pings again, until the app reports a quality of 3.
        waitFor("a measured quality", () -> {
            pinger.doPing();
            return app.getSipNetworkQuality() == 3;
        });
    }

    private static View dialog() {
        // The latest dialog must be showing. Its decor view is what tap and shownTexts search.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static String dialogText() {
        // shownTexts rather than screenText, so rows outside the visible area count too.
        return shownTexts(dialog());
    }
}
