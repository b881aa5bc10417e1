// Stand-in for the PayPal Android SDK's payment flow (its screen is PaymentActivity). No PayPal
// here: a payment is refused (unpaid) unless a test has called setNextResultPaid(true) for the
// next one.
package com.paypal.stub;

import java.util.UUID;

public class PayPalSdk {

    private static boolean sNextResultPaid = false;

    public static synchronized void setNextResultPaid(boolean paid) {
        sNextResultPaid = paid;
    }

    /**
     * Returns the id of the completed payment, or null when it was not paid. The payee (null for
     * the app's own account) and the sandbox switch are the SDK's configuration.
     */
    public static synchronized String pay(String amount, String currency, String description, String payee, boolean sandbox) {
        // Ignores all five arguments; PayPal would send that amount to the payee.
        boolean paid = sNextResultPaid;
        sNextResultPaid = false;
        return paid ? "PAY-" + UUID.randomUUID() : null;
    }
}
