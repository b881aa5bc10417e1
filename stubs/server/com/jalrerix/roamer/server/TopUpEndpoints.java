/*
 * Stands in for the server's top-up part: the packages on sale (EUR and USD prices), the promo
 * codes it defines, and the checks of payments made with Stripe, PayPal and Alipay, which credit
 * the account. It cannot ask the payment services: a payment id, token or trade number counts
 * once.
 */
package com.jalrerix.roamer.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TopUpEndpoints {

    static final int ERROR_PROMO = 1300;         // no such promo code
    static final int ERROR_PROMO_USED = 1301;    // gift already redeemed by this account
    static final int ERROR_PACKAGE = 1320;       // the amount paid is no package's price
    static final int ERROR_PAYMENT = 1321;       // unknown or already used payment

    /** EUR price, USD price. */
    static final double[][] PACKAGES = {{5, 6}, {10, 11}, {20, 22}, {50, 55}};

    /** code, id, type (0 bonus %, 1 bonus EUR, 6 discount EUR, 2 gift EUR), amount, title, message. */
    static final Object[][] PROMOS = {
            {"BONUS20", 1, 0, "20", "20% bonus", "Every package brings 20% more credit."},
            {"PLUS5", 2, 1, "5", "Bonus", "Every package brings 5 EUR more credit."},
            {"SAVE5", 3, 6, "5", "Discount", "Every package costs 5 EUR less."},
            {"GIFT3", 4, 2, "3", "Gift", "3 EUR of credit, free. Add them to your balance?"},
    };

    private final Set<String> mGiftsRedeemed = new HashSet<>();   // account id + ":" + code
    private final Set<String> mPaymentsUsed = new HashSet<>();
    /** Alipay orders issued and not yet paid: order id to account, EUR price and promo code. */
    private final Map<String, Object[]> mOrders = new HashMap<>();

    static void register(final StandInServer s) {
        final TopUpEndpoints topUp = new TopUpEndpoints();
        s.signed("/payment/android/packages", r -> {
            List<StandInServer.Json> packages = new ArrayList<>();
            for (double[] p : PACKAGES) packages.add(new StandInServer.Json().put("price", p[0]).put("priceUSD", p[1]));
            return new StandInServer.Json().put("packages", packages);
        });
        s.signed("/api2/promo/check", r -> {
            Object[] promo = topUp.promo(r.account, r.get("promo"));
            return new StandInServer.Json().put("promoId", promo[1]).put("type", promo[2]).put("amount", promo[3])
                    .put("title", promo[4]).put("message", promo[5]).put("link", "");
        });
        s.signed("/api2/promo/gift", r -> {
            Object[] promo = topUp.promo(r.account, r.get("promo"));
            if ((Integer) promo[2] != 2) throw new StandInServer.ApiError(ERROR_PROMO);
            topUp.mGiftsRedeemed.add(r.account.id + ":" + promo[0]);
            r.account.balance += Math.round(Double.parseDouble((String) promo[3]) * 1000);
            return balance(r.account);
        });
        s.signed("/payment/stripe/charge", r -> {
            topUp.use("stripe:" + r.get("token"), r.get("token") != null && r.get("token").startsWith("tok_"));
            return topUp.credit(r.account, topUp.packageOf(r.get("amount"), r.get("promo_code")), r.get("promo_code"));
        });
        s.signed("/api2/paypal/check", r -> {
            topUp.use("paypal:" + r.get("payment_id"), r.get("payment_id") != null && r.get("payment_id").startsWith("PAY-"));
            return topUp.credit(r.account, topUp.packageOf(r.get("amount"), r.get("promo_code")), r.get("promo_code"));
        });
        s.signed("/payment/alipay/start-payment", r -> {
            double usd = parse(r.get("amount"));
            for (double[] p : PACKAGES) {
                if (p[1] == usd) {
                    String order = "ORDER-" + r.account.id + "-" + (topUp.mOrders.size() + 1);
                    topUp.mOrders.put(order, new Object[]{r.account, p[0], r.get("promo_code")});
                    return new StandInServer.Json().put("order", order);
                }
            }
            throw new StandInServer.ApiError(ERROR_PACKAGE);
        });
        s.signed("/payment/alipay/check", r -> {
            Object[] order = topUp.mOrders.get(r.get("order"));
            if (order == null || order[0] != r.account || r.get("trade_no") == null) throw new StandInServer.ApiError(ERROR_PAYMENT);
            topUp.use("alipay:" + r.get("trade_no"), true);
            topUp.mOrders.remove(r.get("order"));
            return topUp.credit(r.account, (Double) order[1], (String) order[2]);
        });
    }

    /** The promo code as the account may use it. */
    private Object[] promo(StandInServer.Account a, String code) throws StandInServer.ApiError {
        Object[] promo = find(code);
        if (promo == null) throw new StandInServer.ApiError(ERROR_PROMO);
        if (mGiftsRedeemed.contains(a.id + ":" + code)) throw new StandInServer.ApiError(ERROR_PROMO_USED);
        return promo;
    }

    private void use(String payment, boolean valid) throws StandInServer.ApiError {
        if (!valid || !mPaymentsUsed.add(payment)) throw new StandInServer.ApiError(ERROR_PAYMENT);
    }

    /** The EUR price of the package paid with amount EUR, given the discount of the promo code. */
    private double packageOf(String amount, String code) throws StandInServer.ApiError {
        double paid = parse(amount);
        Object[] promo = find(code);
        if (promo != null && (Integer) promo[2] == 6) paid += Double.parseDouble((String) promo[3]);
        for (double[] p : PACKAGES) {
            if (p[0] == paid) return p[0];
        }
        throw new StandInServer.ApiError(ERROR_PACKAGE);
    }

    /** Adds the package and the promo code's bonus to the balance. */
    private StandInServer.Json credit(StandInServer.Account a, double price, String code) {
        double credit = price;
        Object[] promo = find(code);
        if (promo != null && (Integer) promo[2] == 0) credit += Math.round(price / 100 * Double.parseDouble((String) promo[3]));
        if (promo != null && (Integer) promo[2] == 1) credit += Double.parseDouble((String) promo[3]);
        a.balance += Math.round(credit * 1000);
        return balance(a);
    }

    private static Object[] find(String code) {
        for (Object[] p : PROMOS) {
            if (p[0].equals(code)) return p;
        }
        return null;
    }

    private static StandInServer.Json balance(StandInServer.Account a) {
        return new StandInServer.Json().put("balance", a.balance / 1000.0);
    }

    private static double parse(String amount) throws StandInServer.ApiError {
        try {
            return Double.parseDouble(amount);
        } catch (Exception e) {
            throw new StandInServer.ApiError(ERROR_PACKAGE);
        }
    }
}
