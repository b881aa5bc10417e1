// Stand-in for the push service's WebSocket client library: hands on to Java-WebSocket's client
// (org.java_websocket) and reports its events to the Listener on the client's own thread.
package com.websockets;

import android.os.PowerManager;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);

        void onPing();
    }

    private volatile URI mURI;
    private final Listener mListener;
    private final Map<String, String> mExtraHeaders = new HashMap<>();
    private final PowerManager.WakeLock mWakeLock;
    private volatile Socket mSocket;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders,
            PowerManager.WakeLock wakeLock) {
        mURI = uri;
        mListener = listener;
        for (BasicNameValuePair header : extraHeaders) {
            mExtraHeaders.put(header.getName(), header.getValue());
        }
        mWakeLock = wakeLock;
    }

    /**
     * Takes effect at the next connect.
     */
    public void setURI(URI uri) {
        mURI = uri;
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isOpen();
    }

    /**
     * Does nothing while a connection is being opened, open or closing.
     */
    public void connect() {
        if (mSocket != null && !mSocket.mClosed) {
            return;
        }
        mSocket = new Socket(mURI);
        mSocket.connect();
    }

    public void disconnect() {
        if (mSocket != null) {
            mSocket.close();
        }
    }

    public void send(String message) {
        mSocket.send(message);
    }

    private class Socket extends org.java_websocket.client.WebSocketClient {

        volatile boolean mClosed;

        Socket(URI uri) {
            super(uri, mExtraHeaders);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            mListener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            mWakeLock.acquire();
            try {
                mListener.onMessage(message);
            } finally {
                mWakeLock.release();
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            mWakeLock.acquire();
            try {
                mListener.onMessage(data);
            } finally {
                mWakeLock.release();
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            mClosed = true;
            mListener.onDisconnect(code, reason);
        }

        @Override
        public void onError(Exception error) {
            mListener.onError(error);
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata frame) {
            super.onWebsocketPing(conn, frame);
            mListener.onPing();
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata frame) {
            mListener.onPing();
        }
    }
}

