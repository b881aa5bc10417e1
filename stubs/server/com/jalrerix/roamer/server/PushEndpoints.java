/*
 * Stands in for the app's push server: a WebSocket endpoint (Java-WebSocket, subprotocol
 * "roamer-push") on a second loopback port, started and stopped with the HTTP server. A client
 * connects to /push?id=<user id>&auth=<sha512 of the secret>&build=<n>[&cuid=<id>]; the server
 * sends {"action":"connect","cuid","heartbeat"}, then every message the account has not confirmed
 * yet as {"action":"message","id","data"}. It keeps a message until {"action":"confirm","id"}
 * and answers {"action":"ping"} with a pong frame.
 */
package com.jalrerix.roamer.server;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.PongFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushEndpoints {

    static final int HEARTBEAT_S = 60;

    private final StandInServer mServer;
    private final Map<Long, WebSocket> mConnections = new HashMap<>();
    private final Map<Long, String> mCuids = new HashMap<>();
    private final Map<Long, Map<Integer, String>> mUnconfirmed = new HashMap<>();
    private final Map<Long, Integer> mPings = new HashMap<>();
    private int mNextId = 1;
    private WebSocketServer mSocketServer;

    PushEndpoints(StandInServer server) {
        mServer = server;
    }

    void start() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        Draft draft = new Draft_6455(Collections.<IExtension>emptyList(),
                Collections.<IProtocol>singletonList(new Protocol("roamer-push")));
        mSocketServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(draft)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                opened(conn, handshake.getResourceDescriptor());
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received(conn, message);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                synchronized (mServer) {
                    mConnections.values().remove(conn);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }
        };
        mSocketServer.setReuseAddr(true);
        mSocketServer.start();
        started.await();
    }

    void stop() {
        try {
            mSocketServer.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    String url() {
        return "ws://127.0.0.1:" + mSocketServer.getPort() + "/push";
    }

    /** Whether the account has a push connection open. */
    public boolean isConnected(StandInServer.Account a) {
        synchronized (mServer) {
            return mConnections.containsKey(a.id);
        }
    }

    /** The connection id the server gave the account's current or last connection. */
    public String cuid(StandInServer.Account a) {
        synchronized (mServer) {
            return mCuids.get(a.id);
        }
    }

    /** How many pushed messages the account has not confirmed yet. */
    public int unconfirmed(StandInServer.Account a) {
        synchronized (mServer) {
            Map<Integer, String> queue = mUnconfirmed.get(a.id);
            return queue == null ? 0 : queue.size();
        }
    }

    /** How many {"action":"ping"} the account's connections sent. */
    public int pings(StandInServer.Account a) {
        synchronized (mServer) {
            return pingCount(a.id);
        }
    }

    /** Drops the account's connection without a closing handshake, as a lost network does. */
    public void drop(StandInServer.Account a) {
        WebSocket conn;
        synchronized (mServer) {
            conn = mConnections.remove(a.id);
        }
        if (conn != null) {
            conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
        }
    }

    /** A caller rings the account: the app is woken to take the call over SIP. */
    public void callIncoming(StandInServer.Account callee, String callerNumber) {
        push(callee, new StandInServer.Json().put("type", "call_incoming").put("number", "+" + StandInServer.digits(callerNumber)));
    }

    /** A caller gave up before the account answered. */
    public void callMissed(StandInServer.Account callee, String callerNumber) {
        push(callee, new StandInServer.Json().put("type", "missed_call").put("number", "+" + StandInServer.digits(callerNumber)));
    }

    /** The account of joined signed in, and to has its number among its synced contacts. */
    void r2rJoined(StandInServer.Account to, StandInServer.Account joined) {
        push(to, new StandInServer.Json().put("type", "r2r_joined").put("number", "+" + joined.number)
                .put("message", new StandInServer.Json().put("en", "%s is on Roamer now: call for free!")
                        .put("es", "%s ya está en Roamer: ¡llama gratis!")));
    }

    /** Keeps the payload for the account until it is confirmed, and sends it now if connected. */
    void push(StandInServer.Account a, StandInServer.Json data) {
        synchronized (mServer) {
            int id = mNextId++;
            Map<Integer, String> queue = mUnconfirmed.get(a.id);
            if (queue == null) {
                mUnconfirmed.put(a.id, queue = new LinkedHashMap<>());
            }
            queue.put(id, data.toString());
            WebSocket conn = mConnections.get(a.id);
            if (conn != null) {
                send(conn, id, data.toString());
            }
        }
    }

    private void opened(WebSocket conn, String resource) {
        Map<String, String> query = new HashMap<>();
        int q = resource.indexOf('?');
        if (q >= 0) {
            for (String pair : resource.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (Exception e) {
                        // an undecodable value counts as missing
                    }
                }
            }
        }
        synchronized (mServer) {
            StandInServer.Account a = null;
            try {
                a = mServer.accountById(Long.parseLong(query.get("id")));
            } catch (NumberFormatException e) {
                // no or bad id: refused below
            }
            if (a == null || a.secret == null || !StandInServer.sha512(a.secret).equals(query.get("auth"))) {
                conn.close(4001, "unauthorized");
                return;
            }
            WebSocket old = mConnections.put(a.id, conn);
            if (old != null) {
                old.close(4000, "replaced");
            }
            String cuid = query.get("cuid");
            if (cuid == null || !cuid.equals(mCuids.get(a.id))) {
                cuid = Long.toHexString(System.nanoTime());
                mCuids.put(a.id, cuid);
            }
            conn.setAttachment(a.id);
            conn.send(new StandInServer.Json().put("action", "connect").put("cuid", cuid).put("heartbeat", HEARTBEAT_S).toString());
            Map<Integer, String> queue = mUnconfirmed.get(a.id);
            if (queue != null) {
                for (Map.Entry<Integer, String> m : queue.entrySet()) {
                    send(conn, m.getKey(), m.getValue());
                }
            }
        }
    }

    private void received(WebSocket conn, String text) {
        Matcher action = Pattern.compile("\"action\"\\s*:\\s*\"(\\w+)\"").matcher(text);
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(text);
        Long accountId = conn.getAttachment();
        if (accountId == null || !action.find()) {
            return;
        }
        synchronized (mServer) {
            if (action.group(1).equals("confirm") && id.find()) {
                Map<Integer, String> queue = mUnconfirmed.get(accountId);
                if (queue != null) {
                    queue.remove(Integer.parseInt(id.group(1)));
                }
            } else if (action.group(1).equals("ping")) {
                mPings.put(accountId, pingCount(accountId) + 1);
                conn.sendFrame(new PongFrame());
            }
        }
    }

    private int pingCount(long accountId) {
        Integer n = mPings.get(accountId);
        return n == null ? 0 : n;
    }

    private static void send(WebSocket conn, int id, String data) {
        conn.send("{\"action\":\"message\",\"id\":" + id + ",\"data\":" + data + "}");
    }
}
