/*
 * Stands in for the app's server: the HTTP API under two bases on one loopback port,
 * /api2/... (API2, https://api.service.example/api2) and /... (API3, https://api3.service.example).
 * It keeps accounts, PINs, countries and currencies in memory and checks the X-WSSE header the
 * app signs its calls with. SMS and voice calls it cannot place are printed and kept for tests.
 */
package com.jalrerix.roamer.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** Error codes the server answers with, as {"error": code}. */
    public static final int ERROR_ACCOUNT = 1;        // unknown account or bad signature
    public static final int ERROR_NUMBER = 2;         // number not valid or not in a known country
    public static final int ERROR_PIN = 3;            // wrong PIN
    public static final int ERROR_NO_PIN = 4;         // no PIN was requested (or it is used up)
    public static final int ERROR_NUMBER_TAKEN = 5;   // number belongs to another account
    public static final int ERROR_APP_ID = 32;        // unknown app id (AppTracker asks a new one)
    public static final int ERROR_CLOCK_PAST = 100;   // WSSE Created too far behind the server clock
    public static final int ERROR_CLOCK_FUTURE = 101; // WSSE Created too far ahead of it
    static final long CLOCK_WINDOW_S = 300;

    public static final int COUNTRY_VERSION = 2;
    public static final String CURRENCY_VERSION = "2";

    /** iso, prefix, supported, callback, rate, Mobile, Landline[, Special] (rates in thousandths of EUR per minute). */
    static final Object[][] COUNTRIES = {
            {"ES", "34", 1, "34910000000", 150, 120, 40},
            {"GB", "44", 1, "442070000000", 150, 130, 40, 250},
            {"US", "1", 0, "12120000000", 200, 60, 30},
            {"CA", "1", 0, "14160000000", 200, 60, 30},
            {"DE", "49", 1, "49300000000", 150, 140, 40, 290},
            {"FR", "33", 1, "33100000000", 150, 130, 40, 200},
            {"IT", "39", 1, "39060000000", 150, 130, 40},
            {"NL", "31", 1, "31200000000", 150, 140, 40},
            {"PT", "351", 1, "351210000000", 150, 120, 40},
            {"CH", "41", 1, "41440000000", 180, 250, 60},
            {"TH", "66", 0, "6620000000", 250, 90, 90},
            {"AT", "43", 1, "43100000000", 150, 140, 40},
            {"BE", "32", 1, "32200000000", 150, 140, 40},
            {"IE", "353", 1, "35310000000", 150, 130, 40},
    };
    static final String[] PREMIUM_PREFIXES = {"1900", "449", "3389", "34803", "34806", "34807", "39899", "49900"};

    public static class Account {
        public final long id;
        public String number;             // digits, no "+"
        public String homeCountry;        // ISO, upper case
        public String token, secret;      // set by a sign-in
        public long balance;              // thousandths of EUR
        public String access = "user";    // "admin" unlocks the app's debug flags
        public String email;
        public String personalPromo;
        public int parkStatus;            // 0 not parked, 1 parking, 2 parked
        public String proxy;              // forwarding number, digits
        public int incomingType;
        public long parkCost = 2990, parkRenewCost = 2990; // thousandths of EUR
        public long parkExpiresAt;                         // epoch seconds, end of the paid park period
        public String forwardedTo;        // the network's forwarding of the number, digits (null: none)
        public String linkNumber, linkCountry;             // linked local SIM, digits / ISO
        public boolean voicemail;
        public int rings = 4;
        public boolean greeting;          // a recorded voicemail greeting
        public int simShop;
        public final List<MainEndpoints.Call> calls = new ArrayList<>(); // oldest first
        public final java.util.Set<String> contacts = new java.util.LinkedHashSet<>(); // uploaded numbers, digits
        String pendingToken, pin, newNumber, newNumberPin, newLink, linkPin;

        Account(long id, String number, String homeCountry) {
            this.id = id;
            this.number = number;
            this.homeCountry = homeCountry;
            this.personalPromo = "FRIEND" + id;
        }
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    /** The form fields of a request (query string and url-encoded body) and its signer. */
    public static class Request {
        public final Map<String, List<String>> form = new LinkedHashMap<>();
        public Account account;

        public String get(String name) {
            List<String> values = form.get(name);
            return values == null ? null : values.get(0);
        }

        void parse(String text) throws Exception {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                List<String> values = form.get(key);
                if (values == null) form.put(key, values = new ArrayList<>());
                values.add(value.trim());
            }
        }
    }

    interface Handler {
        Object handle(Request r) throws ApiError;
    }

    /** A JSON object written by hand; a null value leaves its key out. */
    public static class Json {
        private final StringBuilder sb = new StringBuilder("{");

        public Json put(String key, Object value) {
            if (value == null) return this;
            if (sb.length() > 1) sb.append(',');
            quote(sb, key);
            sb.append(':');
            value(sb, value);
            return this;
        }

        @Override
        public String toString() {
            return sb + "}";
        }

        static void value(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Json || v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Object[] || v instanceof Iterable) {
                Iterable<?> items = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Iterable<?>) v;
                sb.append('[');
                boolean first = true;
                for (Object item : items) {
                    if (!first) sb.append(',');
                    first = false;
                    value(sb, item);
                }
                sb.append(']');
            } else {
                quote(sb, v.toString());
            }
        }

        static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private final Map<String, Handler> mOpen = new HashMap<>();
    private final Map<String, Handler> mSigned = new HashMap<>();
    private final Map<String, Account> mByNumber = new LinkedHashMap<>();
    private final Map<String, String> mMessages = new HashMap<>();
    private final Map<String, List<String>> mEvents = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId = 1001;
    private long mContactsTimestamp = System.currentTimeMillis() / 1000;
    /** The paths of the requests served, oldest first. */
    public final List<String> served = new CopyOnWriteArrayList<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    public final PushEndpoints push = new PushEndpoints(this);
    public final ChatEndpoints chat;

    public StandInServer() {
        open("/account/app-config", r -> new Json().put("app_config", appConfig()));
        signed("/account", r -> api3Account(r.account));
        open("/update/country", r -> countries());
        open("/api2/currency", r -> new Json().put("currencies",
                new Json().put("EUR", 1.0).put("USD", 0.92).put("GBP", 1.17)).put("currency_update", CURRENCY_VERSION));
        open("/api2/track/app-id", r -> {
            String appId = randomHex(16);
            mEvents.put(appId, new ArrayList<String>());
            return new Json().put("app-id", appId);
        });
        open("/api2/track", r -> {
            List<String> events = mEvents.get(r.get("app_id"));
            if (events == null) throw new ApiError(ERROR_APP_ID);
            events.add(lz77Decode(r.get("events")));
            return new Json();
        });
        open("/api2/rate/premium", r -> new Json().put("premium", isPremium(digits(r.get("phone"))) ? 1 : 0));
        open("/api2/auth/authenticate", r -> {
            String number = validNumber(r.get("phone_number"));
            Account a = mByNumber.get(number);
            if (a == null) {
                a = new Account(mNextId++, number, countryOf(number)[0].toString());
                mByNumber.put(number, a);
            }
            a.pendingToken = randomHex(20);
            a.pin = newPin();
            send("SMS", number, a.pin);
            return new Json().put("token", a.pendingToken).put("user_id", a.id)
                    .put("user_status", String.valueOf(travelStatus(a))).put("home_location", a.homeCountry)
                    .put("proxy", a.proxy).put("forward_string", forward(a)).put("unforward_string", unforward(a));
        });
        open("/api2/auth/call", r -> {
            Account a = pending(r.get("token"));
            send("Call", a.number, a.pin);
            return new Json();
        });
        open("/api2/auth/authorize", r -> {
            Account a = pending(r.get("token"));
            checkPin(a.pin, r.get("pin"));
            a.token = a.pendingToken;
            a.secret = randomHex(32);
            a.pendingToken = null;
            a.pin = null;
            for (Account other : mByNumber.values()) {
                if (other != a && other.contacts.contains(a.number)) push.r2rJoined(other, a);
            }
            return signedIn(a);
        });
        signed("/api2/account/change-number", r -> {
            Account a = r.account;
            String number = validNumber(r.get("number"));
            Account other = mByNumber.get(number);
            if (other != null && other != a && other.secret != null) throw new ApiError(ERROR_NUMBER_TAKEN);
            a.newNumber = number;
            a.newNumberPin = newPin();
            send("SMS", number, a.newNumberPin);
            return new Json().put("token", a.token).put("user_id", a.id);
        });
        signed("/api2/account/pin-call", r -> {
            if (r.account.newNumber == null) throw new ApiError(ERROR_NO_PIN);
            send("Call", r.account.newNumber, r.account.newNumberPin);
            return new Json();
        });
        signed("/api2/account/authorize-number", r -> {
            Account a = r.account;
            if (a.newNumber == null) throw new ApiError(ERROR_NO_PIN);
            checkPin(a.newNumberPin, r.get("pin"));
            mByNumber.remove(a.number);
            mByNumber.put(a.newNumber, a);
            a.number = a.newNumber;
            a.homeCountry = countryOf(a.number)[0].toString();
            a.newNumber = null;
            a.newNumberPin = null;
            return signedIn(a);
        });
        signed("/api2/park/register", r -> {
            Account a = r.account;
            String number = validNumber(r.get("phone_number"));
            if (number.equals(a.number)) throw new ApiError(ERROR_NUMBER_TAKEN);
            for (Account other : mByNumber.values()) {
                if (other != a && number.equals(other.linkNumber)) throw new ApiError(ERROR_NUMBER_TAKEN);
            }
            a.newLink = number;
            a.linkPin = newPin();
            send("SMS", number, a.linkPin);
            return new Json();
        });
        signed("/api2/park/register/call", r -> {
            if (r.account.newLink == null) throw new ApiError(ERROR_NO_PIN);
            send("Call", r.account.newLink, r.account.linkPin);
            return new Json();
        });
        signed("/api2/park/register/validate", r -> {
            Account a = r.account;
            if (a.newLink == null) throw new ApiError(ERROR_NO_PIN);
            checkPin(a.linkPin, r.get("code"));
            a.linkNumber = a.newLink;
            a.linkCountry = countryOf(a.linkNumber)[0].toString();
            a.newLink = null;
            a.linkPin = null;
            return api2Set(a);
        });
        chat = ChatEndpoints.register(this);
        TopUpEndpoints.register(this);
        CallEndpoints.register(this);
        MainEndpoints.register(this);
        ParkingEndpoints.register(this);
    }

    /** Adds an endpoint that needs no signature; path is "/api2/..." or an API3 path. */
    void open(String path, Handler handler) {
        mOpen.put(path, handler);
    }

    /** Adds an endpoint that needs the X-WSSE signature of a signed-in account. */
    void signed(String path, Handler handler) {
        mSigned.put(path, handler);
    }

    public void start(int port) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::exchange);
        mServer.start();
        push.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        push.stop();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String api2Url() {
        return "http://127.0.0.1:" + getPort() + "/api2";
    }

    public String api3Url() {
        return "http://127.0.0.1:" + getPort();
    }

    public String pushUrl() {
        return push.url();
    }

    /** The last SMS or call text sent to a number ("Roamer code: 1234"), or null. */
    public synchronized String lastSms(String number) {
        return mMessages.get(digits(number));
    }

    /** The account of a number (digits, "+" allowed), created not signed in if it has none yet. */
    public synchronized Account account(String number) {
        String n = digits(number);
        Account a = mByNumber.get(n);
        if (a == null) {
            Object[] country = countryOf(n);
            a = new Account(mNextId++, n, country == null ? "" : country[0].toString());
            mByNumber.put(n, a);
        }
        return a;
    }

    /** The server no longer knows the account of this number (closed at the server's side). */
    public synchronized void forget(String number) {
        mByNumber.remove(digits(number));
    }

    synchronized Account accountById(long id) {
        for (Account a : mByNumber.values()) {
            if (a.id == id) return a;
        }
        return null;
    }

    /** The decoded "events" texts (JSON arrays) AppTracker posted under an app id, oldest first. */
    public synchronized List<String> trackedEvents(String appId) {
        List<String> events = mEvents.get(appId);
        return events == null ? new ArrayList<String>() : new ArrayList<>(events);
    }

    private void exchange(HttpExchange ex) {
        int status = HttpURLConnection.HTTP_OK;
        String body;
        try {
            Request r = new Request();
            r.parse(ex.getRequestURI().getRawQuery());
            r.parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            served.add(path);
            synchronized (this) {
                Handler h = mOpen.get(path);
                if (h == null && (h = mSigned.get(path)) != null) {
                    r.account = verify(ex.getRequestHeaders().getFirst("X-WSSE"));
                } else if (h != null && ex.getRequestHeaders().getFirst("X-WSSE") != null) {
                    try {
                        r.account = verify(ex.getRequestHeaders().getFirst("X-WSSE"));
                    } catch (ApiError e) {
                        // an open endpoint serves an unknown signer too
                    }
                }
                if (h == null) {
                    status = HttpURLConnection.HTTP_NOT_FOUND;
                    body = error(HttpURLConnection.HTTP_NOT_FOUND);
                } else {
                    body = h.handle(r).toString();
                }
            }
        } catch (ApiError e) {
            body = error(e.code);
        } catch (Exception e) {
            e.printStackTrace();
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            body = error(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ex.close();
    }

    private static String error(int code) {
        return new Json().put("error", code).toString();
    }

    /**
     * Checks X-WSSE as HTTPController.generateAuthHeader builds it: Username is the token,
     * Nonce is base64 of the hex nonce source, PasswordDigest is base64 of
     * hex sha512(nonce source + Created + secret).
     */
    private Account verify(String header) throws ApiError {
        if (header == null) throw new ApiError(ERROR_ACCOUNT);
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) fields.put(m.group(1), m.group(2));
        Account account = null;
        for (Account a : mByNumber.values()) {
            if (a.token != null && a.token.equals(fields.get("Username"))) account = a;
        }
        if (account == null || fields.get("Nonce") == null || fields.get("Created") == null) throw new ApiError(ERROR_ACCOUNT);
        long created;
        try {
            SimpleDateFormat w3c = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            w3c.setTimeZone(TimeZone.getTimeZone("UTC"));
            created = w3c.parse(fields.get("Created")).getTime() / 1000;
        } catch (Exception e) {
            throw new ApiError(ERROR_ACCOUNT);
        }
        long now = System.currentTimeMillis() / 1000;
        if (created < now - CLOCK_WINDOW_S) throw new ApiError(ERROR_CLOCK_PAST);
        if (created > now + CLOCK_WINDOW_S) throw new ApiError(ERROR_CLOCK_FUTURE);
        String nonceSource;
        try {
            nonceSource = new String(Base64.getDecoder().decode(fields.get("Nonce")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(ERROR_ACCOUNT);
        }
        String digest = Base64.getEncoder().encodeToString(
                sha512(nonceSource + fields.get("Created") + account.secret).getBytes(StandardCharsets.UTF_8));
        if (!digest.equals(fields.get("PasswordDigest"))) throw new ApiError(ERROR_ACCOUNT);
        return account;
    }

    private Account pending(String token) throws ApiError {
        for (Account a : mByNumber.values()) {
            if (token != null && token.equals(a.pendingToken)) return a;
        }
        throw new ApiError(ERROR_NO_PIN);
    }

    private static void checkPin(String expected, String given) throws ApiError {
        if (expected == null) throw new ApiError(ERROR_NO_PIN);
        if (!expected.equals(given)) throw new ApiError(ERROR_PIN);
    }

    private void send(String kind, String number, String pin) {
        String text = "Roamer code: " + pin;
        mMessages.put(number, text);
        System.out.println(kind + " to +" + number + ": " + text);
    }

    private String newPin() {
        return String.format("%04d", mRandom.nextInt(10000));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha512(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^\\d]", "");
    }

    static Object[] countryOf(String number) {
        Object[] best = null;
        for (Object[] c : COUNTRIES) {
            String prefix = (String) c[1];
            if (number.startsWith(prefix) && (best == null || prefix.length() > ((String) best[1]).length())) best = c;
        }
        return best;
    }

    private static String validNumber(String raw) throws ApiError {
        String number = digits(raw);
        if (number.length() < 8 || number.length() > 15 || countryOf(number) == null) throw new ApiError(ERROR_NUMBER);
        return number;
    }

    private static boolean isPremium(String number) {
        for (String p : PREMIUM_PREFIXES) {
            if (number.startsWith(p)) return true;
        }
        return false;
    }

    /** Undoes com.jalrerix.roamer.utils.LZ77.compress (its format is described in that class). */
    static String lz77Decode(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '`') {
                out.append(c);
            } else if (text.charAt(i + 1) == '`') {
                out.append(c);
                i++;
            } else {
                int length = text.charAt(i + 1) - 32 + 5;
                int start = out.length() - ((text.charAt(i + 2) - 32) * 95 + text.charAt(i + 3) - 32);
                for (int k = 0; k < length; k++) out.append(out.charAt(start + k));
                i += 3;
            }
        }
        return out.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int travelStatus(Account a) {
        return a.linkNumber != null ? 3 : a.parkStatus;
    }

    private static String forward(Account a) {
        return a.proxy == null ? null : "**21*+" + a.proxy + "#";
    }

    private static String unforward(Account a) {
        return a.proxy == null ? null : "#21#";
    }

    private static double eur(long thousandths) {
        return thousandths / 1000.0;
    }

    private Json appConfig() {
        return new Json()
                .put("sip", new Json().put("url", "127.0.0.1").put("port", 5061).put("codec", "opus")
                        .put("transport", "tls").put("audio_layer", 3).put("proximity_mode", 0))
                .put("share_bonus", 10.0).put("share_bonus_friend", 5.0).put("share_bonus_friend_percent", 20)
                .put("digits_enabled", 0).put("support_chat", true).put("push_server_url", pushUrl());
    }

    /** The response of a sign-in: secret and token with the API2 user data set. */
    private Json signedIn(Account a) {
        return api2Set(a).put("secret", a.secret).put("token", a.token);
    }

    /** The API2 "user data set" (User.updateUserDataSet). */
    Json api2Set(Account a) {
        return new Json().put("user_id", a.id).put("balance", eur(a.balance)).put("home_location", a.homeCountry)
                .put("access", a.access).put("user_status", String.valueOf(travelStatus(a)))
                .put("phone_number", a.number).put("proxy_number", a.proxy).put("registered_number", a.linkNumber)
                .put("email", a.email).put("sim_shop_version", a.simShop)
                .put("forward_string", forward(a)).put("unforward_string", unforward(a))
                .put("already_abroad", a.linkNumber != null && a.parkStatus < 2)
                .put("voicemail", a.voicemail ? 1 : 0).put("rings", a.rings).put("r2r_timestamp", mContactsTimestamp)
                .put("share_bonus", 10.0).put("share_bonus_friend", 5.0)
                .put("sip_config", new Json().put("hd_codec", "opus").put("codec", "opus").put("freecall_codec", "opus")
                        .put("type", "tls").put("url", "127.0.0.1").put("port", 5061).put("audio_layer", 3)
                        .put("proximity_mode", 0))
                .put("push_server_url", pushUrl()).put("country_update", COUNTRY_VERSION).put("currency", CURRENCY_VERSION);
    }

    /** The API3 /account object. */
    private Json api3Account(Account a) {
        long now = System.currentTimeMillis() / 1000;
        boolean paid = a.parkExpiresAt > now;
        Json json = new Json()
                .put("user", new Json().put("id", a.id).put("balance", eur(a.balance)).put("home_location", a.homeCountry)
                        .put("access", a.access).put("number", a.number).put("email", a.email)
                        .put("personal_promo", a.personalPromo).put("park_cost", eur(paid ? 0 : a.parkCost))
                        .put("park_renew_cost", eur(a.parkRenewCost)).put("park_expires_at", a.parkExpiresAt)
                        .put("park_purchase_until", paid ? a.parkExpiresAt : now + ParkingEndpoints.PARK_PERIOD_S)
                        .put("incoming_type", a.incomingType))
                .put("park", park(a));
        if (a.linkNumber != null) json.put("link", new Json().put("number", a.linkNumber).put("country", a.linkCountry));
        return json.put("voicemail", new Json().put("enabled", a.voicemail).put("rings", a.rings).put("greeting", a.greeting))
                .put("app_config", appConfig())
                .put("updates", new Json().put("sim_shop", a.simShop).put("contacts", mContactsTimestamp)
                        .put("currency", CURRENCY_VERSION).put("country", COUNTRY_VERSION));
    }

    /** The "park" object of /account and of the park requests. */
    Json park(Account a) {
        return new Json().put("status", a.parkStatus).put("proxy", a.proxy).put("f_ussd", forward(a))
                .put("u_ussd", unforward(a)).put("incoming_type", a.incomingType);
    }

    /** /update/country: {version, countries: {head, data}} as CountriesDatabaseHelper reads it. */
    private Json countries() {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] c : COUNTRIES) {
            rows.add(new Object[]{c[0], c[1], c[2], c[3], c[4], new Json().put("Mobile", c[5]).put("Landline", c[6])
                    .put("Special", c.length > 7 ? c[7] : null)});
        }
        return new Json().put("version", COUNTRY_VERSION).put("countries", new Json()
                .put("head", new Object[]{"code", "prefix", "supported", "callback", "rate", "rates"}).put("data", rows));
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("StandInServer port " + server.getPort());
    }
}
