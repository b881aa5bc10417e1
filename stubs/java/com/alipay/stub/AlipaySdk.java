// Stand-in for the Alipay SDK's payment task. No Alipay here: an order is left unpaid unless a
// test has called setNextResultPaid(true) for the next one.
package com.alipay.stub;

import java.util.UUID;

public class AlipaySdk {

    private static boolean sNextResultPaid = false;

    public static synchronized void setNextResultPaid(boolean paid) {
        sNextResultPaid = paid;
    }

    /**
     * Pays the order the server issued; returns the payment's trade number, or null when it was
     * not paid.
     */
    public static synchronized String pay(String order) {
        boolean paid = sNextResultPaid;
        sNextResultPaid = false;
        return paid ? "TRADE-" + UUID.randomUUID() : null;
    }
}
