package com.jalrerix.roamer.main;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.main.contacts.ContactsItemActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.jalrerix.roamer.main.MainScreenTest.addPhoneContact;
import static com.jalrerix.roamer.main.MainScreenTest.click;
import static com.jalrerix.roamer.main.MainScreenTest.openCursors;
import static com.jalrerix.roamer.main.MainScreenTest.shown;
import static com.jalrerix.roamer.main.MainScreenTest.shownText;
import static com.jalrerix.roamer.main.MainScreenTest.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestBase {

    @Before
    public void phoneWithAddressBook() throws Exception {
        // Registered under the contacts authority, so the app's address-book queries reach the
        // in-memory provider.
        Robolectric.setupContentProvider(MainScreenTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        addPhoneContact("Anna Smith", "+34 611 222 333");
        addPhoneContact("Bob Jones", "+33 6 12 34 56 78");
        // A contact with no numbers has has_phone_number false in the provider, and the list must
        // leave it out.
        addPhoneContact("No Number");
    }

    @Test
    public void contactsTabListsThePhonesContactsFindsOneAndShowsItsNumberWithPrices() throws Exception {
        MainActivity main = signIn();
        click(main, "CONTACTS");
        waitShows(main, "Anna Smith", "Bob Jones");
        assertFalse(shownText(main).contains("No Number"));

        click(main, "Search");
        ((TextView) main.findViewById(R.id.search_src_text)).setText("bob");
        waitFor("the search", () -> !shownText(main).contains("Anna Smith"));
        click(main, "Bob Jones");
        Activity contact = follow(main);
        assertTrue(contact instanceof ContactsItemActivity);
        // The detail shows the number without spaces, "+33 6 12 34 56 78" becoming "+33612345678",
        // next to its prices.
        waitShows(contact, "Bob Jones", "+33612345678", "France", "13.0c", "28.0c", "Invite for free calls");

        click(contact, "Invite for free calls");
        Intent invite = shadowOf(contact).getNextStartedActivity();
        // The invite opens an SMS intent addressed to the contact's number.
        assertEquals("smsto:+33612345678", invite.getDataString());
    }

    @Test
    public void contactsSyncMarksTheContactsThatUseTheAppInBothLists() throws Exception {
        // Anna's number is given an account with a secret, which the test expects to mark her as
        // an app user.
        server.account("34611222333").secret = "signed in on Anna's phone";
        MainActivity main = signIn();
        // The uploaded contacts are keyed without "+" or spaces, e.g. "+34 611 222 333" as
        // "34611222333".
        waitFor("the upload", () -> server.account("34600111222").contacts.containsAll(Arrays.asList("34611222333", "33612345678")));

        click(main, "CONTACTS");
        waitShows(main, "Anna Smith", "Bob Jones");
        waitFor("the app user's mark", () -> row(main, "Anna Smith").findViewById(R.id.r2r).getVisibility() == View.VISIBLE);
        assertFalse(row(main, "Bob Jones").findViewById(R.id.r2r).getVisibility() == View.VISIBLE);
        // Switching to the app users' filter must drop Bob, who has no account.
        click(main, "Roamer");
        waitFor("the app users", () -> !shownText(main).contains("Bob Jones"));
        click(main, "Anna Smith");
        waitShows(follow(main), "Free call");
    }

    @Test
    public void aSyncOfANewPhoneContactLeavesNoCursorOpen() throws Exception {
        server.account("34611222333").secret = "signed in on Anna's phone";
        MainActivity main = signIn();
        click(main, "CONTACTS");
        waitShows(main, "Anna Smith", "Bob Jones");
        waitFor("the app user's mark", () -> row(main, "Anna Smith").findViewById(R.id.r2r).getVisibility() == View.VISIBLE);
        // The count is taken only after the first sync has marked Anna, so only the new contact's
        // sync can change it.
        int open = openCursors();

        addPhoneContact("Carl Berg", "+49 30 1234567");
        returnTo(main);
        waitShows(main, "Carl Berg");
        // After the new contact is synced, the open count must fall back to the earlier value.
        waitFor("the sync's cursors closed", () -> openCursors() == open);
    }

    @Test
    public void aPhoneContactWithNoNameIsWrittenOnce() {
        RoamerDatabase database = RoamerDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The first write of a nameless contact returns true, and the identical second write
        // returns false.
        assertTrue(database.ContactsDB.addOrUpdateContact(90, 91, 92, null, "+34611222999", 1, 0));
        assertFalse(database.ContactsDB.addOrUpdateContact(90, 91, 92, null, "+34611222999", 1, 0));
    }

    MainActivity signIn() throws Exception {
        return (MainActivity) signIn("ES", "34", "600111222");
    }

    static View row(Activity activity, String name) {
        View view = shown(activity, name);
        // Climbs from the name's view until it reaches the view that holds the app-user mark.
        while (view.findViewById(R.id.r2r) == null) {
            view = (View) view.getParent();
        }
        return view;
    }
}
