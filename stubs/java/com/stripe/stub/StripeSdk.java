// Stand-in for the Stripe Android SDK's card tokenizer. No Stripe here: a card is declined (no
// token) unless a test has called setNextResultPaid(true) for the next one.
package com.stripe.stub;

import java.util.UUID;

public class StripeSdk {

    private static boolean sNextResultPaid = false;

    public static synchronized void setNextResultPaid(boolean paid) {
        sNextResultPaid = paid;
    }

    /**
     * Returns a card token to charge, or null when the card was declined.
     */
    public static synchronized String createToken(String cardNumber, String expiry, String cvc) {
        // Ignores the card details; Stripe checks them before issuing a token.
        boolean paid = sNextResultPaid;
        sNextResultPaid = false;
        return paid ? "tok_" + UUID.randomUUID().toString().replace("-", "") : null;
    }
}
