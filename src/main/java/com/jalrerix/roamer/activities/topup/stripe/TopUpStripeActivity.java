/*
 * Card top-up screen. It reads the purpose, price, promo code and description from the intent and
 * shows the price. On proceed, a worker thread turns the card fields into a Stripe token, then
 * sends the token, amount and purpose to the server's charge URL. Success returns RESULT_OK to the
 * caller and closes the screen; a missing token, a server error or an exception leaves it open
 * with a message.
 */
package com.jalrerix.roamer.activities.topup.stripe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.api.ApiUrl;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.Utils;
import com.stripe.stub.StripeSdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Card payment: Stripe turns the card into a token and the server charges it (STRIPE_CHARGE).
 * Extras: payment_purpose (int), price (double, EUR), promo_code and item_description (may be
 * null). A successful charge ends with RESULT_OK.
 */
public class TopUpStripeActivity extends RoamerActivity {

    int mPurpose;
    double mPrice;
    String mPromoCode;
    String mDescription;

    EditText mCardNumber;
    EditText mCardExpiry;
    EditText mCardCvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up_stripe);
        setTitle(R.string.title_top_up);

        // Missing extras default to purpose 1 and price 0.
        mPurpose = getIntent().getIntExtra("payment_purpose", 1);
        mPrice = getIntent().getDoubleExtra("price", 0);
        mPromoCode = getIntent().getStringExtra("promo_code");
        mDescription = getIntent().getStringExtra("item_description");

        ((TextView) findViewById(R.id.price)).setText(mCurrencyController.formatPrice(mPrice, true));
        mCardNumber = (EditText) findViewById(R.id.card_number);
        mCardExpiry = (EditText) findViewById(R.id.card_expiry);
        mCardCvc = (EditText) findViewById(R.id.card_cvc);

        findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    private void pay() {
        if (!getConnectionUtils().hasConnection(true)) {
            return;
        }

        // The card fields are read here on the UI thread, before the worker starts, because views
        // must not be touched from another thread.
        final String cardNumber = mCardNumber.getText().toString();
        final String expiry = mCardExpiry.getText().toString();
        final String cvc = mCardCvc.getText().toString();

        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(R.string.spinner_top_up_processing);

                // Null means Stripe would not tokenize the card, and the user sees the general
                // payment failure.
                String token = StripeSdk.createToken(cardNumber, expiry, cvc);
                if (token == null) {
                    hideProgress();
                    ErrorUtils.showErrorMessage(getString(R.string.payment_fail), TopUpStripeActivity.this);
                    return;
                }

                try {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("token", token));
                    // The double is sent as Java prints it: 9.5 gives "9.5" and 10 gives "10.0".
                    params.add(new BasicNameValuePair("amount", String.valueOf(mPrice)));
                    // The currency is always euros, matching the price extra.
                    params.add(new BasicNameValuePair("currency", "EUR"));
                    params.add(new BasicNameValuePair("purpose", String.valueOf(mPurpose)));
                    if (!Utils.isStringEmpty(mPromoCode)) params.add(new BasicNameValuePair("promo_code", mPromoCode));
                    if (!Utils.isStringEmpty(mDescription)) params.add(new BasicNameValuePair("description", mDescription));

                    String response = HTTPController.getInstance().doRequest(ApiUrl.STRIPE_CHARGE, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
                    // The spinner is hidden before either outcome is handled.
                    hideProgress();
                    if (ErrorUtils.hasError(response)) {
                        showError(ErrorUtils.getError(response));
                    } else {
                        // The caller learns of the charge only through RESULT_OK; the intent
                        // carries no data.
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgress();
                    showError(0);
                }
            }
        }).start();
    }
}
