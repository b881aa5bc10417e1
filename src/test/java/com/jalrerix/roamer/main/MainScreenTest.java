package com.jalrerix.roamer.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.framework.views.RoamerButton;
import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.TermsActivity;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.main.contacts.ContactsDatabaseHelper;
import com.jalrerix.roamer.activities.main.history.HistoryItemActivity;
import com.jalrerix.roamer.activities.parking.voicemail.VoiceMailSetupActivity;
import com.jalrerix.roamer.activities.rates.RatesActivity;
import com.jalrerix.roamer.activities.settings.SettingsActivity;
import com.jalrerix.roamer.activities.topup.TopUpActivity;
import com.jalrerix.roamer.calls.regular.CallingActivity;
import com.jalrerix.roamer.server.MainEndpoints;
import com.jalrerix.roamer.server.StandInServer;
import com.jalrerix.roamer.user.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs as a user runs them against the stand-in server. */
public class MainScreenTest extends AppTestBase {

    /**
     * The server key of the account signIn() signs into: "34" followed by "600111222".
     */
    static final String ME = "34600111222";

    @Before
    public void phoneWithAddressBook() {
        // Every test starts with an empty fake address book registered under the contacts
        // authority.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void mainScreenShowsFourTabsRemembersTheLastFollowsItsExtrasAndAsksAfterACallback() throws Exception {
        server.account(ME).balance = 5000;
        MainActivity main = signIn();
        // The main screen opens on the history tab, as the title check confirms.
        waitShows(main, "ROAMER", "HISTORY", "CONTACTS", "DIAL PAD");
        assertEquals("History", main.getTitle().toString());
        waitFor("the account status", () -> server.served.contains("/account"));

        click(main, "CONTACTS");
        assertEquals("Contacts", main.getTitle().toString());
        // A fresh launch opens on the last tab shown, here Contacts.
        assertEquals("Contacts", launchApp().getTitle().toString());

        // The show_tab extra picks the tab a started main screen opens on.
        Intent showDialer = new Intent(main, MainActivity.class).putExtra("show_tab", "dialer");
        assertEquals("Dial pad", start(showDialer).getTitle().toString());

        click(main, "ROAMER");
        click(main, "Settings");
        Activity settings = follow(main);
        click(settings, "More call settings");
        // Callbacks are answered automatically from here on, so the GSM call below goes through a
        // callback.
        click(settings, "Answer callbacks automatically");
        phoneIn("es", "es");
        Activity dialer = start(new Intent(main, MainActivity.class).putExtra("dial_number", "+4930123456"));
        waitShows(dialer, "Dial pad", "+4930123456");
        click(dialer, "Call");
        click(dialer, "GSM call");
        waitFor("the callback", () -> CallingActivity.class.getName().equals(started(dialer)));
        returnTo(dialer);
        // After the callback the main screen asks whether to keep answering callbacks
        // automatically.
        waitShows(dialer, "Answer callbacks automatically?");
    }

    @Test
    public void eachResumeChecksRoamingVoicemailAndTheWayHome() throws Exception {
        MainActivity main = signIn();
        StandInServer.Account me = server.account(ME);
        // The account is set to parkStatus 2 with a proxy number, which the test expects the
        // screen to show as parked.
        me.parkStatus = 2;
        me.proxy = "34910000001";
        // A Spanish SIM on a French network makes the next resume show the user as abroad.
        phoneIn("es", "fr");
        returnTo(main);
        waitShows(main, "Abroad");
        waitFor("the parked status", () -> main.findViewById(R.id.button_receive_calls).isSelected());

        // The second resume while abroad and parked starts the voicemail setup screen.
        returnTo(main);
        assertEquals(VoiceMailSetupActivity.class.getName(), started(main));
        assertFalse(shownText(main).contains("Welcome home"));

        // With the network back in Spain, the next resume welcomes the user home and drops the
        // abroad state.
        phoneIn("es", "es");
        returnTo(main);
        waitShows(main, "Welcome home");
        assertFalse(shownText(main).contains("Abroad"));
    }

