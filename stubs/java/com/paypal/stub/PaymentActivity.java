// Stand-in for the PayPal Android SDK's payment screen. No PayPal here: the screen closes at once,
// unpaid (RESULT_CANCELED) unless a test has called PayPalSdk.setNextResultPaid(true), then with
// RESULT_OK and the id of the payment.
package com.paypal.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_PAYEE = "payee";
    public static final String EXTRA_SANDBOX = "sandbox";
    public static final String EXTRA_PAYMENT_ID = "payment_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String paymentId = PayPalSdk.pay(in.getStringExtra(EXTRA_AMOUNT), in.getStringExtra(EXTRA_CURRENCY),
                in.getStringExtra(EXTRA_DESCRIPTION), in.getStringExtra(EXTRA_PAYEE), in.getBooleanExtra(EXTRA_SANDBOX, false));
        Intent result = new Intent();
        if (paymentId == null) {
            setResult(RESULT_CANCELED, result);
        } else {
            result.putExtra(EXTRA_PAYMENT_ID, paymentId);
            setResult(RESULT_OK, result);
        }
        // Closes in onCreate without showing any screen, where the SDK's PaymentActivity waits for
        // the user to log in and approve the payment.
        finish();
    }
}
