package com.jalrerix.roamer.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jalrerix.framework.collections.BiMap;
import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.main.roamer.RoamerMainFragment;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithSwitch;
import com.jalrerix.roamer.activities.settings.views.SettingsList;
import com.jalrerix.roamer.activities.validation.ValidationActivity;
import com.jalrerix.roamer.calls.voip.VoIPCallActivity;
import com.jalrerix.roamer.calls.voip.VoIPCallActivityToggles;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1200dp")
public class SettingsTest extends AppTestBase {

    private static final String NUMBER = "600222333";

    @Test
    public void theSettingsScreenShowsTheUsersGroupsAndKeepsABackStack() throws Exception {
        Activity main = signIn("ES", "34", NUMBER);
        // Sign-in's main screen fetches the account once. Clearing the served log after that fetch
        // lets the later wait prove that settings asked for the account itself.
        waitFor("the main screen's status refresh", () -> server.served.contains("/account"));
        server.served.clear();
        Activity settings = openSettings(main);

        String shown = screenText(settings);
        for (String row : new String[]{"Calls", "Caller ID", "More call settings", "Abroad", "Receive calls", "Local SIM",
                "Other", "Voicemail", "Language", "Currency"}) {
            // Each title must be followed by a newline in the screen text, so a title that only
            // starts a longer line does not count.
            assertTrue(row + " in " + shown, shown.contains(row + "\n"));
        }
        waitFor("the status refresh", () -> server.served.contains("/account"));

        // The "More call settings" page goes onto a back stack. The first back returns to the main
        // list, and the second has nothing left to pop, so it finishes the activity.
        tap(settings, "More call settings");
        assertTrue(screenText(settings).contains("Test call"));
        settings.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(screenText(settings).contains("Caller ID"));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theCallerIdChoiceShowsInTheRowAndOnTheRoamerTab() throws Exception {
        // The link number is set on the server before sign-in, so it is offered as a caller ID
        // choice beside Anonymous and the user's own number.
        server.account("34" + NUMBER).linkNumber = "447700900123";
        server.account("34" + NUMBER).linkCountry = "GB";
        Activity main = signIn("ES", "34", NUMBER);
        Activity settings = openSettings(main);

        tap(settings, "Caller ID");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findShown(dialog.getWindow().getDecorView(), "Anonymous"));
        assertNotNull(findShown(dialog.getWindow().getDecorView(), "+34" + NUMBER));
        tap(dialog.getWindow().getDecorView(), "+447700900123");
        // The row shows the chosen value on the line above its title.
        assertTrue(screenText(settings).contains("+447700900123\nCaller ID\n"));

        settings.onBackPressed();
        returnTo(main);
        // The choice must also reach the roamer tab on the main screen; the tab's text doubles as
        // the failure message.
        assertTrue(roamerTab(main), roamerTab(main).contains("+447700900123\nCaller ID\n"));
    }

    @Test
    public void choosingALanguageShowsTheScreensInIt() throws Exception {
        Activity main = signIn("ES", "34", NUMBER);
        Activity settings = openSettings(main);

        tap(settings, "Language");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findShown(dialog, "English"));
        tap(dialog, "Español");

        // Choosing a language finishes settings, and follow takes the screen that replaces it,
        // which must show Spanish labels.
        assertTrue(settings.isFinishing());
        settings = follow(settings);
        String shown = screenText(settings);
        assertTrue(shown, shown.contains("Español\nIdioma\n") && shown.contains("Identificador de llamada\n"));
        tap(settings, "Más ajustes de llamadas");
        assertTrue(screenText(settings), screenText(settings).contains("Número de origen\n") && screenText(settings).contains("Llamada de prueba\n"));
        settings.onBackPressed();
        shadowOf(getMainLooper()).idle();

        // Main must also be rebuilt in Spanish, and its history tab shows in capitals.
        returnTo(main);
        main = follow(main);
        assertTrue(screenText(main), screenText(main).contains("HISTORIAL"));

