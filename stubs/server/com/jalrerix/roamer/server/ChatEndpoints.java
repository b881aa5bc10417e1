/*
 * Stands in for the support chat part of the app's server: the messages of each app id. POST
 * /api2/messages/post stores the app's messages; POST /api2/messages/get answers the support
 * answers newer than last_id. The support staff's answers come from a test's own call (answer)
 * and are pushed as "support_answer" to the account that last wrote or fetched from that app id
 * while signed in.
 */
package com.jalrerix.roamer.server;

import com.jalrerix.roamer.server.StandInServer.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatEndpoints {

    private static final Pattern BODY = Pattern.compile("messages\\[(\\d+)\\]\\[body\\]");

    private static class Conversation {
        /** id, time, answer, body, flash; oldest first. */
        final List<Object[]> messages = new ArrayList<>();
        StandInServer.Account account;
        int lastAskedId = -1;
    }

    private final StandInServer mServer;
    private final Map<String, Conversation> mConversations = new HashMap<>();
    private int mNextId = 1;

    private ChatEndpoints(StandInServer server) {
        mServer = server;
    }

    static ChatEndpoints register(final StandInServer s) {
        final ChatEndpoints chat = new ChatEndpoints(s);
        s.open("/api2/messages/get", r -> {
            Conversation c = chat.conversation(r);
            c.lastAskedId = Integer.parseInt(r.get("last_id"));
            List<Object[]> newer = new ArrayList<>();
            for (Object[] m : c.messages) {
                if ((Integer) m[2] == 1 && (Integer) m[0] > c.lastAskedId) newer.add(m);
            }
            return new Json().put("messages", new Json()
                    .put("head", new Object[]{"id", "time", "answer", "body", "flash"}).put("data", newer));
        });
        s.open("/api2/messages/post", r -> {
            Conversation c = chat.conversation(r);
            long now = System.currentTimeMillis() / 1000;
            Json good = new Json();
            for (String key : r.form.keySet()) {
                Matcher m = BODY.matcher(key);
                if (m.matches()) {
                    int id = chat.mNextId++;
                    c.messages.add(new Object[]{id, now, 0, r.get(key), 0});
                    good.put(m.group(1), id);
                }
            }
            return new Json().put("good", good).put("time", now);
        });
        return chat;
    }

    private Conversation conversation(StandInServer.Request r) throws StandInServer.ApiError {
        String appId = r.get("app_id");
        if (appId == null || appId.isEmpty()) throw new StandInServer.ApiError(StandInServer.ERROR_APP_ID);
        Conversation c = mConversations.get(appId);
        if (c == null) mConversations.put(appId, c = new Conversation());
        if (r.account != null) c.account = r.account;
        return c;
    }

    /** The support staff answers the app id's conversation; returns the answer's id. */
    public int answer(String appId, String body, boolean flash) {
        synchronized (mServer) {
            Conversation c = mConversations.get(appId);
            if (c == null) mConversations.put(appId, c = new Conversation());
            int id = mNextId++;
            long now = System.currentTimeMillis() / 1000;
            c.messages.add(new Object[]{id, now, 1, body, flash ? 1 : 0});
            if (c.account != null) {
                mServer.push.push(c.account, new Json().put("type", "support_answer").put("message", new Json()
                        .put("id", id).put("time", now).put("answer", 1).put("body", body).put("flash", flash ? 1 : 0)));
            }
            return id;
        }
    }

    /** The bodies the app posted under the app id, oldest first. */
    public List<String> written(String appId) {
        synchronized (mServer) {
            List<String> bodies = new ArrayList<>();
            Conversation c = mConversations.get(appId);
            if (c != null) {
                for (Object[] m : c.messages) {
                    if ((Integer) m[2] == 0) bodies.add((String) m[3]);
                }
            }
            return bodies;
        }
    }

    /** The last_id the app id's latest fetch asked with, -1 before any fetch. */
    public int lastAskedId(String appId) {
        synchronized (mServer) {
            Conversation c = mConversations.get(appId);
            return c == null ? -1 : c.lastAskedId;
        }
    }
}
