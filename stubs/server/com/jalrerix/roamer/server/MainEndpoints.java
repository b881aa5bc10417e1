/*
 * Stands in for the app's server, main screen part: the call history of an account, its clearing,
 * per-number call rates from the server's country table, and the contacts sync that tells which
 * numbers belong to its accounts.
 */
package com.jalrerix.roamer.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MainEndpoints {

    /** National prefixes of mobile numbers in the countries of StandInServer.COUNTRIES. */
    static final String MOBILE = " ES6 ES7 GB7 DE15 DE16 DE17 FR6 FR7 IT3 NL6 PT9 CH7 TH6 TH8 TH9 AT6 BE4 IE8 ";

    /** A call the server placed or received for an account. */
    public static class Call {
        public int id;
        public String number;        // digits, no "+"; "" for a hidden caller
        public long cost;            // thousandths of EUR
        public long date;            // epoch seconds
        public long duration;        // seconds
        public boolean incoming, accepted, wifi;
    }

    /** Records a call in the account's history; its id is the next of that account. */
    public static Call addCall(StandInServer.Account a, String number, long cost, long date, long duration,
                               boolean incoming, boolean accepted, boolean wifi) {
        synchronized (a.calls) {
            Call c = new Call();
            c.id = a.calls.isEmpty() ? 1 : a.calls.get(a.calls.size() - 1).id + 1;
            c.number = StandInServer.digits(number);
            c.cost = cost;
            c.date = date;
            c.duration = duration;
            c.incoming = incoming;
            c.accepted = accepted;
            c.wifi = wifi;
            a.calls.add(c);
            return c;
        }
    }

    static void register(final StandInServer s) {
        // The calls dated at or after "timestamp", newest first. The app sends the date of its
        // second newest call, so its newest stored call comes again.
        s.signed("/api2/call/history", r -> {
            long from = r.get("timestamp") == null ? 0 : Long.parseLong(r.get("timestamp"));
            List<Object[]> rows = new ArrayList<>();
            synchronized (r.account.calls) {
                for (Call c : r.account.calls) {
                    if (c.date >= from) {
                        rows.add(new Object[]{c.id, c.number, c.cost / 1000.0, c.date, c.duration,
                                c.incoming ? 1 : 0, c.accepted ? 1 : 0, c.wifi ? 1 : 0});
                    }
                }
            }
            rows.sort((x, y) -> x[3].equals(y[3]) ? (Integer) y[0] - (Integer) x[0] : Long.compare((Long) y[3], (Long) x[3]));
            return new StandInServer.Json().put("history", new StandInServer.Json()
                    .put("head", new Object[]{"id", "number", "cost", "date", "duration", "incoming", "accepted", "wifi"})
                    .put("data", rows));
        });
        s.signed("/api2/call/history/clear", r -> {
            synchronized (r.account.calls) {
                r.account.calls.clear();
            }
            return new StandInServer.Json();
        });
        // The destination rate of each number (thousandths of EUR a minute): the mobile or
        // landline rate of its country; numbers in no known country are left out.
        s.signed("/api2/rate", r -> {
            List<Object[]> rows = new ArrayList<>();
            List<String> numbers = r.form.get("numbers[]");
            for (String n : numbers == null ? new ArrayList<String>() : numbers) {
                String number = StandInServer.digits(n);
                Object[] c = StandInServer.countryOf(number);
                if (c != null) {
                    rows.add(new Object[]{number, isMobile(c, number) ? c[5] : c[6]});
                }
            }
            return new StandInServer.Json().put("rates", new StandInServer.Json()
                    .put("head", new Object[]{"number", "rate"}).put("data", rows));
        });
        // Keeps the sent contacts of the account and answers which of all its contacts' numbers
        // belong to signed-in accounts.
        s.signed("/api2/contact", r -> {
            for (Map.Entry<String, List<String>> field : r.form.entrySet()) {
                if (field.getKey().startsWith("contacts[")) {
                    r.account.contacts.add(StandInServer.digits(field.getKey()));
                }
            }
            TreeSet<String> users = new TreeSet<>();
            for (String number : r.account.contacts) {
                StandInServer.Account other = s.account(number);
                if (other != r.account && other.secret != null) {
                    users.add(number);
                }
            }
            return new StandInServer.Json().put("numbers", users).put("timestamp", System.currentTimeMillis() / 1000);
        });
    }

    static boolean isMobile(Object[] country, String number) {
        String national = number.substring(((String) country[1]).length());
        for (int i = 1; i <= national.length() && i <= 2; i++) {
            if (MOBILE.contains(" " + country[0] + national.substring(0, i) + " ")) {
                return true;
            }
        }
        return false;
    }
}
