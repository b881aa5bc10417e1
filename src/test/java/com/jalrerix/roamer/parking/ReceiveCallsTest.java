package com.jalrerix.roamer.parking;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.parking.ParkingManualActivity;
import com.jalrerix.roamer.activities.parking.ParkingManualDisableActivity;
import com.jalrerix.roamer.activities.parking.voicemail.VoiceMailSetupActivity;
import com.jalrerix.roamer.calls.voip.VoIPCallActivity;
import com.jalrerix.roamer.calls.voip.VoIPCallActivityToggles;
import com.jalrerix.roamer.server.ParkingEndpoints;
import com.jalrerix.roamer.server.StandInServer;
import com.jalrerix.roamer.user.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving calls abroad: parking (call forwarding to a proxy number), the incoming-call type,
 * the local SIM and voicemail, as a user runs them against the stand-in server. The phone's side
 * (dialling a forwarding code, the forwarding indicator) is played as the network would.
 */
public class ReceiveCallsTest extends AppTestBase {

    /**
     * The home number with its country code; signedIn drops the first two characters, so
     * "34600111222" signs in as "34" plus "600111222".
     */
    static final String HOME = "34600111222";
    /**
     * Seeded as the linked local SIM's number; screens and the clipboard show it with a leading
     * "+".
     */
    static final String LOCAL = "33612345678";

    private Context app;

    @Before
    public void app() {
        // Set before each test, so string lookups and the clipboard and telephony services come
        // from the current test's application.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void parksAutomatically() throws Exception {
        Activity settings = startParking(R.string.dialog_Automatic);
        // Passing true makes the network accept the dialled code and report forwarding on, the
        // successful path.
        networkDials(settings, true);

        returnTo(settings);

        StandInServer.Account a = server.account(HOME);
        // Parking counts as done only when the server holds status 2, the switch is on and no
        // ProgressDialog is still showing.
        waitFor("parked", () -> a.parkStatus == 2 && switchOf(settings).isChecked() && !spinner());
        // startParking seeded 5000, and the park must leave exactly 2010.
        assertEquals(2010, a.balance);
        // Formatting with an empty argument checks the paid-until label's own wording without the
        // value the app fills in.
        assertTrue(screenText(settings).contains(app.getString(R.string.park_paid_until, "")));
    }

    @Test
    public void forwardingThatDidNotWorkIsUndone() throws Exception {
        Activity settings = startParking(R.string.dialog_Automatic);
        // Only the code is read here: nothing is applied on the server and no indicator fires, so
        // forwarding never takes effect.
        dialled(settings);

        returnTo(settings);

        waitFor("the failure", () -> shownTexts(dialog()).contains(app.getString(R.string.dialog_forwarding_did_not_work_title)));
        click(dialog(), R.string.dialog_button_cancel);
        assertEquals(app.getString(R.string.error_1007), ShadowToast.getTextOfLatestToast());
        // The first dialled call consumed the forwarding intent, so this reads the next
        // ACTION_CALL, which must be "#21#".
        assertEquals("#21#", dialled(settings));
    }

