package com.jalrerix.roamer.activities.topup;

import android.content.Intent;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.api.ApiUrl;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.Utils;
import com.paypal.stub.PayPalSdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pays a top-up with PayPal, then has the server check the payment (PAYPAL_CHECK), which credits
 * the account; on success the status is refreshed and the top-up screen closes.
 */
public class PayPalHelper {

    private static PayPalHelper instance;

    RoamerActivity mActivity;

    public static PayPalHelper getInstance(RoamerActivity activity) {
        if (instance == null) {
            instance = new PayPalHelper();
        }
        instance.mActivity = activity;
        return instance;
    }

    public void initPayment(final String price, final String currency, final String promoCode) {
        if (!mActivity.getConnectionUtils().hasConnection(true)) {
            return;
        }

        // The debug settings pick PayPal's sandbox and another receiving account.
        DebugPreferences debugPreferences = new DebugPreferences();
        final String payee = debugPreferences.PAYPAL_RECEIVER_ENABLED.get() ? debugPreferences.PAYPAL_RECEIVER_VALUE.get() : null;
        final boolean sandbox = debugPreferences.PAYPAL_SANDBOX.get();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String paymentId = PayPalSdk.pay(price, currency, "Roamer credit", payee, sandbox);
                if (paymentId == null) {
                    AppTracker.getInstance().trackEvent("Payments", "PayPal", "Fail", null, price);
                    ErrorUtils.showErrorMessage(mActivity.getString(R.string.payment_fail), mActivity);
                    return;
                }

                mActivity.showProgress(R.string.spinner_top_up_processing);
                try {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("payment_id", paymentId));
                    params.add(new BasicNameValuePair("amount", price));
                    params.add(new BasicNameValuePair("currency", currency));
                    if (!Utils.isStringEmpty(promoCode)) params.add(new BasicNameValuePair("promo_code", promoCode));

                    String response = HTTPController.getInstance().doRequest(ApiUrl.PAYPAL_CHECK, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
                    if (ErrorUtils.hasError(response)) {
                        mActivity.hideProgress();
                        mActivity.showError(ErrorUtils.getError(response));
                    } else {
                        AppTracker.getInstance().trackEvent("Payments", "PayPal", "Success", "payment-success", price);
                        ErrorUtils.showErrorMessage(mActivity.getString(R.string.toast_payment_successfull), mActivity);
                        User.getInstance().requestStatusUpdate(new HTTPDataReceiver() {
                            @Override
                            public void onDataReceived(HTTPDataEvent data) {
                                mActivity.hideProgress();
                                mActivity.finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mActivity.hideProgress();
                    mActivity.showError(0);
                }
            }
        }).start();
    }

    /**
     * Nothing arrives here: the PayPal stand-in pays without a screen of its own, so no activity
     * result comes back through TopUpActivity.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
