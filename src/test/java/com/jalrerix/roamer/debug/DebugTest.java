package com.jalrerix.roamer.debug;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.debug.DebugActivity;
import com.jalrerix.roamer.activities.welcome.WelcomeActivity;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.calls.voip.VoIPCallActivity;
import com.jalrerix.roamer.currencies.CurrencyDatabaseHelper;
import com.jalrerix.roamer.currencies.models.Currency;
import com.jalrerix.roamer.server.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screen 1200dp high gives the long debug tabs room for the rows the tests find and tap by text.
 */
@Config(qualifiers = "h1200dp")
public class DebugTest extends AppTestBase {

    /**
     * The national number; the server's account key is "34" followed by it.
     */
    private static final String NUMBER = "600444555";

    @Test
    public void anAdminOpensTheDebugScreenFromTheMenuWithItsTabs() throws Exception {
        // Admin access must be set on the server before signing in, since the menu item is checked
        // right after sign-in.
        server.account("34" + NUMBER).access = "admin";
        Activity main = signIn("ES", "34", NUMBER);
        assertTrue(menu(main).findItem(R.id.action_debug).isVisible());

        Activity debug = openDebug(main);

        assertTrue(debug instanceof DebugActivity);
        // tabs() puts a space after every label, hence the trailing space.
        assertEquals("Main API Sip Money ", tabs(debug));
        assertTrue(screenText(debug).contains("Override network country"));
        // The API tab's rows are checked only after that tab is made current.
        showTab(debug, "api");
        assertTrue(screenText(debug).contains("Log API calls"));
    }

    @Test
    public void aUserWhoIsNoAdminHasNoDebugEntry() throws Exception {
        Activity main = signIn("ES", "34", NUMBER);

        assertFalse(menu(main).findItem(R.id.action_debug).isVisible());
    }

    @Test
    public void theCountryOverridesChangeTheRoamingStatus() throws Exception {
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // A ready SIM with SIM and network country both "es" means the user is at home, which the
        // null subtitle confirms.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimCountryIso("es");
        shadowOf(phone).setNetworkCountryIso("es");
        server.account("34" + NUMBER).access = "admin";
        Activity main = signIn("ES", "34", NUMBER);
        assertNull(((AppCompatActivity) main).getSupportActionBar().getSubtitle());

        Activity debug = openDebug(main);
        // The override is switched on and its value set to "fr", a network country that differs
        // from the SIM's.
        tap(debug, "Override network country");
        ((TextView) debug.findViewById(R.id.network_country_value)).setText("fr");
        // Backing out of the debug screen and resuming main makes the app read the overrides
        // again.
        debug.onBackPressed();
        returnTo(main);

        // The activity the main screen started on return replaces it, and that one must show the
        // roaming subtitle.
        main = follow(main);
        assertEquals("Abroad", ((AppCompatActivity) main).getSupportActionBar().getSubtitle());
    }

    @Test
    public void theQrReaderTestShowsWhatItDecoded() throws Exception {
        server.account("34" + NUMBER).access = "admin";
        Activity debug = openDebug(signIn("ES", "34", NUMBER));
        tap(debug, "QR reader test");
        Activity reader = follow(debug);

        // The preview SurfaceView is the first child of the camera preview container; a surface
        // change of 320 by 240 gives the reader a surface.
        SurfaceView preview = (SurfaceView) ((ViewGroup) reader.findViewById(R.id.cameraPreview)).getChildAt(0);
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 320, 240);
        // The reader's camera sits in a private field named mCamera, read by reflection; renaming
        // that field breaks this test.
        Field field = reader.getClass().getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(reader);
        // The frame is built for the size the camera reports, so its length matches one luminance
        // plane of the preview.
        shadowOf(camera).invokePreviewCallback(qrFrame(camera.getParameters().getPreviewSize(), "ROAMER-QR-42"));
        // Idling runs the work the decode posts to the main thread, which writes the result view.
        shadowOf(getMainLooper()).idle();