    @Test
    public void parksManually() throws Exception {
        Activity manual = manualParkingScreen();
        // The server keeps the proxy without "+", while the screen and the clipboard show it
        // prefixed.
        String proxy = "+" + server.account(HOME).proxy;

        manual.findViewById(R.id.copy).performClick();
        assertEquals(proxy, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // The user forwards by hand before confirming, so the server already has forwarding when
        // validation runs.
        ParkingEndpoints.dial(server, HOME, "**21*" + proxy + "#");
        manual.findViewById(R.id.confirm).performClick();

        waitFor("parked", () -> manual.isFinishing() && server.account(HOME).parkStatus == 2);
    }

    @Test
    public void mainScreenReopensAParkLeftHalfway() throws Exception {
        parkedOnServer();
        // Overwrites the parked status with 1, the half-finished park this test covers.
        server.account(HOME).parkStatus = 1;
        Activity main = signedIn("fr");
        // The manual screen may be the activity sign-in returned or one that main started next, so
        // both count.
        waitFor("the manual screen", () -> main instanceof ParkingManualActivity || peek(main, ParkingManualActivity.class));
    }

    @Test
    public void validationGivesUpAfterItsLimitAndTheUserCancels() throws Exception {
        Activity manual = manualParkingScreen();

        // No forwarding code was applied on the server, so every validation attempt fails.
        manual.findViewById(R.id.confirm).performClick();
        waitFor("the checks to give up", () -> app.getString(R.string.error_1007).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(spinner());
        // After giving up, exactly 15 validation requests were served and no spinner remains.
        assertEquals(15, count("/park/validate"));

        manual.findViewById(R.id.cancel).performClick();
        click(dialog(), R.string.dialog_button_yes);
        waitFor("cancelled", () -> manual.isFinishing() && server.account(HOME).parkStatus == 0);
        // Cancelling clears the proxy on the server as well as resetting the status to 0.
        assertNull(server.account(HOME).proxy);
    }

    @Test
    public void aParkWithoutEnoughCreditNamesTheReason() throws Exception {
        // No balance is seeded here, unlike startParking's 5000, and the park must be refused with
        // error_6.
        Activity settings = openSettings(signedIn("es"), R.string.SETTINGS_RECEIVE_CALLS);
        toggle(settings);
        click(dialog(), R.string.dialog_button_proceed);
        click(dialog(), R.string.dialog_Automatic);

        waitFor("the reason", () -> app.getString(R.string.error_6).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.account(HOME).parkStatus);
    }

    @Test
    public void unparksAutomatically() throws Exception {
        parkedOnServer();
        Activity settings = openSettings(signedIn("fr"), R.string.SETTINGS_RECEIVE_CALLS);
        // The account is already parked, so the switch starts on and toggling it unparks; no
        // proceed dialog comes before the choice of way.
        toggle(settings);
        click(dialog(), R.string.dialog_Automatic);
        // Passing false reports the indicator off, as the network does after "#21#".
        assertEquals("#21#", networkDials(settings, false));

        returnTo(settings);

        waitFor("unparked", () -> server.account(HOME).parkStatus == 0 && !switchOf(settings).isChecked() && !spinner());
    }

    @Test
    public void unparksManually() throws Exception {
        parkedOnServer();
        Activity settings = openSettings(signedIn("fr"), R.string.SETTINGS_RECEIVE_CALLS);
        toggle(settings);
        click(dialog(), R.string.dialog_Manual);
        // peek waits without consuming the intent, leaving it for follow.
        waitFor("the manual screen", () -> peek(settings, ParkingManualDisableActivity.class));
        Activity manual = follow(settings);
        // The unparking description must name the home number with a "+".
        assertTrue(screenText(manual).contains(app.getString(R.string.parking_manual_unparking_title_description, "+" + HOME)));
        manual.findViewById(R.id.confirm).performClick();
        click(dialog(), R.string.dialog_button_yes);

        waitFor("unparked", () -> manual.isFinishing() && server.account(HOME).parkStatus == 0);
    }

    @Test
    public void choosesHowCallsComeInAndIsOfferedALocalSimForMobileOnly() throws Exception {
        parkedOnServer();
        Activity settings = openSettings(signedIn("fr"), R.string.SETTINGS_RECEIVE_CALLS);

        click(settings.getWindow().getDecorView(), R.string.SETTINGS_RECEIVE_CALLS_OVER_GSM_ONLY);
        // Choosing mobile only offers linking a local SIM, and that dialog's action leads to the
        // local SIM screen in its unlinked state.
        click(dialog(), R.string.DR_ACTION_LINK_SIM);
        waitFor("the local SIM screen", () -> screenText(settings).contains(app.getString(R.string.settings_local_sim_status_not_linked)));

        // Back returns to the receive-calls list before the other type is chosen.
        settings.onBackPressed();
        click(settings.getWindow().getDecorView(), R.string.SETTINGS_RECEIVE_CALLS_OVER_INTERNET_ONLY);
        // Choosing internet only must reach the server as incomingType 2.
        waitFor("the type on the server", () -> server.account(HOME).incomingType == 2);
    }

    @Test
    public void unlinksTheLocalSim() throws Exception {
        server.account(HOME).linkNumber = LOCAL;
        server.account(HOME).linkCountry = "FR";
        // The link is seeded before sign-in, so the local SIM screen shows it from the server.
        Activity settings = openSettings(signedIn("fr"), R.string.DR_ACTION_LINK_SIM);
        waitFor("the linked number", () -> screenText(settings).contains("+" + LOCAL));

        click(settings.getWindow().getDecorView(), R.string.foreign_number_copy_clipboard);
        assertEquals("+" + LOCAL, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // On this screen the switch unlinks, after a yes.
        toggle(settings);
        click(dialog(), R.string.dialog_button_yes);

        waitFor("unlinked", () -> screenText(settings).contains(app.getString(R.string.settings_local_sim_status_not_linked)));
        assertNull(server.account(HOME).linkNumber);
    }

    @Test
    public void setsUpVoicemailWhenParked() throws Exception {
        parkedOnServer();
        server.account(HOME).voicemail = false;
        server.account(HOME).email = null;
        server.account(HOME).balance = 5000;
        // The greeting starts set, so resetting to the default shows as the server's flag turning
        // false.
        server.account(HOME).greeting = true;
        signedIn("fr");
        // The park status must reach the app's preferences before launchApp, which is expected to
        // open voicemail setup for this account.
        waitFor("the account's park", () -> User.getInstance().Preferences.PARK_STATUS.get() == 2);
        Activity setup = launchApp();
        assertTrue(setup instanceof VoiceMailSetupActivity);

        ((EditText) setup.findViewById(R.id.email)).setText("me@example.org");
        setup.findViewById(R.id.button_enable).performClick();
        waitFor("the greeting step", () -> setup.findViewById(R.id.record) != null && !spinner());
        setup.findViewById(R.id.record).performClick();
        // Resetting to the default greeting clears the server's greeting flag.
        click(dialog(), R.string.VOICEMAIL_RESET_MESSAGE);
        waitFor("the default greeting", () -> !server.account(HOME).greeting);
        setup.findViewById(R.id.record).performClick();
        // Recording starts a VoIP call whose number extra must be "777".
        click(dialog(), R.string.voicemail_button_record);
        Intent call = shadowOf(setup).getNextStartedActivity();
        assertEquals(VoIPCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("777", call.getStringExtra(VoIPCallActivityToggles.EXTRA_NUMBER));
        // Proceeding finishes setup, and only then are the email and the voicemail flag checked on
        // the server.
        setup.findViewById(R.id.button_proceed).performClick();

        assertTrue(setup.isFinishing());
        assertEquals("me@example.org", server.account(HOME).email);
        assertTrue(server.account(HOME).voicemail);
    }

    @Test
    public void skippedVoicemailSetupIsNotOfferedAgain() throws Exception {
        parkedOnServer();
        server.account(HOME).voicemail = false;
        signedIn("fr");
        waitFor("the account's park", () -> User.getInstance().Preferences.PARK_STATUS.get() == 2);
        Activity setup = launchApp();
        assertTrue(setup instanceof VoiceMailSetupActivity);

        setup.findViewById(R.id.skip).performClick();

        assertTrue(setup.isFinishing());
        // A second launch must not route to setup again once it was skipped.
        assertFalse(launchApp() instanceof VoiceMailSetupActivity);
    }

    @Test
    public void changesVoicemailSettings() throws Exception {
        server.account(HOME).email = "me@example.org";
        server.account(HOME).voicemail = true;
        Activity settings = openSettings(signedIn("fr"), R.string.settings_voicemail);
        waitFor("voicemail on", () -> switchOf(settings).isChecked());

        click(settings.getWindow().getDecorView(), R.string.VOICEMAIL_ACTIVATES);
        click(dialog(), R.string.VOICEMAIL_RINGS_0);
        // Both the server's ring count and the row's summary text must show the new choice.
        waitFor("0 rings", () -> server.account(HOME).rings == 0
                && screenText(settings).contains(app.getString(R.string.VOICEMAIL_RINGS_0)));

        click(settings.getWindow().getDecorView(), R.string.settings_voicemail_greeting);
        // getBooleanExtra defaults to false, so the assertion fails if the flag is missing; the
        // email row below is checked the same way.
        assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra("only_greeting", false));
        click(settings.getWindow().getDecorView(), R.string.settings_voicemail_email);
        assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra("only_email", false));
        toggle(settings);
        // Toggling the switch must turn voicemail off both on the server and on screen.
        waitFor("voicemail off", () -> !server.account(HOME).voicemail && !switchOf(settings).isChecked());
    }

    // ---- the phone, the network and the user's steps

    /** An account parked on the server (the network forwards its calls to the proxy), with voicemail. */
    private void parkedOnServer() {
        StandInServer.Account a = server.account(HOME);
        a.email = "me@example.org";
        a.voicemail = true;
        a.proxy = "3470009999";
        // The network side already forwards to the proxy, matching the parked status.
        a.forwardedTo = a.proxy;
        a.parkStatus = 2;
        // The expiry is in seconds: the current epoch second plus 3600, so an hour ahead.
        a.parkExpiresAt = System.currentTimeMillis() / 1000 + 3600;
    }

    /** At home with a balance: Receive calls, the switch on, the park paid, then the given way. */
    private Activity startParking(int way) throws Exception {
        // Seeds enough balance for the paid park; aParkWithoutEnoughCreditNamesTheReason leaves
        // this out.
        server.account(HOME).balance = 5000;
        Activity settings = openSettings(signedIn("es"), R.string.SETTINGS_RECEIVE_CALLS);
        toggle(settings);
        // Parking shows a proceed dialog before the choice of way.
        click(dialog(), R.string.dialog_button_proceed);
        click(dialog(), way);
        return settings;
    }

    /** Manual parking's screen, once it shows the proxy number to forward to. */
    private Activity manualParkingScreen() throws Exception {
        Activity settings = startParking(R.string.dialog_Manual);
        waitFor("the manual screen", () -> peek(settings, ParkingManualActivity.class));
        Activity manual = follow(settings);
        waitFor("the proxy", () -> screenText(manual).contains("+" + server.account(HOME).proxy));
        return manual;
    }

    /** The phone holds the home (Spanish) SIM on a network of the given country; the user signs in. */
    private Activity signedIn(String networkIso) throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimCountryIso("es");
        // The SIM stays Spanish; "es" puts the phone at home and "fr" abroad.
        shadowOf(tm).setNetworkCountryIso(networkIso);
        // HOME.substring(2) drops the "34" the country code already gives.
        return signIn("ES", "34", HOME.substring(2));
    }

    /** Opens Settings from the menu, then the row with the given title. */
    private Activity openSettings(Activity main, int row) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = start(shadowOf(main).getNextStartedActivity());
        click(settings.getWindow().getDecorView(), row);
        // Drains the main looper so the opened row's screen has settled before tests look at it.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** The code the app dialled; the network carries it out and the phone's indicator follows. */
    private String networkDials(Activity activity, boolean forwarded) throws Exception {
        String code = dialled(activity);
        ParkingEndpoints.dial(server, HOME, code);
        // The listener the app registered with the shadowed TelephonyManager; calling it directly
        // stands in for the network's indicator change.
        PhoneStateListener listener = shadowOf(activity.getSystemService(TelephonyManager.class)).getListener();
        listener.onCallForwardingIndicatorChanged(forwarded);
        return code;
    }

    private String dialled(Activity activity) throws Exception {
        // A null type accepts any started activity; the intent is then consumed by
        // getNextStartedActivity.
        waitFor("a dialled code", () -> peek(activity, null));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The URI's scheme-specific part is the dialled code itself, such as "#21#".
        return dial.getData().getSchemeSpecificPart();
    }

    /** Whether the activity started one of the given class (any, with null) since last looked at. */
    private static boolean peek(Activity activity, Class<?> type) {
        // Only peeks, so repeated checks inside waitFor never use up the intent.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Implicit intents such as ACTION_CALL may carry no component; those match only when type
        // is null.
        return next != null && (type == null || (next.getComponent() != null
                && next.getComponent().getClassName().equals(type.getName())));
    }

    private int count(String path) {
        // Counts exact matches of path in the server's served list, so any other path or a repeat
        // of this one is counted correctly.
        int n = 0;
        for (String p : server.served) {
            if (p.equals(path)) n++;
        }
        return n;
    }

    private static SwitchCompat switchOf(Activity activity) {
        return (SwitchCompat) activity.findViewById(R.id.switch_main);
    }

    private static void toggle(Activity activity) {
        switchOf(activity).performClick();
    }

    /** The latest dialog's view, once one is shown. */
    private static View dialog() throws Exception {
        waitFor("a dialog", () -> latestDialog() != null);
        // Taps then go to the decor view of the dialog found, never to a spinner.
        return latestDialog().getWindow().getDecorView();
    }

    private static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is looked at: if it is a ProgressDialog or dismissed, the
        // result is null even while an older dialog still shows.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    private static boolean spinner() {
        // Scans every shown dialog, since a spinner may sit under a newer dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    /** Taps the shown view with this text once it shows. */
    private void click(View root, int text) throws Exception {
        String label = app.getString(text);
        // Waits until a shown view with the resolved label exists under root, then taps it, so
        // calls can follow screen changes without explicit idling.
        waitFor(label, () -> findShown(root, label) != null);
        tap(root, label);
    }
}
