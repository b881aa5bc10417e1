/*
 * Drives the Opus audio bitrate of SDK sessions from RTCP loss statistics on a two-second timer.
 * startAdjust reads the minimum, maximum and initial rates from debug preferences, sets the first
 * bitrate and schedules one AudioAdjustTask per session ID on a shared Timer; stopAdjust cancels
 * one session's task and stopAll cancels the whole timer. Each task run reads eight statistics,
 * folds the send fraction lost into a moving average, then lowers, raises or keeps the rate within
 * the range. The rate, the average and the update counter are fields shared by every session's
 * task, and observers of the user instance receive error and optional statistics bundles.
 */
package com.obvivio.util;

import android.os.Bundle;
import android.util.Log;

import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.user.User;
import com.obvivio.ObviVioSdk;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AudioBitrateAdjust {

    final int stepRate = 5;
    final float lambdaHigh = 10.0f;
    final float lambdaLow = 1.0f;
    final float smoothingWeight = 0.3f;
    final float decreaseFactor = 0.8f;

    /**
     * These defaults are replaced in startAdjust; when the two are equal the rate stays fixed and
     * no task is scheduled.
     */
    int minRate = 6;
    int maxRate = 32;

    HashMap<Long, AudioAdjustTask> mTimerTasks;
    ObviVioSdk mSdk;
    Timer mTimer;
    DebugPreferences mDebugPreferences;

    User mUser;

    // "Adaptive" rate target
    int opusRate = 16;
    int oldOpusRate = opusRate;


    /**
     * Moving average of the send fraction lost, reset to zero by each startAdjust.
     */
    float lambda = 0.f;
    int totalRTPUpdates = 0;

    public AudioBitrateAdjust(ObviVioSdk sdk){
        mTimerTasks = new HashMap<Long, AudioAdjustTask>();
        mSdk = sdk;
        mTimer = new Timer();
        mUser = User.getInstance();
        mDebugPreferences = new DebugPreferences();
    }

    /**
     * With min equal to max the fixed rate is applied once and the method returns without
     * scheduling anything.
     */
    public void startAdjust(long sessionID){

        minRate = mDebugPreferences.OPUS_MIN.get();
        maxRate = mDebugPreferences.OPUS_MAX.get();

        // If we're fixing min/max then we'll just use it.
        opusRate = (minRate != maxRate) ? mDebugPreferences.OPUS_INIT.get() : minRate;
        oldOpusRate = opusRate;

        lambda = 0.f;
        mSdk.setAudioBitrate(sessionID, 105, opusRate);

        if( minRate != maxRate ) {

            // stopAll nulls the timer, and a cancelled java.util.Timer cannot schedule again, so a
            // fresh one is made here.
            if (mTimer == null) {
                mTimer = new Timer();
            }

            AudioAdjustTask adjustTask = mTimerTasks.get(sessionID);
            if (adjustTask != null) {
                // A TimerTask runs on one schedule only, so the running one gives way to a new one.
                adjustTask.cancel();
                adjustTask = new AudioAdjustTask(sessionID);
                // First run after two seconds, then every two seconds.
                mTimer.schedule(adjustTask, 2000, 2000);
            } else {
                adjustTask = new AudioAdjustTask(sessionID);
                mTimer.schedule(adjustTask, 2000, 2000);
            }
            mTimerTasks.put(sessionID, adjustTask);
        }
    }

    public void stopAdjust(long sessionID){

        // Uses the range from the latest startAdjust; with a fixed range no task was stored.
        if( minRate != maxRate ) {
            AudioAdjustTask adjustTask = mTimerTasks.get(sessionID);
            if (adjustTask != null) {
                adjustTask.cancel();
                mTimerTasks.remove(Long.valueOf(sessionID));
            }
        }
    }

    public void stopAll() {
        if( minRate != maxRate ) {
            if (mTimer != null) {
                // Cancelling the timer discards all its scheduled tasks, so the map is cleared to
                // match.
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }

            mTimerTasks.clear();
        }
    }

    class AudioAdjustTask extends TimerTask{
        long mSessionID;

        public AudioAdjustTask(long sessionID){
            mSessionID = sessionID;
        }


        @Override
        public void run() {

            int[] statistics = new int[8];
            int ret = mSdk.getAudioRtcpStatistics(mSessionID, statistics);

            Log.wtf("AUDIO BIT RATE RET", ret + " : "+mSessionID);

            // Only 0 and -1 go on to adjustment; any other code sends an error bundle and skips
            // this run without counting it.
            if(ret != 0 && ret != -1){

                Bundle rtpBundle = new Bundle();

                Log.wtf("TEST VBR", statistics[0] + " : " + statistics[1] + " : " + statistics[2]);

                rtpBundle.putInt("why", ret);
                rtpBundle.putInt("total_updates", totalRTPUpdates);
                rtpBundle.putString("reason", "rtp_update_error");
                mUser.triggerObservers(rtpBundle);

                return;
            }

            // Counts successful reads only; reported in both bundle kinds.
            totalRTPUpdates++;

            int bytesSent = statistics[0];
            int packetsSent = statistics[1];
            int bytesReceived = statistics[2];
            int packetsReceived = statistics[3];
            int sendFractionLost = statistics[4];
            int sendCumulativeLost = statistics[5];
            int recvFractionLost = statistics[6];
            int recvCumulativeLost = statistics[7];


            // Smooth out the Exponential Moving Average (EMA) for lambda
            lambda = (sendFractionLost * smoothingWeight) + ((1.f  - smoothingWeight) * lambda);


            Log.wtf("AUDIO BIT RATE STATS", "bytesSent: " + bytesSent);
            Log.wtf("AUDIO BIT RATE STATS", "packetsSent: " + packetsSent);
            Log.wtf("AUDIO BIT RATE STATS", "bytesReceived: " + bytesReceived);
            Log.wtf("AUDIO BIT RATE STATS", "packetsReceived: " + packetsReceived);

            Log.wtf("AUDIO BIT RATE STATS", "sendFractionLost: " + sendFractionLost);
            Log.wtf("AUDIO BIT RATE STATS", "sendCumulativeLost: " + sendCumulativeLost);
            Log.wtf("AUDIO BIT RATE STATS", "recvFractionLost: " + recvFractionLost);
            Log.wtf("AUDIO BIT RATE STATS", "recvCumulativeLost: " + recvCumulativeLost);
            Log.wtf("AUDIO BIT RATE STATS", "lambda: " + lambda);


            // Example from lambda 0 and rate 16: a loss of 40 gives lambda 12, above 10, so the
            // rate becomes (int)12.8 = 12, or minRate if that is larger. With loss 0 afterwards
            // lambda decays by 0.7 each run (8.4, 5.88 and so on) and holds the rate until it
            // drops below 1 on the seventh run, when 12 + 5 = 17 is set, capped at maxRate.
            int newOpusRate = opusRate;
            // Adaptive bitrate adjustment
            if ( lambda > lambdaHigh ) {
                // high loss: decrease exponentially
                newOpusRate = (int)Math.max(opusRate * decreaseFactor, minRate); //Exponential drop
            }
            else if ( lambda < lambdaLow ){
                // low loss: increase linearly
                newOpusRate = Math.min( opusRate + stepRate, maxRate );
            }

            Log.wtf("AUDIO BIT RATE STATS", "OPUS rate: " + opusRate);
            // The SDK is called only when the rate actually changes.
            if(newOpusRate != opusRate) {

                mSdk.setAudioBitrate(mSessionID, 105, newOpusRate);
                Log.wtf("AUDIO BIT RATE STATS", "New rate: " + newOpusRate);

                // Store the new value
                opusRate = newOpusRate;
            }
            Log.wtf("AUDIO BIT RATE STATS", "--------");
            Log.wtf("AUDIO BIT RATE STATS", "--------");
            Log.wtf("AUDIO BIT RATE STATS", "--------");


            // old_rate is the rate at the end of the previous run, so it differs from current_rate
            // only when this run changed it.
            if( mDebugPreferences.SHOW_RTP.get() ) {
                Bundle rtpBundle = new Bundle();
                rtpBundle.putIntArray("rtp", statistics);
                rtpBundle.putInt("old_rate", oldOpusRate);
                rtpBundle.putInt("current_rate", opusRate);
                rtpBundle.putDouble("lambda", lambda);
                rtpBundle.putInt("total_updates", totalRTPUpdates);
                rtpBundle.putString("reason", "rtp_update");
                mUser.triggerObservers(rtpBundle);
            }
            oldOpusRate = opusRate;
       }
    }

}
