package com.jalrerix.roamer.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.chat.support.SupportChatActivity;
import com.jalrerix.roamer.activities.chat.support.SupportChatController;
import com.jalrerix.roamer.push.PushTest;
import com.jalrerix.roamer.server.StandInServer;
import com.jalrerix.roamer.tools.AppTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {

    Activity main;
    StandInServer.Account me;

    @Before
    public void signInAsAUser() throws Exception {
        // The flag is static and so outlives a single test; it is reset before signing in so a
        // flash state left by an earlier test cannot carry into this one.
        SupportChatController.isFlashOpen = false;
        main = signIn("ES", "34", "600222333");
        // The server keys accounts by country code plus national number, so "34" and "600222333"
        // give "34600222333"; the push tests check this account's connection.
        me = server.account("34600222333");
    }

    /**
     * Runs after every test, failed ones included, so a push service started in one test does not
     * keep running into the next.
     */
    @After
    public void stopPushService() {
        PushTest.stopService();
    }

    @Test
    public void theChatOpensFromTheMenuWithTheAnswersNewestLast() throws Exception {
        // Both answers are queued before the chat opens, so the chat's first fetch brings them;
        // the order of these two calls is the order the list must show, oldest first.
        server.chat.answer(appId(), "Welcome to Roamer support", false);
        server.chat.answer(appId(), "Ask us anything", false);

        final SupportChatActivity chat = openChat(main);

        // The assertions only run once both rows exist, so they do not race the chat's fetch.
        waitFor("the answers", () -> rows(chat).size() == 2);
        assertEquals(Arrays.asList("Welcome to Roamer support", "Ask us anything"), rows(chat));
        // row returns the body text view, so the icon is looked up on its parent; the first
        // answer's row must carry the support icon and the second's must not.
        assertNotNull(((View) row(chat, "Welcome to Roamer support").getParent()).findViewById(R.id.roamer_icon));
        assertNull(((View) row(chat, "Ask us anything").getParent()).findViewById(R.id.roamer_icon));
    }

    @Test
    public void aSentMessageReachesSupport() throws Exception {
        final SupportChatActivity chat = openChat(main);

        write(chat, "My calls are not forwarded");

        // The server's list of texts written for this app id must be exactly this one message, not
        // a duplicate from a retried send.
        waitFor("the message at the server", () -> server.chat.written(appId()).equals(Collections.singletonList("My calls are not forwarded")));
        // The wait ends only once the row's alpha reaches 1f, which the test takes as the message
        // shown as sent.
        waitFor("the message shown as sent", () -> row(chat, "My calls are not forwarded").getAlpha() == 1f);
        assertEquals(View.GONE, errorMark(chat, "My calls are not forwarded").getVisibility());
    }

    @Test
    public void anAnswerPushedWhileTheChatShowsAppearsWithoutANotification() throws Exception {
        // The answer must be posted while the server already holds this account's push connection,
        // so it arrives by push rather than by a fetch.
        waitFor("the push connection", () -> PushTest.runStartedServices() && server.push.isConnected(me));
        final SupportChatActivity chat = openChat(main);
        // The chat's first fetch asks from id 0; waiting for it means the answer posted next can
        // reach the open chat only by push or by a later fetch.
        waitFor("the chat's fetch", () -> server.chat.lastAskedId(appId()) == 0);

        // The id the server gave the answer is kept so the later fetch can be checked to ask from
        // it.
        final int answer = server.chat.answer(appId(), "Your forwarding is on again", false);

        waitFor("the answer", () -> rows(chat).contains("Your forwarding is on again"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // With the chat in front, the pushed answer must not raise a notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Each attempt resumes the chat again; the condition holds once a fetch after the push
        // asked the server from the pushed answer's id.
        waitFor("a fetch after the pushed answer", () -> {
            returnTo(chat);
            return server.chat.lastAskedId(appId()) == answer;
        });
    }

    @Test
    public void aFlashAnswerShowsAsADialogOnTheNextScreen() throws Exception {
        waitFor("the push connection", () -> PushTest.runStartedServices() && server.push.isConnected(me));
        // The chat is opened and then left, so the flash answer later arrives while the chat is
        // not on screen.
        leave(openChat(main));
        waitFor("the chat's fetch", () -> server.chat.lastAskedId(appId()) == 0);
        returnTo(main);

        // The last argument true makes this a flash answer instead of a plain one.
        server.chat.answer(appId(), "Free calls this weekend!", true);
        // No unconfirmed pushes left means the device took the pushed answer.
        waitFor("the answer pushed", () -> server.push.unconfirmed(me) == 0);
        // Resuming the main screen is the "next screen" on which the flash dialog must appear.
        returnTo(main);

        Dialog flash = ShadowDialog.getLatestDialog();
        assertTrue(flash.isShowing());
        assertTrue(texts(flash.getWindow().getDecorView()).contains("Free calls this weekend!"));
        // click searches the dialog's whole view tree for a text view reading "Close", ignoring
        // case.
        click(flash.getWindow().getDecorView(), "Close");
        assertFalse(flash.isShowing());
        returnTo(main);
        // After one more resume the latest dialog is still the closed one, so the flash answer is
        // not shown a second time.
        assertSame(flash, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedSendShowsTheMarkAndATapSendsItAgain() throws Exception {
        final SupportChatActivity chat = openChat(main);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored; a null active network makes the app
        // see no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        write(chat, "Is anyone there?");
        // write idles the main looper, so the failed send's mark is already visible here.
        assertEquals(View.VISIBLE, errorMark(chat, "Is anyone there?").getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network restored, tapping the error mark sends the message again.
        errorMark(chat, "Is anyone there?").performClick();

        waitFor("the message at the server", () -> server.chat.written(appId()).equals(Collections.singletonList("Is anyone there?")));
        waitFor("the mark gone", () -> errorMark(chat, "Is anyone there?").getVisibility() == View.GONE);
    }

    @Test
    public void aWebAddressInAnAnswerIsLinkedWhole() throws Exception {
        // The address sits mid-sentence with a word after it, so a link running into " then call"
        // would fail the URL check below.
        server.chat.answer(appId(), "Steps at https://www.example.com/help/spaces then call", false);
        final SupportChatActivity chat = openChat(main);
        waitFor("the answer", () -> rows(chat).size() == 1);

        // The body must hold a Spanned text for its link spans to be read.
        Spanned body = (Spanned) ((TextView) row(chat, "Steps at https://www.example.com/help/spaces then call")).getText();
        URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
        assertEquals(1, links.length);
        // Exactly one span, covering the whole address and nothing past it.
        assertEquals("https://www.example.com/help/spaces", links[0].getURL());
    }

    static String appId() {
        return AppTracker.getInstance().getAppId();
    }

    /** The chat item of the main screen's menu, shown to a user with chat access. */
    public static SupportChatActivity openChat(Activity main) {
        // The item must be shown before it is clicked, which fails the test for a user without
        // chat access.
        View item = main.findViewById(R.id.action_chat);
        assertTrue(item.isShown());
        item.performClick();
        // Idling runs the click's posted work so the chat activity has been started.
        shadowOf(getMainLooper()).idle();
        // follow returns the activity the main screen started; the cast fails if that is not the
        // chat.
        return (SupportChatActivity) follow(main);
    }

    /** The user goes back from the screen. */
    public static void leave(Activity activity) {
        activity.onBackPressed();
        // Besides the back press, the activity is paused explicitly, so its leave-screen code has
        // run before the test continues.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    public static void write(SupportChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
        // Idling lets the send's posted work run, so a failed send's mark is already set when
        // write returns.
        shadowOf(getMainLooper()).idle();
    }

    /** The message texts the chat shows, top to bottom. */
    public static List<String> rows(SupportChatActivity chat) {
        // texts gathers every non-empty text under the list depth-first, so the result equals the
        // message bodies only while rows show no other text.
        return texts(chat.findViewById(R.id.list));
    }

    static View row(SupportChatActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        // A ListView holds children only for the rows it has laid out, so a row scrolled out of
        // sight is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = (TextView) list.getChildAt(i).findViewById(R.id.body);
            if (body.getText().toString().equals(text)) {
                return body;
            }
        }
        // No row with that exact body text fails the test with the missing text in the message.
        throw new AssertionError("no row " + text);
    }

    static View errorMark(SupportChatActivity chat, String text) {
        // The error mark is a sibling of the body, found through the body's parent view.
        return ((View) row(chat, text).getParent()).findViewById(R.id.send_error);
    }

    /**
     * Walks the tree depth-first, adding a view's own text before its children's and skipping
     * empty texts.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Matches ignore case, so "Close" also finds a button drawn as "CLOSE".
     */
    static void click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            view.performClick();
            shadowOf(getMainLooper()).idle();
        } else if (view instanceof ViewGroup) {
            // The walk does not stop at the first match: every matching view under the root is
            // clicked, and the looper is idled after each click.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
