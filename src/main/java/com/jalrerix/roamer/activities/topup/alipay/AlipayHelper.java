/*
 * Runs the whole Alipay top-up on one worker thread. It asks the server for an order with the
 * price, currency and optional promo code, then passes that order to the Alipay SDK. If a trade
 * number comes back, it sends the order and the trade number to the check URL through
 * confirmPayment. Server errors and exceptions hide the spinner and show an error; a null trade
 * number goes to paymentNotMade.
 */
package com.jalrerix.roamer.activities.topup.alipay;

import com.alipay.stub.AlipaySdk;
import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.topup.PaymentHelper;
import com.jalrerix.roamer.api.ApiUrl;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Pays a top-up with Alipay: the server issues an order (PAYMENT_ALIPAY), Alipay pays it, and the
 * server checks the payment (PAYMENT_ALIPAY_CHECK).
 */
public class AlipayHelper extends PaymentHelper {

    private static AlipayHelper instance;

    /**
     * Same pattern as PayPalHelper: one instance whose activity is replaced on each call, so
     * messages reach the current screen.
     */
    public static AlipayHelper getInstance(RoamerActivity activity) {
        if (instance == null) {
            instance = new AlipayHelper();
        }
        instance.mActivity = activity;
        return instance;
    }

    public void initPayment(final String price, final String currency, final String promoCode) {
        // Without a connection the thread never starts.
        if (!mActivity.getConnectionUtils().hasConnection(true)) {
            return;
        }

        // Both requests and the SDK call block, so none of this runs on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mActivity.showProgress(R.string.spinner_top_up_processing);
                try {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("user_id", String.valueOf(User.getInstance().Preferences.USER_ID.get())));
                    params.add(new BasicNameValuePair("amount", price));
                    params.add(new BasicNameValuePair("currency", currency));
                    params.add(new BasicNameValuePair("purpose", "1"));
                    params.add(new BasicNameValuePair("source", "1"));
                    params.add(new BasicNameValuePair("description", "Roamer credit: " + price + " " + currency));
                    // Sent only when a code was entered.
                    if (!Utils.isStringEmpty(promoCode)) params.add(new BasicNameValuePair("promo_code", promoCode));

                    String response = HTTPController.getInstance().doRequest(ApiUrl.PAYMENT_ALIPAY, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
                    if (ErrorUtils.hasError(response)) {
                        mActivity.hideProgress();
                        mActivity.showError(ErrorUtils.getError(response));
                        return;
                    }
                    // A reply without an order field throws, and the catch below shows the generic
                    // error.
                    String order = new JSONObject(response).getString("order");

                    // The SDK call returns only when Alipay's payment is done; null means nothing
                    // was paid.
                    String tradeNo = AlipaySdk.pay(order);
                    if (tradeNo == null) {
                        paymentNotMade("AliPay", price);
                        return;
                    }

                    List<NameValuePair> checkParams = new ArrayList<>();
                    // The check pairs the issued order with Alipay's trade number.
                    checkParams.add(new BasicNameValuePair("order", order));
                    checkParams.add(new BasicNameValuePair("trade_no", tradeNo));
                    confirmPayment("AliPay", ApiUrl.PAYMENT_ALIPAY_CHECK, checkParams, price);
                } catch (Exception e) {
                    e.printStackTrace();
                    mActivity.hideProgress();
                    mActivity.showError(0);
                }
            }
        }).start();
    }
}
