/*
 * Stands in for the server's callback calls (POST /api2/call/ with "number"): the server rings the
 * user's phone from its callback line in that phone's country and connects the number. It records
 * the call in the account's history (Account.calls) and charges its first minute as /api2/rate and
 * the rates screen price it: the phone's country rate plus the number's Mobile or Landline rate;
 * the ringing itself is the network's part.
 */
package com.jalrerix.roamer.server;

public class CallEndpoints {

    /** The balance does not cover a minute of the call. */
    public static final int ERROR_BALANCE = 6;

    static void register(final StandInServer s) {
        s.signed("/api2/call", r -> {
            StandInServer.Account a = r.account;
            String number = StandInServer.digits(r.get("number"));
            String phone = a.linkNumber != null ? a.linkNumber : a.number;
            Object[] to = StandInServer.countryOf(number);
            Object[] from = StandInServer.countryOf(phone);
            if (number.length() < 4 || to == null) throw new StandInServer.ApiError(StandInServer.ERROR_NUMBER);
            long perMinute = (Integer) from[4] + (Integer) (MainEndpoints.isMobile(to, number) ? to[5] : to[6]);
            if (a.balance < perMinute) throw new StandInServer.ApiError(ERROR_BALANCE);

            MainEndpoints.addCall(a, number, perMinute, System.currentTimeMillis() / 1000, 0, false, true, false);
            a.balance -= perMinute;
            System.out.println("Callback from +" + from[3] + " to +" + phone + ", connecting +" + number);
            return new StandInServer.Json();
        });
    }
}
