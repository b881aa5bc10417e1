/*
 * Estimates network quality toward the VoIP server by timing TCP connects to port 80, six per
 * round, and maps the average to a quality level of 3, 2 or 1 on the application. doPing starts a
 * round on a new thread and the default receiver applies the result. While mDoPing is true, each
 * finished round starts the next after a 10 s pause.
 */
package com.jalrerix.roamer.tools;

import android.util.Log;

import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.roamer.user.User;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class Pinger {

    private static Pinger instance = null;
    RoamerSipApplication mSipApplication;
    private boolean debug = false;
    private String TAG = "QUALITY PINGER";
    /**
     * Checked only when a round finishes; clearing it ends the loop after the current round.
     */
    public boolean mDoPing = false;
    public boolean isPinging = false;

    private void log(String logMessage)
    {
        if(debug) Log.e(TAG, logMessage);
    }

    public Pinger(RoamerSipApplication sipApplication)
    {
        mSipApplication = sipApplication;
    }

    /**
     * Later calls replace the application, so quality updates go to the one passed most recently.
     */
    public static Pinger getInstance(RoamerSipApplication sipApplication) {

        if(instance == null)
        {
            instance = new Pinger(sipApplication);
        } else
        {
            instance.mSipApplication = sipApplication;
        }
        return instance;
    }

    /**
     * isPinging prevents overlapping rounds; it is cleared in onPingFinished, or when the host
     * cannot be resolved.
     */
    public synchronized void doPing()
    {
        log("doPing()");
        if(!isPinging) {
            log("Pinging...");
            isPinging = true;
            ping(pingReceiver);
        } else
        {
            log("Already pinging! Canceling!");
        }
    }

    /**
     * Default receiver used by doPing: it logs progress and applies the result when the round
     * finishes.
     */
    PingReceiver pingReceiver = new PingReceiver()
    {
        @Override
        public void onPing(String host, int times, long time, long total_time, long avg)
        {
            log(host + " : " + times + " : " + time + " : " + total_time + " : " + avg);
        }

        @Override
        public void onPingTimeout(String host, int times)
        {
            log("TIMEOUT!!! " + host + " : " + times);
        }

        @Override
        public void onPingFinished(String host, int total_times, long avg)
        {
            log(host + " : " + total_times + " : " + avg);
            // 3 = excellent, 2 = good, 1 = low
            if(avg <= 100) {
                mSipApplication.setSipNetworkQuality(3);
            } else if(avg < 200){
                mSipApplication.setSipNetworkQuality(2);
            } else {
                mSipApplication.setSipNetworkQuality(1);
            }
            log("" + mSipApplication.getSipNetworkQuality());
            try {
                // Sleeps on the ping thread while isPinging is still true, so doPing calls during
                // the pause are skipped.
                Thread.sleep(10000);
            } catch (Exception e){}
            isPinging = false;
            // Each round runs on a fresh thread and this one then ends, so the loop does not
            // deepen any stack.
            if(mDoPing) doPing();
        }
    };

    public void ping(PingReceiver pingReceiver) {
        String serverUrl = User.getInstance().Preferences.VOIP_URL.get();
        // Six attempts per round against the host from the user's VOIP_URL preference.
        ping(serverUrl, 6, pingReceiver);
    }

    /**
     * If the host cannot be resolved, the thread returns without any callback, and a later round
     * may start. With times 0 the loop never runs and avg is Math.round(NaN), which is 0.
     */
    public void ping(final String ip, final int times, final PingReceiver pingReceiver)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                String host_addr;
                int port = 80;
                int pingTimeout = 1000;
                int total = 0;
                // total counts attempts, and total_ping sums their milliseconds, including 1000 ms
                // per timeout.
                long total_ping = 0;

                try
                {
                    // Resolved once so the attempts time only the connect.
                    host_addr = InetAddress.getByName(ip).getHostAddress();
                } catch (UnknownHostException e)
                {
                    isPinging = false;
                    return;
                }

                while(total < times)
                {
                    total++;
                    long start = System.currentTimeMillis();
                    try
                    {
                        SocketAddress sockaddr = new InetSocketAddress(host_addr, port);

                        Socket sock = new Socket();
                        sock.connect(sockaddr, pingTimeout);
                        sock.close();
                    } catch (SocketTimeoutException e)
                    {
                        // A timeout adds the full 1000 ms and skips onPing and the 100 ms pause.
                        pingReceiver.onPingTimeout(host_addr + ":" + port, total);
                        total_ping += pingTimeout;
                        continue;
                    } catch (UnknownHostException e)
                    {
                    } catch (ConnectException e)
                    {
                        // A refusal is the host's own answer, so its time counts.
                    } catch (IOException e)
                    {
                        // Any other failure, such as an unreachable network, reached no host and
                        // counts as the full 1000 ms, as a timeout does.
                        total_ping += pingTimeout;
                        continue;
                    }

                    // Successful connects, refusals and unknown-host errors reach this point and
                    // count their measured time.
                    long end = System.currentTimeMillis();
                    total_ping+=(end - start);
                    long time = end - start;
                    // Running average over all attempts so far: 40 ms, then a timeout, then 60 ms
                    // gives (40+1000+60)/3 ≈ 367.
                    long avg = Math.round((double)total_ping / total);
                    pingReceiver.onPing(host_addr + ":" + port, total, time, total_ping, avg);

                    try {
                        // Pauses only after measured attempts.
                        Thread.sleep(100);
                    } catch (Exception e){}
                }
                // Example: five connects of 50 ms and one timeout give (250+1000)/6 ≈ 208, which
                // rounds to 208 and gives quality 1.
                long avg = Math.round((double)total_ping / total);
                pingReceiver.onPingFinished(host_addr + ":" + port, total, avg);
            }
        }).start();
    }
}
