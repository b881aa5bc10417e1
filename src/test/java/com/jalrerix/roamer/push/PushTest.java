package com.jalrerix.roamer.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;

import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.activities.chat.support.SupportChatActivity;
import com.jalrerix.roamer.activities.main.contacts.ContactsItemActivity;
import com.jalrerix.roamer.chat.ChatTest;
import com.jalrerix.roamer.server.StandInServer;
import com.jalrerix.roamer.tools.AppTracker;
import com.melvirex.PushIntents;
import com.melvirex.PushService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /**
     * The one PushService that every started intent goes to; null means none is running, and
     * runStartedServices then builds a new one from the next intent.
     */
    static PushService sService;

    @After
    public void stopPushService() {
        stopService();
    }

    @Test
    public void pushConnectsAfterSignInAndOnBootPingsAndLogoutClosesIt() throws Exception {
        Activity main = signIn("ES", "34", "600333444");
        final StandInServer.Account me = server.account("34600333444");
        // runStartedServices always returns true, so it sits in the condition only to deliver
        // pending start intents on every poll before the connection is checked.
        waitFor("the push connection", () -> runStartedServices() && server.push.isConnected(me));
        // The id the server gave this connection must also be held in PushService's static field,
        // which later reconnects read.
        waitFor("the connection id kept", () -> server.push.cuid(me).equals(PushService.mPushServerConnectionId));
        // Firing the ping alarm proves that one was scheduled, and it must make the service send
        // exactly one ping.
        fireAlarm(PushIntents.Action.PING);
        waitFor("the ping", () -> server.push.pings(me) == 1);

        // onDestroy without disconnect stands for the process going away, and the server must
        // still notice that the connection closed.
        sService.onDestroy(); // the phone restarts
        sService = null;
        waitFor("the connection closed", () -> !server.push.isConnected(me));
        // The boot broadcast must make the app start PushService again; sService was cleared, so
        // runStartedServices builds a fresh instance for it.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor("the push connection after boot", () -> runStartedServices() && server.push.isConnected(me));

        // Once the account is forgotten the server refuses it, so the status check on returning to
        // main signs the user out, and sign-out must close the push connection.
        server.forget("34600333444"); // the app's next status check logs out
        returnTo(main);
        waitFor("the push connection closed", () -> runStartedServices() && !server.push.isConnected(me));
    }

    @Test
    public void reconnectsAfterTheServerDropsTheConnectionAndGetsWhatCameMeanwhile() throws Exception {
        signIn("ES", "34", "600333555");
        final StandInServer.Account me = server.account("34600333555");
        waitFor("the push connection", () -> runStartedServices() && server.push.isConnected(me));
        String cuid = server.push.cuid(me);

        // The missed call is queued while the connection is down. The CONNECT alarm then
        // reconnects, and the server must deliver what it held.
        server.push.drop(me);
        server.push.callMissed(me, "+44 20 7946 0001");
        fireAlarm(PushIntents.Action.CONNECT);

        waitFor("the push connection again", () -> server.push.isConnected(me));
        // Reconnecting must reuse the stored connection id rather than get a new one.
        assertEquals(cuid, server.push.cuid(me));
        // The number shows with its spaces removed; 500 is the id that the missed-call
        // notification is looked up under.
        waitFor("the missed call", () -> "Missed call: +442079460001".equals(notification(500)));
    }

    @Test
    @Config(application = CallCountingApplication.class)
    public void anIncomingCallStartsTheVoipHandler() throws Exception {
        signIn("ES", "34", "600333666");
        final StandInServer.Account me = server.account("34600333666");
        waitFor("the push connection", () -> runStartedServices() && server.push.isConnected(me));

        server.push.callIncoming(me, "+44 20 7946 0002");

        // The count is read from the application instance that RuntimeEnvironment holds, which the
        // Config above made a CallCountingApplication.
        waitFor("the VoIP handler", () -> ((CallCountingApplication) app()).voipHandlerStarts == 1);
    }

    @Test
    public void anAnswerWhileTheChatIsClosedIsNotifiedAndOpensTheChat() throws Exception {
        Activity main = signIn("ES", "34", "600333777");
        final StandInServer.Account me = server.account("34600333777");
        waitFor("the push connection", () -> runStartedServices() && server.push.isConnected(me));
        SupportChatActivity chat = ChatTest.openChat(main);
        ChatTest.write(chat, "My number is not forwarded");
        // Waiting until the server has recorded the message keeps the answer from arriving before
        // the question.
        waitFor("the message sent", () -> server.chat.written(AppTracker.getInstance().getAppId()).size() == 1);
        // The chat is left before the answer, so the answer arrives while no chat screen is open
        // and must become a notification.
        ChatTest.leave(chat);
        returnTo(main);

        // The answer is addressed by the tracker's app id, the same id the chat's message was
        // recorded under.
        server.chat.answer(AppTracker.getInstance().getAppId(), "Forwarding is on again", false);

        waitFor("the notification", () -> "Roamer: Forwarding is on again".equals(notification(1)));
        // The cast also asserts that tapping the notification leads to the chat screen.
        final SupportChatActivity opened = (SupportChatActivity) open(1);
        waitFor("the answer in the chat", () -> ChatTest.rows(opened).contains("Forwarding is on again"));
    }

    @Test
    @Config(qualifiers = "es")
    public void aContactSigningInIsNotifiedInTheUsersLanguageAndOpensHistoryWithTheContact() throws Exception {
        // The fake provider is registered under the contacts authority before sign-in, so the
        // app's contact sync reads its one contact.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        signIn("ES", "34", "600333888");
        final StandInServer.Account me = server.account("34600333888");
        waitFor("the push connection", () -> runStartedServices() && server.push.isConnected(me));
        String ana = PhoneContacts.NUMBER.substring(1);
        waitFor("the contacts sync", () -> me.contacts.contains(ana));

        // Signs the contact up the way its own phone would: the regex pulls the token field out of
        // the JSON answer, and authorize then sends that token with the last four characters of
        // the SMS as the PIN.
        String token = post("/auth/authenticate", "phone_number=" + ana).replaceAll(".*\"token\":\"(\\w+)\".*", "$1");
        String sms = server.lastSms(ana);
        post("/auth/authorize", "token=" + token + "&pin=" + sms.substring(sms.length() - 4));

        // The sign-up must reach this user as a push that is shown in Spanish, because of the "es"
        // qualifier.
        waitFor("the notification", () -> "Ana: Ana ya está en Roamer: ¡llama gratis!".equals(notification(1)));
        // Tapping the notification opens the splash screen, which forwards to main. Main must open
        // on the history tab and then start the contact's screen for that contact.
        Activity splash = start(shadowOf(tapped(1)).getSavedIntent());
        Activity main = start(shadowOf(splash).getNextStartedActivity());
        assertEquals("Historial", ((AppCompatActivity) main).getSupportActionBar().getTitle());
        Intent contact = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsItemActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("Ana", contact.getStringExtra("contact_name"));
    }

    @Test
    public void missedCallsCountPerNumberUntilTheAppIsOpened() throws Exception {
        signIn("ES", "34", "600333999");
        final StandInServer.Account me = server.account("34600333999");
        waitFor("the push connection", () -> runStartedServices() && server.push.isConnected(me));

        server.push.callMissed(me, "+44 20 7946 0003");
        server.push.callMissed(me, "+44 20 7946 0003");
        // Two calls from the same number update one notification, whose title gains a count of 2.
        waitFor("the second missed call", () -> "Missed call: +442079460003 (2)".equals(notification(500)));
        // Opening the notification resets the count, so the third call shows no count.
        open(500);
        server.push.callMissed(me, "+44 20 7946 0003");

        waitFor("a new count", () -> "Missed call: +442079460003".equals(notification(500)));
    }

    @Test
    public void installReferrerReachesAnalyticsAndConversionTracking() throws Exception {
        // The referrer broadcast is limited to this package, and idling the main looper runs the
        // receivers; both the analytics receiver and the conversion-tracking receiver must get the
        // same referrer string.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=friend&utm_medium=share"));
        shadowOf(getMainLooper()).idle();

        assertEquals("utm_source=friend&utm_medium=share", CampaignTrackingReceiver.lastReferrer);
        assertEquals("utm_source=friend&utm_medium=share", InstallReceiver.lastReferrer);
    }

    /** Counts the calls of startVoIPHandler, which an incoming call's push only has to reach. */
    public static class CallCountingApplication extends RoamerSipApplication {
        /**
         * Incremented on whatever thread calls startVoIPHandler, and polled by the test's waitFor.
         */
        volatile int voipHandlerStarts;

        @Override
        public void startVoIPHandler() {
            voipHandlerStarts++;
            // The real handler still runs, so the rest of the call flow behaves as it would
            // without the counter.
            super.startVoIPHandler();
        }
    }

    /** The phone's contacts provider, holding one contact. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * The single contact's number; a phone lookup for any other number finds nothing.
         */
        static final String NUMBER = "+447700900123";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With no projection the cursor has only an _id column, so a caller that asks for no
            // columns still gets one row.
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
            // Only phone-lookup URIs are filtered by number: a lookup for another number gets an
            // empty cursor, and every other query gets the contact's row.
            if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
                    && !NUMBER.equals(uri.getLastPathSegment())) {
                return cursor;
            }
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                String column = cursor.getColumnName(i);
                // Each requested column is filled by its name: ids and version get 7, display_name
                // the contact's name, data1 or number the number, and anything else null. For
                // example, the projection {_id, display_name, number} gives the row {7, name,
                // NUMBER}.
                row[i] = column.endsWith("_id") || column.equals("version") ? (Object) 7L
                        : column.equals("display_name") ? "Ana" : column.equals("data1") || column.equals("number") ? NUMBER : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded; the write methods below change
            // nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Posts the form to the stand-in server's API2 as another phone's app does; the answer. */
    String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.api2Url() + path).openConnection();
        // setDoOutput turns the request into a POST whose body is the form, encoded as UTF-8.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // An error status makes getInputStream throw, which fails the test.
        try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // body as one token.
            return answer.useDelimiter("\\A").next();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the services the app started through the one PushService, as the system does; true. */
    public static boolean runStartedServices() {
        Intent intent;
        // Each started-service intent is taken from the queue once, so calling this again delivers
        // only intents started since the last call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (sService == null) {
                // Only the first intent builds the service and runs its onCreate; later intents
                // reuse the same instance.
                sService = Robolectric.buildService(PushService.class, intent).create().get();
            }
            // Flags 0 and start id 1 are passed for every intent.
            sService.onStartCommand(intent, 0, 1);
        }
        // Always true, so that callers can put it inside waitFor conditions.
        return true;
    }

    public static void stopService() {
        if (sService != null) {
            // Disconnects before onDestroy so the server sees the connection close, unlike the
            // bare onDestroy in the first test.
            sService.disconnect();
            sService.onDestroy();
            sService = null;
        }
    }

    /** Time passes until the alarm that starts PushService with the action goes off. */
    static void fireAlarm(final PushIntents.Action action) throws Exception {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // A one-element array lets the lambda pass the matching alarm out; if several alarms
        // match, the last one found wins.
        final ShadowAlarmManager.ScheduledAlarm[] found = new ShadowAlarmManager.ScheduledAlarm[1];
        waitFor("the " + action + " alarm", () -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // An alarm matches when the intent saved in its PendingIntent carries the wanted
                // push action.
                if (PushIntents.actionEquals(shadowOf(alarm.operation).getSavedIntent(), action)) {
                    found[0] = alarm;
                }
            }
            return found[0] != null;
        });
        alarms.fireAlarm(found[0]);
        // The fired PendingIntent starts PushService, and only this drain delivers that start to
        // sService.
        runStartedServices();
    }

    /** "title: text" of the shown notification with the id, or null. */
    static String notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns null when no notification with that id is shown.
        Notification n = shadowOf(manager).getNotification(id);
        // Android 8 and later drop a notification whose channel does not exist
        return n == null || n.getChannelId() == null || manager.getNotificationChannel(n.getChannelId()) == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The user taps the notification with the id; returns the screen it opens. */
    static Activity open(int id) {
        // Replays the tap by starting the intent saved in the notification's content intent, then
        // follows on to whatever that screen started.
        return follow(start(shadowOf(tapped(id)).getSavedIntent()));
    }

    static PendingIntent tapped(int id) {
        // Throws NullPointerException when no notification with that id is shown.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id).contentIntent;
    }
}
