package com.jalrerix.roamer.topup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.stub.AlipaySdk;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrerix.framework.views.ClearableEditText;
import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.topup.TopUpActivity;
import com.jalrerix.roamer.activities.topup.TopUpController.PaymentMethod;
import com.jalrerix.roamer.activities.topup.TopUpQRScanActivity;
import com.jalrerix.roamer.activities.topup.stripe.TopUpStripeActivity;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.user.User;
import com.paypal.stub.PayPalSdk;
import com.stripe.stub.StripeSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopUpTest extends AppTestBase {

    @Test
    public void makeCallsWithNoBalanceOpensTopUpWithThePackagesMostExpensiveFirst() throws Exception {
        Activity main = signIn("ES", "34", "600300001");
        clickText(main.getWindow().getDecorView(), "ROAMER");
        main.findViewById(R.id.button_make_calls).performClick();
        // Make calls with no balance must lead straight to top-up; started waits because the next
        // screen is started from a worker thread.
        Activity topUp = started(main);

        assertTrue(topUp instanceof TopUpActivity);
        // Packages must be listed most expensive first, and all three payment methods shown.
        assertEquals("[€50.00, €20.00, €10.00, €5.00]", labels(topUp).toString());
        for (PaymentMethod method : new PaymentMethod[]{PaymentMethod.CREDIT_CARD, PaymentMethod.PAY_PAL, PaymentMethod.ALIPAY}) {
            assertTrue(topUp.findViewById(R.id.payment_methods).findViewWithTag(method).isShown());
        }
        // Proceed stays disabled until both a method and an amount are chosen.
        assertFalse(topUp.findViewById(R.id.proceed).isEnabled());
    }

    @Test
    public void promoCodesChangeThePackagesAndAGiftCodeTheBalance() throws Exception {
        Activity topUp = openTopUp("600300002");

        // The toast count is taken first, so the invalid code must add exactly one toast. The wait
        // also requires the latest dialog to have closed.
        int toasts = ShadowToast.shownToastCount();
        typePromo(topUp, "NOPE");
        waitFor("the check", () -> "This promo code is not valid.".equals(ShadowToast.getTextOfLatestToast())
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // A package is checked before the promo so the test can see that the check survives the
        // price change.
        clickText(topUp.findViewById(R.id.package_container), "€20.00");
        typePromo(topUp, "SAVE5");
        answerDialog("Every package costs 5 EUR less.", "OK");
        // Index 1 is the second package in the list.
        assertEquals("€20.00\t\t€5.00 off", labels(topUp).get(1));
        // After returning to the screen, the same package must still be checked and show its
        // discount.
        returnTo(topUp);
        assertEquals("€20.00\t\t€5.00 off", checkedLabel(topUp));

        typePromo(topUp, "GIFT3");
        answerDialog("3 EUR of credit, free. Add them to your balance?", "Proceed");
        answerDialog("€3.00 has been added to your balance.", "OK");
        assertTrue(topUp.isFinishing());
        // 3 EUR of credit is stored as 3 × 1000 = 3000 on the server and as 3.0 in preferences,
        // and the screen finishes.
        assertEquals(3000, server.account("34600300002").balance);
        assertEquals(3.0, User.getInstance().Preferences.BALANCE.get(), 0);
    }

    @Test
    public void aScannedPromoQrFillsTheFieldAndAnotherQrShowsTheQrError() throws Exception {
        Activity topUp = openTopUp("600300003");
        topUp.findViewById(R.id.qr_scan).performClick();
        Activity scanner = start(request(topUp).intent);
        scan(scanner, "https://example.org/");
        // A QR without the app's code keeps the scanner open and shows its error view.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.qr_error).getVisibility());
        assertFalse(scanner.isFinishing());
        scanner.findViewById(R.id.close).performClick();

        topUp.findViewById(R.id.qr_scan).performClick();
        IntentForResult request = request(topUp);
        scanner = start(request.intent);
        // A QR of the form "roamer_code:" followed by a code hands that code back, here PLUS5.
        scan(scanner, "roamer_code:PLUS5");
        returnResult(topUp, request, scanner);

        assertEquals("PLUS5", ((ClearableEditText) topUp.findViewById(R.id.promo_code)).getText().toString());
        answerDialog("Every package brings 5 EUR more credit.", "OK");
        // Index 0 is the most expensive package, which now shows the bonus.
        assertEquals("€50.00\t\t+€5.00 bonus", labels(topUp).get(0));
    }

    @Test
    public void aCardPaymentIsChargedOnlyOnceStripeTakesTheCard() throws Exception {
        Activity topUp = openTopUp("600300004");
        View proceed = topUp.findViewById(R.id.proceed);
        assertFalse(proceed.isEnabled());
        // Each missing choice has its own toast: with no method the method toast shows, and with a
        // method but no package the amount toast shows.
        proceed.performClick();
        assertEquals("Please choose a payment method.", ShadowToast.getTextOfLatestToast());
        pickMethod(topUp, PaymentMethod.CREDIT_CARD);
        proceed.performClick();
        assertEquals("Please choose an amount.", ShadowToast.getTextOfLatestToast());
        clickText(topUp.findViewById(R.id.package_container), "€20.00");
        proceed.performClick();
        IntentForResult request = request(topUp);
        final Activity stripe = start(request.intent);
        assertTrue(stripe instanceof TopUpStripeActivity);
        assertTrue(screenText(stripe).contains("€20.00"));
        ((EditText) stripe.findViewById(R.id.card_number)).setText("4242424242424242");
        ((EditText) stripe.findViewById(R.id.card_expiry)).setText("12/30");
        ((EditText) stripe.findViewById(R.id.card_cvc)).setText("123");

        stripe.findViewById(R.id.proceed).performClick();
        // The first attempt gets an unpaid result, so the screen stays open and no charge request
        // reaches the server.
        waitFor("the decline", () -> "Payment failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stripe.isFinishing());
        assertFalse(server.served.contains("/payment/stripe/charge"));

        StripeSdk.setNextResultPaid(true);
        stripe.findViewById(R.id.proceed).performClick();
        waitFor("the charge", stripe::isFinishing);
        returnResult(topUp, request, stripe);
        waitFor("the status", topUp::isFinishing);
        // €20 is 20 × 1000 = 20000 on the server.
        assertEquals(20000, server.account("34600300004").balance);
        assertEquals(20.0, User.getInstance().Preferences.BALANCE.get(), 0);
    }

    @Test
    public void aPayPalPaymentIsCheckedOnlyWhenPaidWithItsPromoBonus() throws Exception {
        Activity topUp = openTopUp("600300005");
        typePromo(topUp, "BONUS20");
        answerDialog("Every package brings 20% more credit.", "OK");
        clickText(topUp.findViewById(R.id.package_container), "€20.00");
        // The 20% bonus on €20 is €4.
        assertEquals("€20.00\t\t+€4.00 bonus", checkedLabel(topUp));
        pickMethod(topUp, PaymentMethod.PAY_PAL);

        payPal(topUp);
        waitFor("the refusal", () -> "Payment failed".equals(ShadowToast.getTextOfLatestToast()));
        // An unpaid result must not make the app check the payment with the server.
        assertFalse(server.served.contains("/api2/paypal/check"));

        PayPalSdk.setNextResultPaid(true);
        payPal(topUp);
        waitFor("the check", topUp::isFinishing);
        assertEquals("Payment successful. Your balance has been updated.", ShadowToast.getTextOfLatestToast());
        // €20 plus the €4 bonus is stored as 24 × 1000 = 24000.
        assertEquals(24000, server.account("34600300005").balance);
    }

    @Test
    public void anAlipayOrderIsCheckedOnlyWhenPaid() throws Exception {
        Activity topUp = openTopUp("600300006");
        clickText(topUp.findViewById(R.id.package_container), "€10.00");
        pickMethod(topUp, PaymentMethod.ALIPAY);

        topUp.findViewById(R.id.proceed).performClick();
        waitFor("the refusal", () -> "Payment failed".equals(ShadowToast.getTextOfLatestToast()));
        // The order is started on the server even when it is not paid, but it is checked only once
        // the stub reports it paid.
        assertTrue(server.served.contains("/payment/alipay/start-payment"));
        assertFalse(server.served.contains("/payment/alipay/check"));

        AlipaySdk.setNextResultPaid(true);
        topUp.findViewById(R.id.proceed).performClick();
        waitFor("the check", topUp::isFinishing);
        assertEquals(10000, server.account("34600300006").balance);
    }

    /** Signs in with a Spanish number and opens top-up from the roamer tab's "Top up". */
    private Activity openTopUp(String number) throws Exception {
        Activity main = signIn("ES", "34", number);
        clickText(main.getWindow().getDecorView(), "ROAMER");
        main.findViewById(R.id.drawer_top_up_button).performClick();
        // Waits for the next screen because it is started from a worker thread.
        return started(main);
    }

    /** The screen the given one starts once its worker thread answered. */
    static Activity started(final Activity from) throws Exception {
        // peek leaves the intent queued, so follow can still take it.
        waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /** Proceeds to PayPal's screen and hands its answer back. */
    private static void payPal(Activity topUp) throws Exception {
        topUp.findViewById(R.id.proceed).performClick();
        IntentForResult request = request(topUp);
        // The PayPal screen is started and its result handed back at once; the stub's next result
        // decides whether it reports paid.
        returnResult(topUp, request, start(request.intent));
    }

    /** The screen the given one started for a result. */
    static IntentForResult request(Activity from) {
        // Takes the next plain started activity before reading the one started for a result.
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** The started screen closed: its result goes back to the one that asked for it. */
    static void returnResult(Activity caller, IntentForResult request, Activity started) {
        // The started screen must have finished before its result code and intent are delivered to
        // the caller.
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        // Idling runs whatever the caller does with the result.
        shadowOf(getMainLooper()).idle();
    }

    /** Typed into the promo field, which the user then leaves. */
    private static void typePromo(Activity topUp, String code) {
        EditText field = ((ClearableEditText) topUp.findViewById(R.id.promo_code)).getEditText();
        // Focus is taken and then cleared, so the field sees the user leave it after typing.
        field.requestFocus();
        field.setText(code);
        field.clearFocus();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the dialog that shows the message, then clicks its button. */
    private static void answerDialog(final String message, String button) throws Exception {
        // Waits until the latest dialog is showing and holds the message. Text matches by prefix
        // through find.
        waitFor(message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickText(dialog.getWindow().getDecorView(), button);
        // Waits on the captured dialog itself, because the click may show a newer one.
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    private static void pickMethod(Activity topUp, PaymentMethod method) {
        topUp.findViewById(R.id.payment_methods).findViewWithTag(method).performClick();
    }

    @Test
    public void twoClearableFieldsKeepTheirOwnTextsAcrossARotation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout before = new FrameLayout(context);
        // The two fields get different ids but hold different texts, so a restore keyed by id must
        // put each text back into its own field.
        before.addView(clearable(context, "@id/promo_code", "SAVE5"));
        before.addView(clearable(context, "@id/message", "GIFT3"));
        SparseArray<Parcelable> saved = new SparseArray<>();
        before.saveHierarchyState(saved);

        FrameLayout after = new FrameLayout(context);
        ClearableEditText promo = clearable(context, "@id/promo_code", "");
        ClearableEditText other = clearable(context, "@id/message", "");
        after.addView(promo);
        after.addView(other);
        after.restoreHierarchyState(saved);

        assertEquals("SAVE5", promo.getText().toString());
        assertEquals("GIFT3", other.getText().toString());
    }

    @Test
    public void aPaymentTrackedWhileEventsAreBeingSentIsSentNext() throws Exception {
        launchApp();
        // Tracked events are read straight from the tracker's shared preferences.
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences(AppTracker.Preferences.NAME, Context.MODE_PRIVATE);
        waitFor("the app id", () -> stored.getString(AppTracker.Preferences.APP_ID, null) != null);
        AppTracker tracker = AppTracker.getInstance();
        String appId = tracker.getAppId();
        tracker.trackEvent("Payments", "PayPal", "Success", "payment-success", "10");
        // The second event is tracked while the test holds the server's monitor, in the same block
        // as the first dispatch.
        synchronized (server) {
            tracker.dispatchEvents();
            tracker.trackEvent("Payments", "PayPal", "Fail", null, "20");
        }
        // String.valueOf turns a missing entry into "null", so a cleared store also counts as
        // sent.
        waitFor("the first events sent", () -> !String.valueOf(stored.getString(AppTracker.Preferences.EVENTS, null)).contains("Success"));

        tracker.dispatchEvents();
        // The later event must survive the first send, so the next dispatch brings the server's
        // count for this app id to two, with Fail second.
        waitFor("the later payment sent", () -> server.trackedEvents(appId).size() == 2 && server.trackedEvents(appId).get(1).contains("Fail"));
    }

    private static ClearableEditText clearable(Context context, String id, String text) {
        // Builds the field from an attribute set that carries only the id, as inflation would.
        ClearableEditText field = new ClearableEditText(context, Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, id).build());
        field.setText(text);
        return field;
    }

    private static List<String> labels(Activity topUp) {
        List<String> labels = new ArrayList<>();
        ViewGroup group = (ViewGroup) topUp.findViewById(R.id.package_container);
        // Package rows sit at even child indexes, so odd children are skipped.
        for (int i = 0; i < group.getChildCount(); i += 2) {
            labels.add(((TextView) group.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return labels;
    }

    private static String checkedLabel(Activity topUp) {
        ViewGroup group = (ViewGroup) topUp.findViewById(R.id.package_container);
        for (int i = 0; i < group.getChildCount(); i += 2) {
            if (((RadioButton) group.getChildAt(i).findViewById(R.id.radio)).isChecked()) {
                return ((TextView) group.getChildAt(i).findViewById(R.id.text)).getText().toString();
            }
        }
        // null when no package is checked.
        return null;
    }

    /** The camera shows a QR code holding the text: its preview frame reaches the scanner. */
    static void scan(Activity scanner, String text) throws Exception {
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        // Reporting a 240×240 surface to every callback gives the scanner a ready preview before
        // any frame arrives.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(preview.getHolder(), 0, 240, 240);
        }
        // The scanner's camera is read through reflection from its mCamera field, so that field's
        // name has to stay as it is.
        java.lang.reflect.Field field = TopUpQRScanActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the frame built below.
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // A YUV 4:2:0 frame: 240 × 240 = 57600 brightness bytes, then half as many again for
        // colour, 86400 in all. Only the brightness plane is filled.
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Dark QR modules become 0 and light ones 255.
                frame[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // The frame goes to the preview callback the scanner registered, and idling runs its
        // decoding result.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the shown text, or the nearest view holding it that takes clicks. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        // Climbs from the text's view to the nearest clickable ancestor. The text is found by
        // prefix.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    static View find(View view, String text) {
        // Searches depth first and returns the first TextView whose text starts with the given
        // text, so "€20.00" also matches "€20.00\t\t€5.00 off".
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