    @Test
    public void roamerTabShowsTheBalanceAndReachesEachOfItsScreens() throws Exception {
        server.account(ME).balance = 12500;
        MainActivity main = signIn();
        click(main, "ROAMER");
        // A balance of 12500 must be shown as €12.50.
        waitShows(main, "€12.50");
        shown(main, "1.0");

        click(main, "TOP UP");
        waitFor("the top-up screen", () -> TopUpActivity.class.getName().equals(started(main)));
        click(main, "Local SIM");
        // Local SIM and Receive calls start screens told apart only by the fragmentEnum extra, 3
        // and 2 here.
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("fragmentEnum", 0));
        click(main, "Receive calls");
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("fragmentEnum", 0));
        click(main, "Settings");
        assertEquals(SettingsActivity.class.getName(), started(main));
        click(main, "Rates");
        assertEquals(RatesActivity.class.getName(), started(main));
        click(main, "Terms and conditions");
        assertEquals(TermsActivity.class.getName(), started(main));
        click(main, "FAQ");
        assertEquals("http://support.example/hc/en/categories/200117921", shadowOf(main).getNextStartedActivity().getDataString());

        StandInServer.Account me = server.account(ME);
        // A linked number appears on the server after sign-in, so the next resume offers it as the
        // caller ID.
        me.linkNumber = "447700900999";
        me.linkCountry = "GB";
        returnTo(main);
        waitShows(main, "Your caller ID is +34600111222. Change it to +447700900999?");
        click(main, "OK");
        click(main, "Caller ID");
        click(main, "+447700900999");
        waitShows(main, "+447700900999");

        click(main, "Make calls");
        assertEquals("Dial pad", main.getTitle().toString());
    }

    @Test
    public void earnCreditShowsThePersonalCodeWithTheBonusesAndSharesIt() throws Exception {
        MainActivity main = signIn();
        String code = server.account(ME).personalPromo;
        // The personal code is only shown once the account status has stored it in preferences.
        waitFor("the account status", () -> code.equals(User.getInstance().Preferences.PERSONAL_PROMO.get()));
        click(main, "ROAMER");
        waitFor("the personal code", () -> {
            // Each attempt first lets the tab finish scrolling and drawing, since the entry may
            // sit below the visible part.
            settle(main);
            return find(main, "Earn free credit") != null;
        });
        click(main, "Earn free credit");
        Activity earn = follow(main);
        waitShows(earn, code, "€10.00", "€5.00", "20%");

        click(earn, "Share");
        // Sharing starts a chooser; the actual send intent is carried inside it as EXTRA_INTENT.
        Intent send = shadowOf(earn).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        assertNotNull(User.getInstance().Preferences.SHARE_LAST_USED.get());
    }

    @Test
    public void clearHistoryAsksThenEmptiesTheListHereAndOnTheServer() throws Exception {
        // The call is dated one minute ago; times are in seconds, hence the division by 1000.
        MainEndpoints.addCall(server.account(ME), "447700900123", 120, System.currentTimeMillis() / 1000 - 60, 30, false, true, true);
        MainActivity main = signIn();
        waitShows(main, "+447700900123");

        shadowOf(main).clickMenuItem(R.id.action_clear_history);
        waitShows(main, "Delete your whole call history?");
        // Only after "Yes" in the confirmation are the list and the server's calls emptied.
        click(main, "Yes");
        waitShows(main, "No calls yet");
        assertTrue(server.account(ME).calls.isEmpty());
    }

    @Test
    public void historyListsTheServersCallsAndAGroupShowsItsPricesAndGoesToTheDialPad() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Two calls an hour and ten minutes old; the list shows numbers with a leading "+".
        MainEndpoints.addCall(server.account(ME), "34911222333", 250, now - 3600, 65, false, true, false);
        MainEndpoints.addCall(server.account(ME), "447700900123", 0, now - 600, 0, true, false, true);
        MainActivity main = signIn();

        waitShows(main, "+447700900123", "+34911222333");
        click(main, "+447700900123");
        Activity detail = follow(main);
        assertTrue(detail instanceof HistoryItemActivity);
        waitShows(detail, "United Kingdom", "Missed call", "13.0c", "28.0c");

        // The number's menu comes from a long press; it is opened again for the second action.
        longClick(detail, "+447700900123");
        click(detail, "Copy number");
        assertEquals("+447700900123", ((ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        longClick(detail, "+447700900123");
        click(detail, "Use in dial pad");
        Activity dialer = follow(detail);
        assertEquals("Dial pad", dialer.getTitle().toString());
        waitShows(dialer, "+447700900123");
    }

    @Test
    public void historyStoresACallReportedBelowTheRepeatedNewestCall() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        StandInServer.Account me = server.account(ME);
        // The server's newest call is ten minutes old and the other two hours old.
        MainEndpoints.addCall(me, "34911222333", 250, now - 7200, 65, false, true, false);
        MainEndpoints.addCall(me, "447700900123", 120, now - 600, 30, false, true, true);
        MainActivity main = signIn();
        waitShows(main, "+34911222333", "+447700900123");

        // The added call is an hour old, older than the newest call already synced, and must still
        // be stored and shown.
        MainEndpoints.addCall(me, "33612345678", 0, now - 3600, 0, true, false, false);
        returnTo(main);
        waitShows(main, "+33612345678", "+34911222333", "+447700900123");
    }

    @Test
    public void dialPadTypesSearchesTheCachedContactsAndHandsTheNumberToTheCall() throws Exception {
        addPhoneContact("Anna Smith", "+34 611 222 333");
        addPhoneContact("Andy Roe", "0044 7700 900555");
        MainEndpoints.addCall(server.account(ME), "447700900123", 120, System.currentTimeMillis() / 1000 - 60, 30, false, true, true);
        MainActivity main = signIn();
        click(main, "DIAL PAD");

        // On the keypad 2 and 6 stand for "a" and "n", so both "Andy Roe" and "Anna Smith" match
        // "an"; Andy is shown and the count of the others is 1.
        main.findViewById(R.id.dial_2).performClick();
        main.findViewById(R.id.dial_6).performClick();
        waitShows(main, "Andy Roe", "+447700900555");
        TextView name = (TextView) main.findViewById(R.id.number_contact_name);
        // Exactly one color span covers the first two letters, highlighting the matched "An".
        assertEquals(1, ((Spanned) name.getText()).getSpans(0, 2, ForegroundColorSpan.class).length);
        assertEquals("1", ((TextView) main.findViewById(R.id.drop_down_count)).getText().toString());
        main.findViewById(R.id.drop_down_button).performClick();
        waitShows(main, "Anna Smith");

        main.findViewById(R.id.dial_9).performClick();
        // "269" matches no name, so the dial pad offers to add a contact with that number.
        waitShows(main, "Add contact", "269");
        click(main, "Add contact");
        assertEquals("269", shadowOf(main).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.PHONE));

        main.findViewById(R.id.backspace).performClick();
        assertEquals("26", phone(main));
        // A long press on backspace clears the whole number.
        main.findViewById(R.id.backspace).performLongClick();
        assertEquals("", phone(main));
        View zero = main.findViewById(R.id.dial_0);
        // A down event is sent before the long press on 0, as a finger would, and the long press
        // then types "+".
        zero.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        zero.performLongClick();
        assertEquals("+", phone(main));

        main.findViewById(R.id.backspace).performLongClick();
        // Calling with an empty number fills in the last call's number; a second press places the
        // call.
        main.findViewById(R.id.button_call).performClick();
        assertEquals("+447700900123", phone(main));
        main.findViewById(R.id.button_call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        // The number may be handed over in the started intent's extras or shown on screen, so both
        // are searched.
        String handed = (call == null ? "" : String.valueOf(call.getExtras())) + shownText(main);
        assertTrue(handed, handed.contains("+447700900123"));
    }

    @Test
    public void aRoamerButtonFromALayoutHasTheButtonLook() {
        // The button is built with the app theme and an empty attribute set, as a layout inflater
        // would.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        RoamerButton button = new RoamerButton(themed, Robolectric.buildAttributeSet().build());

        assertNotNull(button.getBackground());
    }

    @Test
    public void dialPadDropDownRowGivesItsOwnContactAndASearchThatFindsNoneKeepsNoCursor() throws Exception {
        addPhoneContact("Anna Smith", "+34 611 222 333");
        addPhoneContact("Andy Roe", "0044 7700 900555");
        MainActivity main = signIn();
        click(main, "DIAL PAD");
        main.findViewById(R.id.dial_2).performClick();
        main.findViewById(R.id.dial_6).performClick();
        waitShows(main, "Andy Roe");
        main.findViewById(R.id.drop_down_button).performClick();
        waitShows(main, "Anna Smith");
        ListView list = (ListView) main.findViewById(R.id.drop_down_list);
        // The first row of the drop-down list must be Anna's own contact cursor row.
        assertEquals("Anna Smith", ContactsDatabaseHelper.getName((Cursor) list.getItemAtPosition(0)));

        // The count is taken while the drop-down is open, so a search that finds nothing must not
        // leave one more open.
        int open = openCursors();
        main.findViewById(R.id.dial_9).performClick();
        waitShows(main, "Add contact", "269");
        assertEquals(open, openCursors());
    }

    MainActivity signIn() throws Exception {
        return (MainActivity) signIn("ES", "34", "600111222");
    }

    static String started(Activity activity) {
        // Reading the next started activity also removes it from the shadow's queue, so each call
        // sees a later start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static String phone(Activity main) {
        return ((TextView) main.findViewById(R.id.dialer_phone_number)).getText().toString();
    }

    /** The cursors and other closeables the app opened and has not closed. */
    static int openCursors() throws Exception {
        // The shadow keeps unclosed guards in a private static set, read by reflection.
        Field open = ShadowCloseGuard.class.getDeclaredField("openCloseGuards");
        open.setAccessible(true);
        return ((Set<?>) open.get(null)).size();
    }

    /** The phone's SIM and the network it is on, as the telephony service reports them. */
    static void phoneIn(String simCountry, String networkCountry) {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM is marked ready so the country codes are reported.
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setSimCountryIso(simCountry);
        phone.setNetworkCountryIso(networkCountry);
    }

    /** The texts of the screen and of the dialog shown over it. */
    static String shownText(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog's texts are added only while it is showing; a closed latest dialog adds
        // nothing.
        return screenText(activity) + (dialog != null && dialog.isShowing() ? allText(dialog.getWindow().getDecorView()) : "");
    }

    static String allText(View view) {
        // Every text view adds its text and a line break, empty ones included, depth-first with a
        // parent before its children.
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += allText(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** Waits until the screen shows every one of the texts. */
    static void waitShows(Activity activity, String... texts) throws Exception {
        try {
            waitFor(Arrays.toString(texts), () -> {
                // Each attempt advances the main looper's clock by 50 ms before reading the screen
                // again.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                return Arrays.stream(texts).allMatch(shownText(activity)::contains);
            });
        } catch (AssertionError e) {
            // A timeout is rethrown with the activity's name and its whole shown text, to show
            // what was on screen instead.
            throw new AssertionError(e.getMessage() + " on " + activity.getClass().getSimpleName() + ":\n" + shownText(activity));
        }
    }

    /** The view showing the text, over the activity or in it, scrolled into sight as a user does. */
    static View find(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched instead of the activity, as a user could only tap the
        // dialog.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View found = find(root, text, false);
        // Views already in sight are preferred; only if none matches are views scrolled into sight
        // searched.
        return found != null ? found : find(root, text, true);
    }

    static View shown(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("no \"" + text + "\" on " + shownText(activity), view);
        return view;
    }

    private static View find(View view, String text, boolean scroll) {
        boolean visible = view.getGlobalVisibleRect(new Rect());
        // Hidden views are never searched; views off screen are skipped unless scrolling is
        // allowed.
        if (!view.isShown() || !visible && !scroll) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Asks the parents to scroll the view into sight, then returns it only if some of it
            // is now visible.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            return view.getGlobalVisibleRect(new Rect()) ? view : null;
        }
        View found = null;
        // The loop stops at the first match, so the topmost match in tree order wins.
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text, scroll);
        }
        return found;
    }

    /** Taps the text as a user does: its list row, or its nearest clickable view. */
    static void click(Activity activity, String text) {
        for (View v = shown(activity, text); v != null; v = (View) v.getParent()) {
            // A view inside a list is tapped as a list item with its position and item id, not
            // clicked directly.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.isClickable()) {
                v.performClick();
                break;
            }
        }
        // The screen is settled after the tap whether or not a target was found.
        settle(activity);
    }

    static void longClick(Activity activity, String text) {
        View view = shown(activity, text);
        // Climbs from the text's view to the nearest view that takes long presses.
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        settle(activity);
    }

    /** Lets the screen's animations end as the phone's frames draw them, e.g. a page scroll. */
    static void settle(Activity activity) {
        // The clock advances one second, and the window is drawn into a bitmap so animations
        // driven by drawing move on.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(getMainLooper()).idle();
    }

    /** Adds a contact to the phone's address book as the phone's contacts app does. */
    public static void addPhoneContact(String name, String... numbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        // The raw contact is inserted first; its id, taken from the returned URI, links the data
        // rows to it.
        values.put(Data.RAW_CONTACT_ID, ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues())));
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        for (String number : numbers) {
            // The same values are reused: the name and number keys share one column, so each
            // number row replaces the name text and keeps the raw contact id.
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, number);
            resolver.insert(Data.CONTENT_URI, values);
        }
    }

    /**
     * Stands in for the phone's contacts provider (the device's address book): raw contacts and
     * their data rows, read through the contacts, data and phone lookup views the app queries.
     */
    public static class PhoneContacts extends ContentProvider {
        /**
         * The MIME types as quoted SQL literals, used in the view and lookup SQL.
         */
        private static final String NAME = "'" + StructuredName.CONTENT_ITEM_TYPE + "'", PHONE = "'" + Phone.CONTENT_ITEM_TYPE + "'";
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, created fresh for every registered
            // provider.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY)");
            mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                    + " data_version INTEGER DEFAULT 0)");
            // Every data row gets its contact id and the name from its contact's name row; a
            // contact without a name row gets a null name.
            mDb.execSQL("CREATE VIEW data_view AS SELECT d.*, d.raw_contact_id contact_id, n.data1 display_name FROM data d"
                    + " LEFT JOIN data n ON n.raw_contact_id = d.raw_contact_id AND n.mimetype = " + NAME);
            // One row per raw contact, with its name and whether any phone row exists; photo_id is
            // always null.
            mDb.execSQL("CREATE VIEW contacts_view AS SELECT r._id, NULL photo_id, n.data1 display_name, EXISTS(SELECT 1"
                    + " FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = " + PHONE + ") has_phone_number"
                    + " FROM raw r LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = " + NAME);
            return true;
        }

        /** data; contacts, contacts/<id>, contacts/filter/<text>; phone_lookup/<number>. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> path = uri.getPathSegments();
            List<String> args = new ArrayList<>(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
            // With no selection the clause is "1", so the extra conditions below can always be
            // appended with AND.
            String where = selection == null ? "1" : "(" + selection + ")";
            // Only the data path reads data_view; every other path, phone_lookup included, reads
            // contacts_view.
            String view = path.get(0).equals("data") ? "data_view" : "contacts_view";
            if (path.get(0).equals("phone_lookup")) {
                where += " AND _id IN (-1";
                Cursor phones = mDb.rawQuery("SELECT raw_contact_id, data1 FROM data WHERE mimetype = " + PHONE, null);
                while (phones.moveToNext()) {
                    where += PhoneNumberUtils.compare(phones.getString(1), path.get(1)) ? "," + phones.getLong(0) : "";
                }
                phones.close();
                where += ")";
            } else if (path.size() > 1) {
                where += path.size() == 3 ? " AND display_name LIKE ?" : " AND _id = ?";
                args.add(path.size() == 3 ? "%" + path.get(2) + "%" : path.get(1));
            }
            // LOCALIZED collation is replaced by NOCASE, which the in-memory database knows.
            String order = sortOrder == null ? null : sortOrder.replace("LOCALIZED", "NOCASE");
            return mDb.query(view, projection, where, args.toArray(new String[0]), null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts under data go to the data table, all others to raw; the returned URI carries
            // the new row's id.
            return ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(0).equals("data") ? "data" : "raw", "_id", values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes remove nothing and report 0 rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }
    }
}