        assertEquals("ROAMER-QR-42", ((TextView) reader.findViewById(R.id.qr_result)).getText().toString());
    }

    @Test
    public void theApiLogListsTheRequestsByEndpoint() throws Exception {
        server.account("34" + NUMBER).access = "admin";
        Activity debug = openDebug(signIn("ES", "34", NUMBER));
        showTab(debug, "api");
        // Logging is switched on before any request is made, so the status request below is
        // recorded.
        tap(debug, "Log API calls");
        shadowOf(debug).clickMenuItem(R.id.action_settings);
        // Opening settings and finishing it at once is only used to make the app ask for the
        // account status again.
        follow(debug).finish();
        waitFor("the status request", () -> server.served.contains("/account"));
        returnTo(debug);

        tap(debug, "API logs");
        Activity logs = follow(debug);
        ListView endpoints = (ListView) logs.findViewById(R.id.list);
        // Every endpoint row whose text starts with "/account" is clicked; the log entries checked
        // are those of the last activity started.
        for (int i = 0; i < endpoints.getChildCount(); i++) {
            // "/account", or "/account (n)" once it holds more than one request
            if (((TextView) endpoints.getChildAt(i)).getText().toString().startsWith("/account")) {
                endpoints.performItemClick(endpoints.getChildAt(i), i, i);
            }
        }
        Activity entries = follow(logs);
        String log = ((TextView) entries.findViewById(R.id.text)).getText().toString();
        assertTrue(log, log.contains("URL: " + server.api3Url() + "/account"));

        shadowOf(logs).clickMenuItem(R.id.action_clear_history);
        // The clear action's work is run before the empty-list text is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(screenText(logs).contains("No logs to show"));
    }

    @Test
    public void theApiEnvironmentDecidesWhereTheNextRequestGoes() throws Exception {
        StandInServer other = new StandInServer();
        // Port 0 lets the system choose a free port for the second server.
        other.start(0);
        try {
            server.account("34" + NUMBER).access = "admin";
            Activity debug = openDebug(signIn("ES", "34", NUMBER));
            showTab(debug, "api");
            Spinner environments = (Spinner) debug.findViewById(R.id.api_env_spinner);
            // The environment spinner starts on "Custom".
            assertEquals("Custom", environments.getSelectedItem());
            // Picking position 0 hides the custom URL fields.
            environments.setSelection(0);
            shadowOf(getMainLooper()).idle();
            assertEquals(View.GONE, debug.findViewById(R.id.url_custom_container).getVisibility());
            // Position 3 is selected again before the other server's API3 URL is typed into the
            // custom field.
            environments.setSelection(3);
            shadowOf(getMainLooper()).idle();
            ((TextView) debug.findViewById(R.id.url_custom_api3)).setText(other.api3Url());

            // Opening settings makes the app request the account status under the chosen
            // environment.
            shadowOf(debug).clickMenuItem(R.id.action_settings);
            follow(debug);

            // The request must reach the second server, which shows the typed URL took effect.
            waitFor("the request at the other server", () -> other.served.contains("/account"));
        } finally {
            // The second server is stopped even when a wait or an assertion fails.
            other.stop();
        }
    }

    @Test
    public void logoutFromTheApiTabReturnsToTheWelcomeScreen() throws Exception {
        server.account("34" + NUMBER).access = "admin";
        Activity debug = openDebug(signIn("ES", "34", NUMBER));
        showTab(debug, "api");

        // The first tap opens a confirmation dialog; the second taps its "Logout" button inside
        // the dialog's view tree.
        tap(debug, "Logout");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Logout");

        assertTrue(follow(debug) instanceof WelcomeActivity);
    }

    @Test
    public void theRtpOverlayOfTheSipTabShowsOnTheCallScreen() throws Exception {
        // A balance is set together with admin access before the test call is placed from
        // settings.
        server.account("34" + NUMBER).balance = 10000;
        server.account("34" + NUMBER).access = "admin";
        Activity debug = openDebug(signIn("ES", "34", NUMBER));
        showTab(debug, "sip");
        // The overlay is switched on in the SIP tab before any call screen exists, and the call
        // screen must then show it.
        tap(debug, "Show RTP info");

        shadowOf(debug).clickMenuItem(R.id.action_settings);
        Activity settings = follow(debug);
        tap(settings, "More call settings");
        tap(settings, "Test call");
        Activity call = follow(settings);

        assertTrue(call instanceof VoIPCallActivity);
        assertEquals(View.VISIBLE, call.findViewById(R.id.rtp_info).getVisibility());
    }

    @Test
    public void theMoneyTabListsTheCurrenciesAndKeepsThePaymentOverrides() throws Exception {
        server.account("34" + NUMBER).access = "admin";
        Activity main = signIn("ES", "34", NUMBER);
        Activity debug = openDebug(main);
        showTab(debug, "money");
        String shown = screenText(debug);
        // Each currency row shows its code and then its symbol as consecutive texts, so "GBP\n£\n"
        // finds the pound row; the screen text is printed if it fails.
        assertTrue(shown, shown.contains("GBP\n£\n"));

        ((TextView) debug.findViewById(R.id.paypal_receiver_value)).setText("shop@pay.example");
        tap(debug, "Custom PayPal receiver");
        tap(debug, "PayPal sandbox");
        ((TextView) debug.findViewById(R.id.credit_card_url_value)).setText("http://127.0.0.1/card");
        tap(debug, "Custom credit card URL");
        debug.onBackPressed();
        returnTo(main);

        // A fresh debug activity reads the overrides back from storage, so values and boxes prove
        // they were kept.
        debug = openDebug(main);
        showTab(debug, "money");
        assertEquals("shop@pay.example", ((TextView) debug.findViewById(R.id.paypal_receiver_value)).getText().toString());
        assertEquals("http://127.0.0.1/card", ((TextView) debug.findViewById(R.id.credit_card_url_value)).getText().toString());
        for (int box : new int[]{R.id.paypal_receiver_enabled, R.id.paypal_sandbox_enabled, R.id.credit_card_url_enabled}) {
            assertTrue(((CheckBox) debug.findViewById(box)).isChecked());
        }
    }

    @Test
    public void anErrorAnsweredWithoutABodyReportsItsStatus() throws Exception {
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            // A length of -1 tells the JDK HTTP server to send the 503 with no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        bare.start();
        try {
            // The app is launched before HTTPController.getInstance() is called directly.
            launchApp();
            String answer = HTTPController.getInstance().doRequest("http://127.0.0.1:" + bare.getAddress().getPort() + "/account", null);
            // A body-less error answer comes back as a JSON object carrying the status, here
            // {"error":503}.
            assertEquals("{\"error\":503}", answer);
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void currenciesWhoseCodesShareTheirFirstLettersAreAllKept() throws Exception {
        server.account("34" + NUMBER).access = "admin";
        Activity main = signIn("ES", "34", NUMBER);
        CurrencyDatabaseHelper currencies = RoamerDatabase.getInstance().CurrenciesDB;
        // CNY and CNH share their first two letters and all other fields, so a list keyed by a
        // shortened code would keep only one.
        currencies.addOrUpdateCurrency(new Currency("CNY", 0.13, "¥", "f", "%s%p%c"));
        currencies.addOrUpdateCurrency(new Currency("CNH", 0.13, "¥", "f", "%s%p%c"));

        Activity debug = openDebug(main);
        showTab(debug, "money");
        String shown = screenText(debug);
        // Each code must be followed by a line break, so a longer code that merely starts with it
        // does not count.
        assertTrue(shown, shown.contains("CNY\n") && shown.contains("CNH\n"));
    }

    private static Activity openDebug(Activity from) {
        // The debug item is clicked through the activity's shadow, and follow returns the debug
        // activity it started.
        shadowOf(from).clickMenuItem(R.id.action_debug);
        return follow(from);
    }

    private static android.view.Menu menu(Activity activity) {
        // Idling lets the toolbar menu be built before its items' visibility is read.
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private static byte[] qrFrame(Camera.Size size, String text) throws Exception {
        // The code is drawn as a square as many pixels wide as the preview is high; for a 320 by
        // 240 preview it fills columns 0 to 239.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // One byte per pixel, the size of a preview's luminance plane: 320 by 240 gives 76800
        // bytes.
        byte[] frame = new byte[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and every other pixel 255; columns past the code's width,
                // 240 to 319 in the example, stay white.
                frame[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    /** The tabs' labels; Robolectric's TabHost keeps the tabs without their indicator views. */
    private static String tabs(Activity debug) {
        // Only the four tags listed are read, in this order; a tag with no spec adds nothing.
        TabHost host = (TabHost) debug.findViewById(android.R.id.tabhost);
        StringBuilder labels = new StringBuilder();
        for (String tag : new String[]{"main", "api", "sip", "money"}) {
            TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
            if (spec != null) {
                // Each label is taken from the spec's shadow and followed by one space.
                labels.append(((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getIndicatorLabel()).append(' ');
            }
        }
        return labels.toString();
    }

    /** The user taps the tab (its indicator, which Robolectric's TabHost does not draw). */
    private static void showTab(Activity debug, String tag) {
        ((TabHost) debug.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling lets the newly shown tab build its views before the test reads them.
        shadowOf(getMainLooper()).idle();
    }
}
