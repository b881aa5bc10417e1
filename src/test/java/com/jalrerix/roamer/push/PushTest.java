package com.jalrerix.roamer.push;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.server.StandInServer;
import com.jalrerix.roamer.user.User;
import com.melvirex.PushIntents;
import com.melvirex.PushService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    static PushService sService;

    /** Runs the services the app started (as the system would) through the one PushService. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (sService == null) {
                sService = Robolectric.buildService(PushService.class, intent).create().get();
            }
            sService.onStartCommand(intent, 0, 1);
        }
    }

    /** Time passes until the alarm that starts PushService with the action goes off. */
    public static void fireAlarm(PushIntents.Action action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (PushIntents.actionEquals(shadowOf(alarm.operation).getSavedIntent(), action)) {
                alarms.fireAlarm(alarm);
                runStartedServices();
                return;
            }
        }
        throw new AssertionError("no " + action + " alarm");
    }

    @After
    public void stopPushService() {
        if (sService != null) {
            sService.disconnect();
            sService.onDestroy();
            sService = null;
        }
    }

    StandInServer.Account fakeSignIn(String number) {
        StandInServer.Account a = server.account(number);
        a.token = "tok"; a.secret = "sec";
        User u = User.getInstance(RuntimeEnvironment.getApplication());
        u.Preferences.TOKEN.set("tok"); u.Preferences.SECRET.set("sec"); u.Preferences.AUTH_SUCCESS.set(true);
        u.Preferences.USER_ID.set(a.id);
        RuntimeEnvironment.getApplication().startService(PushIntents.getIntent(RuntimeEnvironment.getApplication(), PushIntents.Action.CONNECT));
        return a;
    }

    @Test
    public void scratchConnect() throws Exception {
        launchApp();
        waitFor("the app config", () -> server.pushUrl().equals(User.getInstance().Preferences.PUSH_SERVER_URL.get()));
        StandInServer.Account a = fakeSignIn("34600000001");
        runStartedServices();
        waitFor("connected", () -> server.push.isConnected(a));
        waitFor("cuid", () -> server.push.cuid(a).equals(PushService.mPushServerConnectionId));
        fireAlarm(PushIntents.Action.PING);
        waitFor("ping", () -> server.push.pings(a) == 1);
        server.push.callMissed(a, "+44 20 7946 0000");
        waitFor("confirmed", () -> server.push.unconfirmed(a) == 0);
        server.push.drop(a);
        waitFor("dropped", () -> !server.push.isConnected(a));
        Thread.sleep(300);
        fireAlarm(PushIntents.Action.CONNECT);
        waitFor("reconnected", () -> server.push.isConnected(a));
        System.out.println("missed: " + User.getInstance().Preferences.VOIP_MISSED_CALLS.get());
    }

    @Test
    public void installReferrerReachesAnalyticsAndConversionTracking() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=friend&utm_medium=share"));
        shadowOf(getMainLooper()).idle();

        assertEquals("utm_source=friend&utm_medium=share", CampaignTrackingReceiver.lastReferrer);
        assertEquals("utm_source=friend&utm_medium=share", InstallReceiver.lastReferrer);
    }
}
