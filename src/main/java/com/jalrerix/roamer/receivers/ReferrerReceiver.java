/*
 * Hands each received broadcast, with its context and intent unchanged, first to a new Google
 * Analytics campaign tracking receiver and then to a new conversion-tracking install receiver.
 */
package com.jalrerix.roamer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		com.google.android.gms.analytics.CampaignTrackingReceiver analyticsReceiver =
				new com.google.android.gms.analytics.CampaignTrackingReceiver();
		analyticsReceiver.onReceive(context, intent);

		com.google.ads.conversiontracking.InstallReceiver conversionTrackingReceiver =
				new com.google.ads.conversiontracking.InstallReceiver();
		conversionTrackingReceiver.onReceive(context, intent);
	}
}
