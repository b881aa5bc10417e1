/*
 * Runs the top-up flow for a RoamerActivity. It fetches the package list on a worker thread and
 * hands the raw JSON to TopUpActivity, and generatePackages turns that JSON into a list sorted by
 * price. It then sends the chosen payment method to the Stripe activity or to the PayPal or Alipay
 * helper. Promo codes are checked and gift codes redeemed on worker threads that report through
 * PromoCodeCallback: onStart only when a connection exists, then onSuccess or onFail, and onEnd
 * last. One shared instance keeps the latest activity and helpers, so getInstance must be called
 * with the current activity before the other instance methods.
 */
package com.jalrerix.roamer.activities.topup;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.activities.topup.alipay.AlipayHelper;
import com.jalrerix.roamer.activities.topup.stripe.TopUpStripeActivity;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.controllers.DialogController;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopUpController {

    private static TopUpController instance;

    /**
     * Creates the instance lazily, then on every call rebinds it to the given activity and fetches
     * the PayPal and Alipay helpers for that activity. A caller therefore always works against the
     * activity passed most recently, even if it kept a reference from earlier. The method is
     * synchronized, so two threads cannot each create an instance.
     */
    public static synchronized TopUpController getInstance(RoamerActivity roamerActivity)
    {
        if(instance == null)
            instance = new TopUpController();

        instance.mRoamerActivity = roamerActivity;

        instance.mPayPalHelper = PayPalHelper.getInstance(instance.mRoamerActivity);
        instance.mAlipayHelper = AlipayHelper.getInstance(instance.mRoamerActivity);

        return instance;
    }

    // region Members
    RoamerActivity mRoamerActivity;
    PayPalHelper mPayPalHelper;
    AlipayHelper mAlipayHelper;
    // endregion

    // region Class Definitions
    public enum PaymentMethod {
        NONE,
        CREDIT_CARD,
        PAY_PAL,
        ALIPAY,
    }

    /**
     * Holds a package price in the local currency and in USD; generatePackages passes false for
     * free_sim and does not set label.
     */
    public static class TopUpPackage {
        Double price =  0.0;
        Double priceUSD = 0.0;
        boolean free_sim = false;
        String label = "";

        TopUpPackage(double price, double priceUSD, boolean free_sim) {
            this.price = price;
            this.priceUSD = priceUSD;
            this.free_sim = free_sim;
        }

    }

    /**
     * Orders packages by descending price and ignores priceUSD, e.g. prices 5, 20, 10 sort to 20,
     * 10, 5.
     */
    public static class SortTopUpPackages implements Comparator<TopUpPackage> {

        @Override
        public int compare(TopUpPackage packageA, TopUpPackage packageB) {
            return packageB.price.compareTo(packageA.price);
        }

    }

    public static class URL {
        public static String PROMO_CHECK = "https://api.service.example/api2/promo/check/";
        public static String PROMO_GIFT = "https://api.service.example/api2/promo/gift/";
    }

    /**
     * Every hook is optional. The default onFail shows the error through ErrorUtils, so overrides
     * that still want the message call super.onFail. The hooks run on the worker thread started by
     * checkPromoCode or activateGift.
     */
    public static abstract class PromoCodeCallback{
        public void onStart(){}
        public void onSuccess(PromoCode code){}
        public void onFail(int error){ ErrorUtils.showError(error); }
        public void onEnd(){}
    }

    /**
     * Built from the promo-check response. code holds the string the user entered, not a server
     * value, and amount stays a string until promoCodeSuccessDialog parses it with Double.valueOf.
     */
    public class PromoCode{
        int id;
        int type;
        String code;
        String amount;
        String title;
        String message;
        String link;
    }
    // endregion

    // Check promo code
    public void checkPromoCode(final String promoCode, final PromoCodeCallback callback){

        // Runs on a new thread because doRequest blocks on network I/O.
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                // -1 means no error; any higher value sends onFail before the closing onEnd.
                int error = -1;

                // Without a connection onStart is skipped, and only onFail(499) and onEnd fire.
                if(mRoamerActivity.getConnectionUtils().hasConnection()) {
                    callback.onStart();

                    try {

                        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                        params.add(new BasicNameValuePair("promo", promoCode));

                        String response = HTTPController.getInstance().doRequest(URL.PROMO_CHECK, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
                        if (!ErrorUtils.hasError(response)) {
                            JSONObject jObject = new JSONObject(response);
                            PromoCode promoCodeObject = new PromoCode();
                            promoCodeObject.id = jObject.getInt("promoId");
                            promoCodeObject.type = jObject.getInt("type");
                            promoCodeObject.code = promoCode;
                            promoCodeObject.amount = jObject.getString("amount");
                            // title is read with optString, so a missing key gives an empty string
                            // that falls back to the localized default below. The other fields use
                            // get*, so a missing key throws and ends in onFail(0).
                            promoCodeObject.title = jObject.optString("title");
                            promoCodeObject.message = jObject.getString("message");
                            promoCodeObject.link = jObject.getString("link");

                            if(Utils.isStringEmpty(promoCodeObject.title))
                                promoCodeObject.title = mRoamerActivity.getString(R.string.dialog_top_up_promo_title);

                            callback.onSuccess(promoCodeObject);
                        } else {
                            error = ErrorUtils.getError(response);
                        }

                    } catch (Exception e) {
                        // Any network or JSON exception is reported as error 0.
                        error = 0;
                        e.printStackTrace();
                    }
                }
                else
                    error = 499;

                if(error > -1)
                    callback.onFail(error);

                callback.onEnd();
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    // Show success dialogs
    public void promoCodeSuccessDialog(final PromoCode promoCode, final Runnable giftCancelOnClick){

        // Only type 2 offers redemption; every other type just shows the title and message.
        switch (promoCode.type){

            case 2: //Gift code

                // Show dialog
                AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);
                builder.setTitle(promoCode.title)
                       .setMessage(promoCode.message)
                       .setPositiveButton(R.string.dialog_button_proceed, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On success the new balance has already been stored, and the info
                                // dialog's button finishes the activity.
                                activateGift(promoCode, new PromoCodeCallback(){
                                    @Override
                                    public void onStart(){ mRoamerActivity.showProgress(R.string.spinner_promo_checking); }
                                    // If amount is not numeric, Double.valueOf throws inside
                                    // activateGift's try block. That turns into onFail(0), which
                                    // runs giftCancelOnClick even though the balance was already
                                    // updated.
                                    @Override
                                    public void onSuccess(PromoCode code) {

                                        // Show success message
                                        DialogController.infoDialog(
                                                mRoamerActivity.getString(R.string.dialog_top_up_promo_gift_activated_title),
                                                mRoamerActivity.getString(R.string.dialog_top_up_promo_gift_activated_body, mRoamerActivity.mCurrencyController.formatPrice(Double.valueOf(promoCode.amount))),
                                                mRoamerActivity, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Finish activity
                                                mRoamerActivity.finish();
                                            }
                                        });

                                        super.onSuccess(code);
                                    }
                                    @Override
                                    public void onFail(int error) {
                                        // A failed redemption runs the same cancel action as the
                                        // negative button before showing the error.
                                        if(giftCancelOnClick != null)
                                            giftCancelOnClick.run();
                                        super.onFail(error);
                                    }
                                    @Override
                                    public void onEnd() {
                                        // onEnd runs last in every outcome, so the spinner is
                                        // always hidden here.
                                        mRoamerActivity.hideProgress();
                                    }
                                });
                            }

                        })
                       .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {

                                   if(giftCancelOnClick != null)
                                       giftCancelOnClick.run();
                               }
                       });
                builder.showOnUIThread();
                break;

            default:
                DialogController.infoDialog(promoCode.title, promoCode.message, mRoamerActivity);
        }
    }

    // Gift roamer credits
    public void activateGift(final PromoCode promoCode, final PromoCodeCallback callback) {

        // Redeems the gift on a worker thread with the same callback order as checkPromoCode,
        // sending the code string the user entered.
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                int error = -1;

                if(mRoamerActivity.getConnectionUtils().hasConnection()) {
                    callback.onStart();

                    try {

                        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                        params.add(new BasicNameValuePair("promo", promoCode.code));

                        String response = HTTPController.getInstance().doRequest(URL.PROMO_GIFT, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
                        if(!ErrorUtils.hasError(response)){

                            JSONObject jObject = new JSONObject(response);
                            // The server's balance replaces the stored BALANCE before onSuccess,
                            // so the success handler already sees the new value.
                            double balance = jObject.getDouble("balance");

                            // Update balance
                            User.getInstance().Preferences.BALANCE.set(balance);
                            callback.onSuccess(promoCode);

                        } else {
                            error = ErrorUtils.getError(response);
                        }

                    } catch (Exception e) {
                        error = 0;
                        e.printStackTrace();
                    }
                }
                else
                    error = 499;

                if(error > -1)
                    callback.onFail(error);

                callback.onEnd();
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    // Entrypoint
    public void makePayment(PaymentMethod method, final String price, final String currency, final String promoCode){

        // Do init payment
        initPayment(method, price, currency, promoCode);
    }

    // Route
    private void initPayment(PaymentMethod method, String price, String currency, String promoCode){

        // NONE does nothing. The credit-card route opens the Stripe activity with no item
        // description.
        switch (method){
            case CREDIT_CARD: stripePayment(price, promoCode, null);
                break;
            case PAY_PAL: mPayPalHelper.initPayment(price, currency, promoCode);
                break;
            case ALIPAY: mAlipayHelper.initPayment(price, currency, promoCode);
                break;
        }
    }

    /**
     * Starts an Alipay payment without mAlipayHelper. It posts the user id, amount and optional
     * promo code from a worker thread, then opens the returned link with ACTION_VIEW.
     */
    public void temporaryAlipay(final String price, final String promoCode){

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try{

                    // Without a connection nothing is sent and no error is shown, but hideProgress
                    // below still runs.
                    if(new ConnectionUtils(mRoamerActivity).hasConnection()) {

                        // Show progress
                        mRoamerActivity.showProgress(R.string.spinner_top_up_processing);

                        // Generate request
                        List<NameValuePair> params = new ArrayList<NameValuePair>(7);
                        params.add(new BasicNameValuePair("user_id", String.valueOf(User.getInstance().Preferences.USER_ID.get())));
                        params.add(new BasicNameValuePair("amount", price));
                        params.add(new BasicNameValuePair("purpose", "1"));
                        params.add(new BasicNameValuePair("source", "1"));
                        // The description labels the amount in EUR.
                        params.add(new BasicNameValuePair("description", "Roamer credit: " + price + " EUR"));
                        if(!Utils.isStringEmpty(promoCode)) params.add(new BasicNameValuePair("promo_code", promoCode));

                        // Send request
                        String url = "https://api3.service.example/payment/alipay/start-payment";
                        String response = HTTPController.getInstance().doRequest(url, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);


                        // Server errors and exceptions both go through showError, the latter with
                        // code 0, and hideProgress runs after either.
                        if (ErrorUtils.hasError(response)) {
                            mRoamerActivity.showError(ErrorUtils.getError(response));
                        } else {
                            JSONObject jObject = new JSONObject(response);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jObject.getString("link")));
                            mRoamerActivity.startActivity(browserIntent);
                        }
                    }

                } catch(Exception e){ e.printStackTrace(); mRoamerActivity.showError(0); }

                // Hide progress
                mRoamerActivity.hideProgress();
            }
        });
        t.start();
    }

    /**
     * Only the PayPal helper receives activity results through this method.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent intent) {
        mPayPalHelper.processActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Opens TopUpStripeActivity for a result under ACTIVITY_STRIPE_PAYMENT. price is parsed with
     * Double.valueOf, so a non-numeric string throws on the calling thread before anything starts.
     */
    private void stripePayment(String price, String promoCode, String description) {

        Intent intent = new Intent(mRoamerActivity, TopUpStripeActivity.class);
        intent.putExtra("payment_purpose", 1);
        intent.putExtra("price", Double.valueOf(price));
        intent.putExtra("promo_code", promoCode);
        intent.putExtra("item_description", description);
        mRoamerActivity.startActivityForResult(intent, TopUpActivity.ACTIVITY_STRIPE_PAYMENT);
    }

    private void creditCardPayment(String price, String promoCode){

        // Show waiting spinner
        mRoamerActivity.showProgress(R.string.spinner_top_up_processing);

        // Generate url
        DebugPreferences debugPrefs = new DebugPreferences();
        // The base address comes from DebugPreferences when its override is enabled. Price, user
        // id and an optional promo are then appended as query parameters exactly as given.
        String url = (debugPrefs.CREDIT_CARD_URL_ENABLED.get()?debugPrefs.CREDIT_CARD_URL_VALUE.get():"https://payments.example/mobile-topup/") +
                "?price=" + price + "&userId=" + User.getInstance().Preferences.USER_ID.get();
        if(!Utils.isStringEmpty(promoCode)) url += "&promo="+promoCode;

        // Open web view
        Intent i = new Intent(mRoamerActivity, TopUpWebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("price", price);

        mRoamerActivity.startActivity(i);

        // Hide spinner after delay
        Timer timer = new Timer();
        // The spinner is hidden by a Timer thread one second after the web view starts, not when
        // the payment ends.
        TimerTask task = new TimerTask() {
            @Override
            public void run() { mRoamerActivity.hideProgress(); }
        };
        timer.schedule(task, 1000);
    }

    /**
     * Fetches the package list on a worker thread and passes the event to processPackagesResponse
     * even after an exception.
     */
    public void getPackages(final RoamerActivity activity){
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.TOP_UP);

                try {

                    String response = HTTPController.getInstance().doRequest("https://api3.service.example/payment/android/packages", null, HTTPController.Method.POST, false, true);
                    // checkError records any server error in data; only an error-free response is
                    // stored as the payload. An exception skips both, leaving the event as it was
                    // created.
                    ErrorUtils.checkError(data, response);
                    if(!data.hasError()) data.setData(response);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                processPackagesResponse(data, activity);
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * hasConnection(true) gates the whole flow. processPackagesResponse hides the spinner shown
     * here on each of its paths.
     */
    public static void openTopUp(RoamerActivity activity){

        if (activity.getConnectionUtils().hasConnection(true))
        {
            // Show spinner
            activity.showProgress(R.string.spinner_top_up_getting_packages);
            TopUpController.getInstance(activity).getPackages(activity);
        }
    }

    /**
     * Error code -1 means success: a null payload shows error 404, otherwise the JSON goes to
     * TopUpActivity under "packages". Any other code is shown as the error.
     */
    private void processPackagesResponse(HTTPDataEvent data, RoamerActivity activity){
        String response = (String)data.getData();
        if(data.getErrorCode() == -1){

            if(response == null) {

                activity.hideProgress();
                activity.showError(404);

            } else {

                Bundle b = new Bundle();
                b.putString("packages", response);
                activity.launchActivity(TopUpActivity.class, b);
                activity.hideProgress();
            }
        } else {

            activity.hideProgress();
            activity.showError(data.getErrorCode());
        }
    }

    /**
     * Parses a "packages" array of objects with "price" and "priceUSD" into TopUpPackage objects
     * sorted by descending price. Every exception is swallowed. A document without the array
     * yields an empty list, and a bad entry mid-array returns the entries parsed before it,
     * unsorted.
     */
    public static LinkedList generatePackages(String packagesString){

        LinkedList packages = new LinkedList();

        try{

            JSONObject jObject = new JSONObject(packagesString);
            JSONArray jsonPackages = jObject.getJSONArray("packages");

            // Create package objects
            if (jsonPackages != null) {
                int len = jsonPackages.length();
                for (int i = 0; i < len; ++i) {

                    JSONObject json = jsonPackages.getJSONObject(i);
                    TopUpPackage p = new TopUpPackage(
                            json.getDouble("price"),
                            json.getDouble("priceUSD"), false);
                    packages.add(p);

                }
                Collections.sort(packages, new SortTopUpPackages());
            }
        } catch(Exception e){ }
        return packages;
    }
}
