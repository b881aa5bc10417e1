// Stand-in for the ObviVio SIP/audio engine (a device: no network audio here). It simulates one
// call session at a time, takes DTMF tones on a connected call and reports call events to its
// listener. What the network does (an incoming call, the far end answering, rejecting or hanging
// up) comes only from a test's own call or the start example, through the static methods at the
// end, and reaches the engine made last.
package com.obvivio;

import android.content.Context;

public class ObviVioSdk {

    public static final int AEC = 0;
    public static final int AGC = 1;
    public static final int NS = 2;
    public static final int VAD = 3;
    public static final int CNG = 4;

    private static final String TONES = "0123456789*#";

    public interface Listener {
        void onIncomingCall(long sessionId, String from);

        void onCallConnected(long sessionId);

        /** failed: the call ended before it connected (rejected, busy, unreachable). */
        void onCallEnded(long sessionId, boolean failed);
    }

    private static ObviVioSdk sLast;

    private Listener mListener;
    private boolean mRegistered;
    private String mPendingFrom;
    private long mNextSession = 1;
    private long mSession;
    private boolean mConnected;
    private final StringBuilder mTones = new StringBuilder();

    public ObviVioSdk(Context context) {
        sLast = this;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public int init(String transport, int audioLayer, int proximityMode) {
        return 0;
    }

    public int setCodec(String codec) {
        return 0;
    }

    /** Turns one of AEC, AGC, NS, VAD or CNG on or off, with its mode where it has one. */
    public int setAudioProcessing(int feature, boolean enabled, int mode) {
        return 0;
    }

    /** Registers with the SIP server; a call that waited for it arrives now. */
    public synchronized int register(String host, int port, String user, String password) {
        mRegistered = true;
        if (mPendingFrom != null) {
            String from = mPendingFrom;
            mPendingFrom = null;
            mListener.onIncomingCall(newSession(), from);
        }
        return 0;
    }

    /** Dials the SIP URI; returns the new session's id. */
    public synchronized long call(String uri) {
        return newSession();
    }

    public synchronized int answer(long sessionId) {
        if (sessionId != mSession || mConnected) {
            return -1;
        }
        mConnected = true;
        mListener.onCallConnected(sessionId);
        return 0;
    }

    /** Hangs up a call or rejects a ringing one. */
    public synchronized int hangUp(long sessionId) {
        if (sessionId != mSession) {
            return -1;
        }
        end(false);
        return 0;
    }

    /** Sends an RFC 4733 event: 0-9, 10 = *, 11 = #. */
    public synchronized int sendDtmf(long sessionId, int event) {
        if (sessionId != mSession || !mConnected || event < 0 || event >= TONES.length()) {
            return -1;
        }
        mTones.append(TONES.charAt(event));
        return 0;
    }

    public int setAudioBitrate(long sessionId, int payloadType, int bitrate) {
        return 0;
    }

    /** No RTCP report: the line carries no audio here. */
    public int getAudioRtcpStatistics(long sessionId, int[] statistics) {
        return -1;
    }

    private long newSession() {
        mSession = mNextSession++;
        mConnected = false;
        mTones.setLength(0);
        return mSession;
    }

    private void end(boolean failed) {
        long session = mSession;
        mSession = 0;
        mConnected = false;
        mListener.onCallEnded(session, failed);
    }

    // The network's side.

    /** A call from the SIP URI; it waits for the engine to register when it has not yet. */
    public static void ringIn(String fromUri) {
        synchronized (sLast) {
            sLast.mPendingFrom = fromUri;
            if (sLast.mRegistered) {
                sLast.register(null, 0, null, null);
            }
        }
    }

    public static void farEndAnswers() {
        synchronized (sLast) {
            if (sLast.mSession != 0 && !sLast.mConnected) {
                sLast.mConnected = true;
                sLast.mListener.onCallConnected(sLast.mSession);
            }
        }
    }

    public static void farEndHangsUp() {
        synchronized (sLast) {
            if (sLast.mSession != 0) {
                sLast.end(!sLast.mConnected);
            }
        }
    }

    /** The DTMF tones the far end heard on the current call. */
    public static String farEndHeard() {
        synchronized (sLast) {
            return sLast.mTones.toString();
        }
    }
}
