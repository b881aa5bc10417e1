// Stand-in for the ObviVio SIP/audio engine (a device: no network audio here). It keeps the
// sessions' audio settings; what a real engine measures on the line comes from a test's own call.
package com.obvivio;

import java.util.HashMap;
import java.util.Map;

public class ObviVioSdk {

    private final Map<Long, Integer> mAudioBitrates = new HashMap<Long, Integer>();
    private final Map<Long, int[]> mRtcpStatistics = new HashMap<Long, int[]>();

    public synchronized int setAudioBitrate(long sessionId, int payloadType, int bitrate) {
        mAudioBitrates.put(sessionId, bitrate);
        return 0;
    }

    /** Copies the session's last RTCP report into statistics; -1 when none came yet. */
    public synchronized int getAudioRtcpStatistics(long sessionId, int[] statistics) {
        int[] report = mRtcpStatistics.get(sessionId);
        if (report == null) {
            return -1;
        }
        System.arraycopy(report, 0, statistics, 0, Math.min(report.length, statistics.length));
        return 0;
    }
}
