/*
 * Stands in for the app's server, its part for receiving calls abroad: parking (call forwarding
 * of the home number to a proxy number from the server's own pool, validated against what the
 * network forwards), the incoming-call type, unlinking a local SIM, and voicemail settings.
 * The network's side (a USSD code the phone dials) comes in through dial(), from a test.
 */
package com.jalrerix.roamer.server;

import com.jalrerix.roamer.server.StandInServer.Account;
import com.jalrerix.roamer.server.StandInServer.ApiError;
import com.jalrerix.roamer.server.StandInServer.Json;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParkingEndpoints {

    public static final int ERROR_CREDIT = 6;       // balance below the park cost
    public static final int ERROR_NOT_PARKING = 7;  // no park request to validate
    static final long PARK_PERIOD_S = 30L * 24 * 3600;

    /** Proxy numbers held by a park, of this server. */
    private final Set<String> mHeld = new HashSet<>();

    static void register(final StandInServer s) {
        final ParkingEndpoints parking = new ParkingEndpoints();
        s.signed("/park/register", r -> {
            Account a = r.account;
            long now = System.currentTimeMillis() / 1000;
            if (a.parkExpiresAt <= now) {
                if (a.balance < a.parkCost) throw new ApiError(ERROR_CREDIT);
                a.balance -= a.parkCost;
                a.parkExpiresAt = now + PARK_PERIOD_S;
            }
            if (a.proxy == null) a.proxy = parking.takeProxy(a);
            a.parkStatus = 1;
            return new Json().put("park", s.park(a));
        });
        s.signed("/park/validate", r -> {
            Account a = r.account;
            if (a.proxy == null) throw new ApiError(ERROR_NOT_PARKING);
            if (a.proxy.equals(a.forwardedTo)) a.parkStatus = 2;
            return new Json().put("park", s.park(a));
        });
        s.signed("/park/cancel", r -> {
            Account a = r.account;
            parking.mHeld.remove(a.proxy);
            a.proxy = null;
            a.parkStatus = 0;
            return new Json().put("park", s.park(a));
        });
        s.signed("/status/incoming-type", r -> {
            r.account.incomingType = Integer.parseInt(r.get("type"));
            return new Json().put("type", r.account.incomingType);
        });
        s.signed("/api2/park/unlink", r -> {
            r.account.linkNumber = null;
            r.account.linkCountry = null;
            return s.api2Set(r.account);
        });
        s.signed("/api2/status/voicemail/on", r -> {
            r.account.email = r.get("email");
            r.account.voicemail = true;
            return new Json().put("voicemail", 1);
        });
        s.signed("/api2/status/voicemail/off", r -> {
            r.account.voicemail = false;
            return new Json().put("voicemail", 0);
        });
        s.signed("/api2/status/voicemail/ring", r -> {
            r.account.rings = Integer.parseInt(r.get("rings"));
            return new Json().put("rings", r.account.rings);
        });
        s.signed("/status/voicemail/drop", r -> {
            r.account.greeting = false;
            return new Json();
        });
    }

    /** The first free proxy of the account's home country: its prefix, 7000, a serial. */
    private String takeProxy(Account a) {
        String prefix = (String) StandInServer.countryOf(a.number)[1];
        for (int k = 1; ; k++) {
            String proxy = prefix + "7000" + String.format("%04d", k);
            if (mHeld.add(proxy)) return proxy;
        }
    }

    /**
     * The network carries out a code the phone dialled from a number: **21*+N# forwards its calls
     * to N, #21# ends the forwarding.
     */
    public static void dial(StandInServer s, String number, String code) {
        synchronized (s) {
            Matcher m = Pattern.compile("\\*\\*21\\*\\+?(\\d+)#").matcher(code);
            if (m.matches()) {
                s.account(number).forwardedTo = m.group(1);
            } else if (code.equals("#21#")) {
                s.account(number).forwardedTo = null;
            }
        }
    }
}