        // Choosing English again from the Spanish screen must switch the labels back.
        settings = openSettings(main);
        tap(settings, "Idioma");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "English");
        assertTrue(screenText(follow(settings)).contains("English\nLanguage\n"));
    }

    @Test
    public void choosingACurrencyShowsTheBalanceInIt() throws Exception {
        // Server balances are kept in thousandths: 10000 shows as €10.00, since 10000 / 1000 = 10.
        server.account("34" + NUMBER).balance = 10000;
        Activity main = signIn("ES", "34", NUMBER);
        assertTrue(roamerTab(main), roamerTab(main).contains("€10.00"));
        tap(roamerTabView(main), "Settings");
        Activity settings = follow(main);

        tap(settings, "Currency");
        // A warning comes before the currency list; ticking "Don't ask again" and then proceeding
        // opens the list.
        View warning = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(warning, "Don't ask again");
        tap(warning, "Proceed");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GBP");

        // Choosing GBP restarts settings, so the screen that replaces it is followed, and the GBP
        // row and symbol must persist there and on main.
        settings = follow(settings);
        assertTrue(screenText(settings).contains("GBP\nCurrency\n"));
        tap(settings, "Currency");
        assertNotNull(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GBP"));
        returnTo(main);
        main = follow(main);
        assertTrue(roamerTab(main), roamerTab(main).contains("£"));
    }

    @Test
    public void changingTheHomeNumberTakesTwoConfirmations() throws Exception {
        Activity settings = openMore(signIn("ES", "34", NUMBER));

        tap(settings, "Home number");
        // The first dialog warns and the second asks for confirmation; only after both does the
        // validation screen start, flagged as a home number change.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Proceed");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ValidationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("change_home_number", false));
    }

    @Test
    public void whileParkedTheNumberChangeIsRefused() throws Exception {
        // With this park status on the server, tapping the row shows a "Forwarding is on" dialog
        // and starts no activity.
        server.account("34" + NUMBER).parkStatus = 2;
        Activity settings = openMore(signIn("ES", "34", NUMBER));

        tap(settings, "Home number");

        assertNotNull(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Forwarding is on"));
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void theCallSwitchesAreKeptAndTheTestCallIsAnInternetCall() throws Exception {
        server.account("34" + NUMBER).balance = 10000;
        Activity settings = openMore(signIn("ES", "34", NUMBER));
        // Both switch states are read first, so the test holds for whatever the defaults are.
        boolean intercept = switchOf(settings, "Catch international calls").isChecked();
        boolean pickUp = switchOf(settings, "Answer callbacks automatically").isChecked();

        tap(settings, "Catch international calls");
        tap(settings, "Answer callbacks automatically");
        // Going back and reopening the page redraws the rows, so the flipped states must come from
        // what was stored, not from the old views.
        settings.onBackPressed();
        shadowOf(getMainLooper()).idle();
        tap(settings, "More call settings");
        assertEquals(!intercept, switchOf(settings, "Catch international calls").isChecked());
        assertEquals(!pickUp, switchOf(settings, "Answer callbacks automatically").isChecked());

        tap(settings, "Test call");
        Intent call = shadowOf(settings).getNextStartedActivity();
        assertEquals(VoIPCallActivity.class.getName(), call.getComponent().getClassName());
        // Test call must start the VoIP call screen with the fixed test number, not a GSM call.
        assertEquals("00000", call.getStringExtra(VoIPCallActivityToggles.EXTRA_NUMBER));
    }

    @Test
    public void aSwitchRowWithoutListenerKeepsTheUsersChoiceOnUpdate() throws Exception {
        Activity settings = openSettings(signIn("ES", "34", NUMBER));
        // A list built on its own, with a switch row that has no listener, checks that update()
        // keeps a state the user toggled.
        SettingsList list = new SettingsList(settings, null);
        SettingsItemWithSwitch row = new SettingsItemWithSwitch(0, "Row", null, false);
        list.addItem(row);
        list.drawItems();

        tap(list, "Row");
        list.update();

        assertTrue(row.isChecked());
    }

    /** The roamer tab's page, which the main screen's pager holds beside the others. */
    private static View roamerTabView(Activity main) {
        // Searches every fragment the main screen's manager holds and fails the test when no
        // roamer tab is among them.
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RoamerMainFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no roamer tab");
    }

    @Test
    public void aChoicePutAgainNoLongerMapsBackFromItsOldValue() {
        BiMap<Integer, String> choices = new BiMap<>();
        choices.put(0, "yes");
        // Putting again under the same key must also drop the old value's entry from the inverse.
        choices.put(0, "no");

        assertNull(choices.inverse().get("yes"));
        assertEquals(Integer.valueOf(0), choices.inverse().get("no"));
    }

    private static String roamerTab(Activity main) {
        return shownTexts(roamerTabView(main));
    }

    private static Activity openSettings(Activity main) {
        // Clicks the settings menu item; follow returns the screen that the click started.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return follow(main);
    }

    private static Activity openMore(Activity main) {
        Activity settings = openSettings(main);
        tap(settings, "More call settings");
        return settings;
    }

    private static android.widget.CompoundButton switchOf(Activity activity, String title) {
        View row = findShown(activity.getWindow().getDecorView(), title);
        // Walks up from the title's view until it reaches a group that contains the switch, which
        // is the row the title belongs to.
        while (!(row instanceof ViewGroup) || ((ViewGroup) row).findViewById(R.id.switch_compat) == null) {
            row = (View) row.getParent();
        }
        return (android.widget.CompoundButton) row.findViewById(R.id.switch_compat);
    }
}
