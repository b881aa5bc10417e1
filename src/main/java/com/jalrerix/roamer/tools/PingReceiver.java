/*
 * Callbacks through which a ping round reports each attempt, each timeout and the final average.
 */
package com.jalrerix.roamer.tools;

public interface PingReceiver
{
	public void onPing(String host, int times, long time, long total_time, long avg);

	public void onPingTimeout(String host, int times);

	public void onPingFinished(String host, int total_times, long avg);
}
