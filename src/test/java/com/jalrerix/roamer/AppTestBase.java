/*
 * Base class for Robolectric tests that drive the app against a StandInServer through its screens,
 * as a user would. Each test runs between startServer and stopServer. Setup resets the app's
 * static singletons (from the second test on), records the live threads, starts the server and
 * writes the preferences that aim the app at it. Teardown stops the server, stops threads the app
 * left behind, forgets the activity controllers and resets the singletons again. In between, tests
 * start screens with launchApp, start and follow, act on them with tap, chooseCountry and
 * returnTo, and keep pace with the app's worker threads through waitFor, which keeps running the
 * main looper.
 */
package com.jalrerix.roamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.activities.validation.ValidationActivity;
import com.jalrerix.roamer.activities.welcome.WelcomeActivity;
import com.jalrerix.roamer.countries.CountrySelectionActivity;
import com.jalrerix.roamer.countries.models.Country;

import com.jalrerix.roamer.server.StandInServer;
import com.jalrerix.roamer.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server, points the app at it as the start does, and offers the steps a
 * user takes: launching the app, following the screens it opens, waiting for its worker threads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTestBase {

    /**
     * Created fresh for each test in startServer; subclasses read its accounts, texts and served
     * paths to set up and check what the app did.
     */
    protected StandInServer server;
    /**
     * Maps each activity started through start to its controller, so returnTo can pause and resume
     * it. An activity not started there has no entry, and returnTo cannot use it. Static, and
     * emptied after every test.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * False only until the first test's teardown. Class.forName in resetSingletons initialises
     * each holder class, so the first setup skips the reset rather than load those classes before
     * the application exists. Teardown sets it to true for every later setup.
     */
    private static boolean singletonsLoaded;
    /**
     * Threads alive at setup; stopAppThreads leaves these alone and only considers threads started
     * later.
     */
    private Set<Thread> threadsBefore;

    @Before
    public void startServer() throws Exception {
        // Before the application is created: a worker thread of an earlier test may have made a
        // singleton again on that test's context. (Their classes are loaded by the earlier test.)
        if (singletonsLoaded) {
            resetSingletons();
        }
        // Taken after the reset and before the server starts. Any thread started from here on may
        // be stopped in teardown, subject to the name pattern in stopAppThreads.
        threadsBefore = Thread.getAllStackTraces().keySet();
        server = new StandInServer();
        // Port 0 is passed. The app learns the server's addresses only from api2Url and api3Url,
        // written by pointAppAt below, so nothing depends on a fixed port.
        server.start(0);
        // Must come after start: the URLs it writes come from the running server.
        pointAppAt(server);
    }

    @After
    public void stopServer() throws Exception {
        // Subclass @After methods have already run by now, since JUnit runs them before a
        // superclass's.
        server.stop();
        // Done before the reset below, so a leftover worker cannot build a singleton again with
        // this test's context after it was cleared.
        stopAppThreads();
        // Drops this test's activities from the static map so they are not kept into the next
        // test.
        controllers.clear();
        resetSingletons();
        singletonsLoaded = true;
    }

    /**
     * The one preset a start makes: the custom API environment on the stand-in server. The app's
     * start-up threads read these preferences with MODE_MULTI_PROCESS, which reloads the file while
     * it does not exist yet; a reload that begins during this first write reads it half written, so
     * the preset is written until the app's way of reading it holds it.
     */
    public static void pointAppAt(StandInServer server) {
        // The current test's application, so the preferences land in the app under test.
        Context app = RuntimeEnvironment.getApplication();
        // The loop has no bound. It ends only when a MODE_MULTI_PROCESS read returns 3 for
        // api_environment; the check's default is 0, so a missing or unreadable file always leads
        // to another write.
        do {
            // All three keys go into one edit and one commit, which writes synchronously, so each
            // pass rewrites the environment and both custom URLs together.
            app.getSharedPreferences(DebugPreferences.PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
                    .putInt("api_environment", 3)
                    .putString("api_environment_custom_api2", server.api2Url())
                    .putString("api_environment_custom_api3", server.api3Url())
                    .commit();
        } while (app.getSharedPreferences(DebugPreferences.PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getInt("api_environment", 0) != 3);
    }

    /** Runs the main looper until the condition holds; the app's worker threads answer meanwhile. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 60000 ms, one minute. On timeout the message names what was awaited, for example "timed
        // out waiting for the sign-in".
        if (!waitUpTo(60000, condition)) {
            fail("timed out waiting for " + what);
        }
    }

    /**
     * Returns true as soon as the condition holds after an idle pass, and false once the
     * wall-clock deadline passes. With a limit of zero or less the condition is never called. An
     * exception from the condition ends the wait and propagates.
     */
    static boolean waitUpTo(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs every task posted to the main looper, including what worker threads posted
            // since the last round, before the condition is checked.
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // Gives the app's background threads real time to progress. At 20 ms a round, a
            // one-minute wait makes at most about 3000 rounds.
            Thread.sleep(20);
        }
        return false;
    }

    /** Launches the manifest's launcher activity and follows the screens it starts. */
    public static Activity launchApp() {
        // The intent the package manager builds for the manifest's launcher activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return follow(start(launcher));
    }

    public static Activity start(Intent intent) {
        try {
            // Needs an explicit component. The class is loaded by the name in the intent and must
            // be an Activity, or asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume and makes it visible, so
            // its views exist on return.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Registered so that returnTo can find the controller later.
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A component naming a class that is not on the classpath fails the test.
            throw new AssertionError(e);
        }
    }

    /** The user comes back to a screen that another one covered. */
    public static void returnTo(Activity activity) {
        // Only pause and resume are called, not stop and restart; the idle then runs what onResume
        // posted.
        controllers.get(activity).pause().resume();
        shadowOf(getMainLooper()).idle();
    }

    /** Signs in through the app's own SMS-PIN flow as a user does; returns the main screen. */
    protected Activity signIn(String iso, String phoneCode, String number) throws Exception {
        // On a fresh start the launcher chain must end on the welcome screen, or this cast fails.
        WelcomeActivity welcome = (WelcomeActivity) launchApp();
        final ValidationActivity validation = requestPin(welcome, iso, number);
        // The SMS is looked up by the full number, for example "34" + "600111333" = "34600111333".
        // The last four characters of its text are typed as the PIN.
        String sms = server.lastSms(phoneCode + number);
        ((TextView) validation.findViewById(R.id.pin_code)).setText(sms.substring(sms.length() - 4));
        // Typing the PIN is the only input given; the wait ends when the validation screen is
        // finishing.
        waitFor("the sign-in", validation::isFinishing);
        // Resuming the covered welcome screen runs its onResume. follow then starts whatever it
        // has started, and the last screen in that chain is returned.
        returnTo(welcome);
        return follow(welcome);
    }

    /** From the welcome screen: the sign-in button, the home country and number, Next. */
    protected ValidationActivity requestPin(WelcomeActivity welcome, String iso, String number) throws Exception {
        // Waits until the server's config has turned USE_DIGITS_SIGNIN off before the flow below
        // begins.
        waitFor("the app config", () -> !User.getInstance().Preferences.USE_DIGITS_SIGNIN.get());
        welcome.showTutorial3();
        // Runs what showTutorial3 posted before the button is looked up.
        shadowOf(getMainLooper()).idle();
        welcome.findViewById(R.id.button_sign_in).performClick();
        // The click only records the intent; start builds the validation screen from it.
        final ValidationActivity validation = (ValidationActivity) start(shadowOf(welcome).getNextStartedActivity());
        // chooseCountry answers the picker request already pending on the validation screen,
        // before the number is typed.
        chooseCountry(validation, iso);
        ((TextView) validation.findViewById(R.id.phone_number)).setText(number);
        validation.findViewById(R.id.button_next).performClick();
        // findViewById returns null until the PIN input is part of the layout, so its presence
        // marks the step.
        waitFor("the PIN step", () -> validation.findViewById(R.id.pin_code) != null);
        return validation;
    }

    /** Answers the country picker the given screen opened, choosing the country with that ISO. */
    public static void chooseCountry(Activity from, String iso) {
        // The pending start-for-result request; its intent is also what the picker is built with.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity. Taking it off keeps a later
        // follow(from) from opening the picker again.
        shadowOf(from).getNextStartedActivity();
        // Built directly rather than through start, so it has no entry in controllers.
        Activity picker = Robolectric.buildActivity(CountrySelectionActivity.class, request.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.country_list);
        // Items that are not a Country, or whose ISO differs (the match is case-sensitive), are
        // skipped, and the first match is clicked. If none matches, no click happens and whatever
        // result the picker holds is passed back.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Country && iso.equals(((Country) item).getIso())) {
                list.performItemClick(null, i, 0);
                break;
            }
        }
        // Delivers the picker's result code and intent to the requesting screen, as if the picker
        // had finished.
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picker covered the screen, so it is paused and resumed as the user returns.
        returnTo(from);
    }

    /** Starts each activity the given one started, until one starts no other. */
    public static Activity follow(Activity activity) {
        Intent next;
        // Each round takes the next started intent of the newest activity, which also removes it
        // from the queue. An intent without a component, such as an implicit one, ends the walk
        // and is lost. For example, if the launcher starts a second screen that starts nothing,
        // that second screen is returned.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            activity = start(next);
        }
        return activity;
    }

    public static void tap(Activity activity, String text) {
        // Searches only the activity's own window; a dialog is reached through its own decor view.
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the shown text as a user does: the button, row or list item that holds it. */
    public static void tap(View root, String text) {
        // The first match in depth-first order wins.
        View view = findShown(root, text);
        assertNotNull("\"" + text + "\" is not shown", view);
        // Climbs from the text view to the first ancestor that is clickable or has a click
        // listener. The view itself is checked first.
        while (!view.hasOnClickListeners() && !view.isClickable()) {
            ViewParent parent = view.getParent();
            // Reaching a list before a clickable view means the text sits in a row. The row gets
            // an item click with its position and id, and no performClick follows.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                shadowOf(getMainLooper()).idle();
                return;
            }
            // Above the root the parent is no longer a View, so nothing on the path could take the
            // tap. fail throws, so the cast below is never reached.
            if (!(parent instanceof View)) {
                fail("\"" + text + "\" cannot be tapped");
            }
            view = (View) parent;
        }
        view.performClick();
        // Lets the main looper run what the click posted.
        shadowOf(getMainLooper()).idle();
    }

    /** The shown text view with that text, in any case. */
    public static TextView findShown(View view, String text) {
        // An invisible or gone view hides its whole subtree, so nothing below it can match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match, ignoring case: "free call" finds "Free call", but "Free" does
        // not.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findShown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views below this one, one a line, offscreen ones too. */
    public static String shownTexts(View view) {
        StringBuilder out = new StringBuilder();
        shownTexts(view, out);
        return out.toString();
    }

    /**
     * Only each view's own visibility flag is checked, not whether it lies on screen, so rows
     * scrolled out of view still count.
     */
    private static void shownTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of the shown text views, one a line, as the user reads them. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * The app's worker threads and timers outlive the test's application; left running they would
     * act on the next test's singletons with this test's context.
     */
    @SuppressWarnings("deprecation")
    private void stopAppThreads() {
        // All threads alive now, each compared with the snapshot taken in startServer.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads named like Thread-7, Timer-0 or WebSocketReader-2 are stopped. The
            // main thread and threads with other names run on.
            if (!threadsBefore.contains(thread) && thread.getName().matches("(Thread|Timer|WebSocket\\w*)-\\d+")) {
                // Thread.stop is deprecated, which the @SuppressWarnings on this method covers.
                thread.stop();
            }
        }
    }

    /** Robolectric keeps static fields between tests: the app's singletons start anew each test. */
    private static void resetSingletons() throws Exception {
        // Class names are kept as strings, so Class.forName loads and initialises each. A name
        // that is not on the classpath throws and fails the setup or teardown.
        String[] holders = {"com.jalrerix.roamer.user.User", "com.jalrerix.roamer.user.UserAuthController",
                "com.jalrerix.roamer.api.http.HTTPController", "com.jalrerix.roamer.tools.AppTracker",
                "com.jalrerix.roamer.tools.Pinger", "com.jalrerix.roamer.RoamerDatabase",
                "com.jalrerix.roamer.countries.CountryUtils", "com.jalrerix.roamer.currencies.CurrencyController",
                "com.jalrerix.roamer.utils.NumberUtils", "com.jalrerix.roamer.utils.SoundUtils", "com.jalrerix.roamer.utils.SimUtils",
                "com.jalrerix.roamer.activities.topup.TopUpController",
                "com.jalrerix.roamer.activities.chat.support.SupportChatDatabase",
                "com.jalrerix.roamer.activities.chat.support.SupportChatController",
                "com.jalrerix.roamer.activities.main.contacts.ContactsSyncController",
                "com.jalrerix.roamer.activities.parking.ParkController"};
        for (String holder : holders) {
            // getDeclaredFields covers only fields declared in that class, not those of its
            // superclasses.
            for (Field field : Class.forName(holder).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Only static, non-final fields of a reference type other than String are touched.
                // Primitives, Strings and constants keep their values.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && !field.getType().equals(String.class)) {
                    // Needed for private fields.
                    field.setAccessible(true);
                    // A Map is emptied and an LruCache evicted in place, keeping the same object.
                    // Any other value, whether an instance or already null, is set to null.
                    if (field.get(null) instanceof Map) {
                        ((Map<?, ?>) field.get(null)).clear();
                    } else if (field.get(null) instanceof LruCache) {
                        ((LruCache<?, ?>) field.get(null)).evictAll();
                    } else {
                        field.set(null, null);
                    }
                }
            }
        }
    }
}
