/*
 * Starts PayPal's payment activity for a top-up and completes it when TopUpActivity passes on the
 * result. initPayment keeps the price, currency and promo code in fields, because the result
 * arrives in a later, separate call that needs them. A payment made is sent to the server on a
 * worker thread through the shared confirmPayment; a cancelled or failed one goes to
 * paymentNotMade.
 */
package com.jalrerix.roamer.activities.topup;

import android.app.Activity;
import android.content.Intent;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.api.ApiUrl;
import com.jalrerix.roamer.utils.Utils;
import com.paypal.stub.PaymentActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pays a top-up on PayPal's payment screen; its result comes back through TopUpActivity to
 * processActivityResult, and a payment made is checked by the server (PAYPAL_CHECK).
 */
public class PayPalHelper extends PaymentHelper {

    public static final int ACTIVITY_PAYPAL_PAYMENT = 30;

    private static PayPalHelper instance;

    String mPrice;
    String mCurrency;
    String mPromoCode;

    /**
     * One instance serves the whole app. It is pointed at the calling activity on each call, so
     * dialogs and results go to the screen now showing.
     */
    public static PayPalHelper getInstance(RoamerActivity activity) {
        if (instance == null) {
            instance = new PayPalHelper();
        }
        instance.mActivity = activity;
        return instance;
    }

    public void initPayment(String price, String currency, String promoCode) {
        // With no connection nothing is stored and PayPal is not started.
        if (!mActivity.getConnectionUtils().hasConnection(true)) {
            return;
        }
        mPrice = price;
        mCurrency = currency;
        mPromoCode = promoCode;

        // The debug settings pick PayPal's sandbox and another receiving account.
        DebugPreferences debugPreferences = new DebugPreferences();
        Intent intent = new Intent(mActivity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_AMOUNT, price);
        intent.putExtra(PaymentActivity.EXTRA_CURRENCY, currency);
        intent.putExtra(PaymentActivity.EXTRA_DESCRIPTION, "Roamer credit");
        // A receiver is sent only when the debug override is on; otherwise the extra is null.
        intent.putExtra(PaymentActivity.EXTRA_PAYEE, debugPreferences.PAYPAL_RECEIVER_ENABLED.get() ? debugPreferences.PAYPAL_RECEIVER_VALUE.get() : null);
        intent.putExtra(PaymentActivity.EXTRA_SANDBOX, debugPreferences.PAYPAL_SANDBOX.get());
        mActivity.startActivityForResult(intent, ACTIVITY_PAYPAL_PAYMENT);
    }

    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the caller can forward every result here.
        if (requestCode != ACTIVITY_PAYPAL_PAYMENT) {
            return;
        }
        // Any result other than OK, including the user backing out, counts as not paid.
        if (resultCode != Activity.RESULT_OK) {
            paymentNotMade("PayPal", mPrice);
            return;
        }

        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("payment_id", data.getStringExtra(PaymentActivity.EXTRA_PAYMENT_ID)));
        params.add(new BasicNameValuePair("amount", mPrice));
        params.add(new BasicNameValuePair("currency", mCurrency));
        // The promo code is sent only when it is set.
        if (!Utils.isStringEmpty(mPromoCode)) params.add(new BasicNameValuePair("promo_code", mPromoCode));

        mActivity.showProgress(R.string.spinner_top_up_processing);
        // confirmPayment makes a blocking network request, so it runs off the UI thread while the
        // spinner shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                confirmPayment("PayPal", ApiUrl.PAYPAL_CHECK, params, mPrice);
            }
        }).start();
    }
}
