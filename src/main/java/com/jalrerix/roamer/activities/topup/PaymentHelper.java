/*
 * Shared final steps of the PayPal and Alipay flows. A subclass sets mActivity and, once the
 * provider reports a payment, calls confirmPayment, which posts the provider's proof to the given
 * server URL. Otherwise it calls paymentNotMade, which records the failure and tells the user.
 */
package com.jalrerix.roamer.activities.topup;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ErrorUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * What the PayPal and Alipay payments share: a payment made is checked by the server, which
 * credits the account; then the status is refreshed and the top-up screen closes.
 */
public abstract class PaymentHelper {

    protected RoamerActivity mActivity;

    /**
     * Runs on a worker thread, with the spinner shown.
     */
    protected void confirmPayment(String provider, String url, List<NameValuePair> params, String price) {
        try {
            String response = HTTPController.getInstance().doRequest(url, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
            // A server error ends here with the spinner hidden, and nothing is tracked as a
            // success.
            if (ErrorUtils.hasError(response)) {
                mActivity.hideProgress();
                mActivity.showError(ErrorUtils.getError(response));
                return;
            }
            AppTracker.getInstance().trackEvent("Payments", provider, "Success", "payment-success", price);
            ErrorUtils.showErrorMessage(mActivity.getString(R.string.toast_payment_successfull), mActivity);
            // The spinner stays up until the refreshed status arrives. Then the screen closes,
            // whatever the reply held.
            User.getInstance().requestStatusUpdate(new HTTPDataReceiver() {
                @Override
                public void onDataReceived(HTTPDataEvent data) {
                    mActivity.hideProgress();
                    mActivity.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.hideProgress();
            mActivity.showError(0);
        }
    }

    protected void paymentNotMade(String provider, String price) {
        mActivity.hideProgress();
        // Failures are tracked with no label, unlike the success event.
        AppTracker.getInstance().trackEvent("Payments", provider, "Fail", null, price);
        ErrorUtils.showErrorMessage(mActivity.getString(R.string.payment_fail), mActivity);
    }
}
