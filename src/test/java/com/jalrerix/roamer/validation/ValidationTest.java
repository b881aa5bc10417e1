/*
 * Drives the app's phone-number sign-in under Robolectric, from the welcome tutorial through
 * ValidationActivity's country, number and PIN steps. Each flow has the app request a PIN. It then
 * reads back the SMS body `server` recorded for the dialled number (country code plus national
 * number, no plus sign). It completes the step either by broadcasting that body as an incoming SMS
 * or by typing its last four characters. Clicks and server replies land asynchronously, so every
 * test waits on a condition with waitFor, or idles the main looper, before it asserts. Results are
 * read from User.getInstance().Preferences and from the server's records of messages, accounts and
 * served paths; later tests reach MainActivity through signIn and enter ValidationActivity again
 * through ValidationSMSController.
 */
package com.jalrerix.roamer.validation;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrerix.framework.activity.RoamerBaseActivity;
import com.jalrerix.roamer.controllers.ValidationSMSController;

import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.SplashActivity;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.validation.ValidationActivity;
import com.jalrerix.roamer.activities.welcome.WelcomeActivity;
import com.jalrerix.roamer.server.StandInServer;
import com.jalrerix.roamer.user.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ValidationTest extends AppTestBase {

    @Test
    public void signInByTheSmsPinReachesTheMainScreen() throws Exception {
        WelcomeActivity welcome = (WelcomeActivity) launchApp();
        final ValidationActivity validation = requestPin(welcome, "ES", "600111222");

        // The PIN arrives only as a system SMS broadcast built from the body the server last sent
        // to 34600111222 (country code 34 plus the typed number), so nothing is typed into the PIN
        // field here.
        welcome.sendBroadcast(smsReceived("+34600000000", server.lastSms("34600111222")));
        // Finishing is the only sign that the PIN was accepted, and the broadcast is handled
        // asynchronously, so the test polls for it.
        waitFor("the sign-in", validation::isFinishing);
        // Bringing the welcome screen back to the front lets it act on the new sign-in, which the
        // next line checks by following the activity it starts.
        returnTo(welcome);

        assertTrue(follow(welcome) instanceof MainActivity);
        // The number is stored in international form: ES and 600111222 become +34600111222.
        assertEquals("+34600111222", User.getInstance().Preferences.PHONE_NUMBER.get());
    }

    @Test
    public void aNewStartAfterSignInGoesStraightToTheMainScreen() throws Exception {
        // signIn takes the country, its dialling code and the national number, and returns the
        // activity it ends on.
        assertTrue(signIn("ES", "34", "600111333") instanceof MainActivity);

        // A fresh launch must skip the welcome tutorial, because the sign-in is remembered across
        // launches.
        assertTrue(launchApp() instanceof MainActivity);
    }

    @Test
    public void theTutorialStepsForwardAndBackToTheSignIn() throws Exception {
        WelcomeActivity welcome = (WelcomeActivity) launchApp();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);

        // Next moves the pager from page 0 to 1 and recolours the second step indicator, which is
        // checked through the resource its background drawable was created from.
        welcome.findViewById(R.id.button_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.circle_bg_orange, shadowOf(welcome.findViewById(R.id.circle_2).getBackground()).getCreatedFromResId());
        // The back key steps the pager back a page rather than closing the activity.
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, pager.getCurrentItem());

        // The assert below expects the sign-in button to open ValidationActivity, so the test
        // first waits for the app config to switch USE_DIGITS_SIGNIN off.
        waitFor("the app config", () -> !User.getInstance().Preferences.USE_DIGITS_SIGNIN.get());
        welcome.showTutorial3();
        // Runs the tasks queued on the main looper so that the click below reaches the tutorial's
        // last page as laid out.
        shadowOf(getMainLooper()).idle();
        welcome.findViewById(R.id.button_sign_in).performClick();
        // Robolectric records a started intent instead of launching it, so the check is on the
        // intent's target class.
        assertEquals(ValidationActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPinShowsTheServersErrorAndStaysOnThePinStep() throws Exception {
        final ValidationActivity validation = requestPin((WelcomeActivity) launchApp(), "ES", "600111444");
        String pin = server.lastSms("34600111444");
        // wrong always differs from the body's last four characters: a body ending in 0000 gets
        // 1111, and any other body gets 0000.
        String wrong = pin.endsWith("0000") ? "1111" : "0000";

        ((TextView) validation.findViewById(R.id.pin_code)).setText(wrong);
        // Setting the text alone submits the PIN; the server's rejection surfaces as a toast,
        // which is awaited here.
        waitFor("the error", () -> ShadowToast.getLatestToast() != null);

        // The toast must show R.string.error_3 as the activity resolves it, and the screen must
        // stay open with the user still unauthorized.
        assertEquals(validation.getString(R.string.error_3), ShadowToast.getTextOfLatestToast());
        assertFalse(validation.isFinishing());
        assertFalse(User.getInstance().isAuthorized());
    }

    @Test
    public void aPremiumNumberIsConfirmedBeforeThePinIsSent() throws Exception {
        WelcomeActivity welcome = (WelcomeActivity) launchApp();
        waitFor("the app config", () -> !User.getInstance().Preferences.USE_DIGITS_SIGNIN.get());
        welcome.showTutorial3();
        shadowOf(getMainLooper()).idle();
        welcome.findViewById(R.id.button_sign_in).performClick();
        // start launches the recorded intent as a live activity, so its views can be driven.
        final ValidationActivity validation = (ValidationActivity) start(shadowOf(welcome).getNextStartedActivity());
        chooseCountry(validation, "ES");
        ((TextView) validation.findViewById(R.id.phone_number)).setText("803123456");
        // The confirmation dialog must appear before any SMS goes out, which is why the server
        // holds no message for 34803123456 yet.
        validation.findViewById(R.id.button_next).performClick();
        waitFor("the premium dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertNull(server.lastSms("34803123456"));

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button releases the PIN request: the PIN step appears, and the server now
        // holds an SMS for that number.
        waitFor("the PIN step", () -> validation.findViewById(R.id.pin_code) != null);
        assertNotNull(server.lastSms("34803123456"));
    }

    @Test
    public void afterTheCountdownThePinComesByCallAndTheNumberCanBeChanged() throws Exception {
        final ValidationActivity validation = requestPin((WelcomeActivity) launchApp(), "ES", "600111555");
        // The call option starts hidden while the countdown runs.
        assertEquals(View.GONE, validation.findViewById(R.id.pin_call).getVisibility());

        // Moves the main looper's clock on by 121 seconds at once and runs every delayed task due
        // in that span, so the countdown completes without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(121));
        validation.findViewById(R.id.pin_call).performClick();
        // The server records each request path it serves, so the call request is matched by its
        // path.
        waitFor("the call", () -> server.served.contains("/api2/auth/call"));

        // Change goes back to the number step, which replaces the PIN field with the phone number
        // field.
        validation.findViewById(R.id.button_change).performClick();
        shadowOf(getMainLooper()).idle();
        assertNotNull(validation.findViewById(R.id.phone_number));
        assertNull(validation.findViewById(R.id.pin_code));
    }

    @Test
    public void theTermsOpenFromTheNumberStep() throws Exception {
        final ValidationActivity validation = requestPin((WelcomeActivity) launchApp(), "ES", "600111666");
        // The terms button lives on the number step, so the test leaves the PIN step first.
        validation.findViewById(R.id.button_change).performClick();
        shadowOf(getMainLooper()).idle();

        validation.findViewById(R.id.button_terms).performClick();
        Activity terms = start(shadowOf(validation).getNextStartedActivity());
        // screenText gives the terms screen's text, which must contain the whole of
        // R.string.terms_text.
        assertTrue(screenText(terms).contains(terms.getString(R.string.terms_text)));
    }

    @Test
    public void theHomeNumberChangesAfterThePinToTheNewNumber() throws Exception {
        Activity main = signIn("ES", "34", "600111777");

        // changeHomeNumber starts ValidationActivity from main, and the next line launches the
        // intent it recorded.
        ValidationSMSController.changeHomeNumber((RoamerBaseActivity) main);
        final ValidationActivity validation = (ValidationActivity) start(shadowOf(main).getNextStartedActivity());
        chooseCountry(validation, "GB");
        ((TextView) validation.findViewById(R.id.phone_number)).setText("7700900123");
        validation.findViewById(R.id.button_next).performClick();
        waitFor("the PIN step", () -> validation.findViewById(R.id.pin_code) != null);
        // The SMS for GB and 7700900123 is filed under 447700900123; its last four characters are
        // the PIN typed below.
        String sms = server.lastSms("447700900123");
        ((TextView) validation.findViewById(R.id.pin_code)).setText(sms.substring(sms.length() - 4));
        waitFor("the change", validation::isFinishing);

        // Both sides move to the new number: the stored phone gains a leading plus, while the
        // server's account, looked up by the new number, keeps it without one.
        assertEquals("+447700900123", User.getInstance().Preferences.PHONE_NUMBER.get());
        assertEquals("447700900123", server.account("447700900123").number);
    }

    @Test
    public void aChosenCountryStaysThoughAnotherSharesItsCode() throws Exception {
        Activity main = signIn("ES", "34", "600111778");
        // The country list in preferences must first reach the server's version, so that the
        // picker below is filled from the server's list.
        waitFor("the server's countries", () -> User.getInstance().Preferences.COUNTRIES_DATA_VERSION.get() == StandInServer.COUNTRY_VERSION);

        ValidationSMSController.changeHomeNumber((RoamerBaseActivity) main);
        final ValidationActivity validation = (ValidationActivity) start(shadowOf(main).getNextStartedActivity());
        // Canada shares calling code 1 with the United States and others, so choosing CA must not
        // be swapped for another country with the same code, neither on screen nor in
        // AUTH_COUNTRY.
        chooseCountry(validation, "CA");
        assertEquals("Canada", ((TextView) validation.findViewById(R.id.country_select)).getText().toString());
        ((TextView) validation.findViewById(R.id.phone_number)).setText("4165550123");
        validation.findViewById(R.id.button_next).performClick();
        waitFor("the PIN step", () -> validation.findViewById(R.id.pin_code) != null);

        assertEquals("CA", User.getInstance().Preferences.AUTH_COUNTRY.get());
    }

    @Test
    public void aLocalSimIsLinkedAfterItsPin() throws Exception {
        Activity main = signIn("ES", "34", "600111888");

        // linkLocalSIM opens the same validation screen from main, but here an accepted PIN links
        // the number instead of replacing the home number.
        ValidationSMSController.linkLocalSIM((RoamerBaseActivity) main);
        final ValidationActivity validation = (ValidationActivity) start(shadowOf(main).getNextStartedActivity());
        validation.findViewById(R.id.country_select).performClick();
        chooseCountry(validation, "GB");
        ((TextView) validation.findViewById(R.id.phone_number)).setText("7700900456");
        validation.findViewById(R.id.button_next).performClick();
        waitFor("the PIN step", () -> validation.findViewById(R.id.pin_code) != null);
        String sms = server.lastSms("447700900456");
        ((TextView) validation.findViewById(R.id.pin_code)).setText(sms.substring(sms.length() - 4));
        waitFor("the link", validation::isFinishing);

        // The linked number is kept without a plus, unlike PHONE_NUMBER, and the server records it
        // as linkNumber on the home account 34600111888, not under its own number.
        assertEquals("447700900456", User.getInstance().Preferences.PHONE_NUMBER_FOREIGN.get());
        assertEquals(3, (int) User.getInstance().Preferences.TRAVELING_STATUS.get());
        assertEquals("447700900456", server.account("34600111888").linkNumber);
    }

    @Test
    public void anAccountTheServerNoLongerKnowsIsSignedOut() throws Exception {
        Activity main = signIn("ES", "34", "600111999");
        // The server drops the account while the app still holds its sign-in.
        server.forget("34600111999");

        // Resuming main is expected to lead to SplashActivity once the server no longer knows the
        // account.
        returnTo(main);
        // getNextStartedActivity removes each intent it returns, so other started intents are
        // passed over and the splash intent is kept in a one-element array, which the lambda can
        // write.
        final Intent[] splash = new Intent[1];
        waitFor("the splash screen", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(SplashActivity.class.getName())) {
                splash[0] = next;
            }
            return splash[0] != null;
        });
        // The sign-in has already been cleared by the time splash starts.
        assertFalse(User.getInstance().isAuthorized());
        // The splash screen now leads to the welcome tutorial, where the same number can ask for a
        // PIN again.
        Activity welcome = follow(start(splash[0]));
        assertTrue(welcome instanceof WelcomeActivity);
        requestPin((WelcomeActivity) welcome, "ES", "600111999");
    }

    /** An SMS_RECEIVED broadcast as the network delivers it: one GSM 7-bit SMS-DELIVER PDU. */
    static Intent smsReceived(String from, String body) {
        StringBuilder pdu = new StringBuilder("00"); // no SMSC address
        // Besides the deliver type in the low two bits, 0x04 sets TP-MMS, meaning no more messages
        // wait at the centre.
        pdu.append("04"); // SMS-DELIVER
        // from must begin with + followed only by digits; the plus is dropped here and expressed
        // by the type byte instead.
        String digits = from.substring(1);
        // The address length counts digits, not octets, and 0x91 marks an international number:
        // +34600000000 gives 0B91.
        pdu.append(String.format("%02X91", digits.length()));
        // An odd digit count is padded with F to fill the last octet.
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            // Each octet carries two digits, low nibble first, so 34600000000F becomes 43 06 00 00
            // 00 F0.
            pdu.append(padded.charAt(i + 1)).append(padded.charAt(i));
        }
        pdu.append("0000").append("62101251000000"); // PID, DCS 7-bit, timestamp
        // The user-data length counts septets, one per character, not packed octets; two hex
        // digits hold it only up to 255.
        pdu.append(String.format("%02X", body.length()));
        int bits = 0, acc = 0;
        for (char c : body.toCharArray()) {
            // Each character's low 7 bits go in above the bits still waiting, and every full octet
            // leaves least significant byte first: for hi, 0x68 then 0x69 give acc 0x34E8, which
            // emits E8 and keeps 0x34 with 6 bits.
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.append(String.format("%02X", acc & 0xFF));
                acc >>= 8;
                bits -= 8;
            }
        }
        // The leftover bits form a final octet with zero high bits, so hi ends as E8 34.
        if (bits > 0) {
            pdu.append(String.format("%02X", acc & 0xFF));
        }
        // Every append above adds whole hex pairs, so halving the length gives the octet count.
        byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // pdus holds one byte array per message part, and format names the encoding; these are the
        // extras Telephony.Sms.Intents.getMessagesFromIntent reads.
        intent.putExtra("pdus", new Object[]{bytes});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
