/*
 * Checks AdsService under Robolectric against a local GameServer: the alarms that create
 * schedules, the notification posted afterwards, the market switch, the stop-old broadcast and the
 * receivers it registers and unregisters. startService picks the data file, starts the server for
 * player-7, which also calls AFServerLib.init, and then creates the service. The tests idle the
 * main looper through waitFor while the background requests finish.
 */
package com.galtalix.market;

import static com.galtalix.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galtalix.TestServer;
import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.GATracker;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    private GameServer server;

    @After
    public void stopServer() {
        server.stop();
        // theMarketBuildSchedulesNothing sets the static EXTENT_MARKET, and it is reset here after
        // every test, pass or fail.
        AFServerLib.EXTENT_MARKET = false;
    }

    /** Starts the service against the stand-in, with its notification or, for the tests that don't look at it, none. */
    private ServiceController<AdsService> startService(boolean withNotification) throws Exception {
        Path data = TestServer.SCORES;
        if (!withNotification) {
            data = Files.createTempFile("scores", ".txt");
            // A data file with only one score line holds no notification for the server to answer
            // with.
            Files.write(data, List.of("score|player-7|You|Classic|0|10"));
        }
        server = TestServer.start(application, "player-7", data);
        return Robolectric.buildService(AdsService.class).create();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void startSchedulesTheChecksAndPostsTheServersNotification() throws Exception {
        long now = System.currentTimeMillis();
        startService(true);

        // The repeating check is the alarm whose interval is AdsService.DURATION; its first
        // trigger must fall within 900 s (15 minutes) after an hour divisible by 6, and no later
        // than one DURATION plus those 900 s from now.
        ShadowAlarmManager.ScheduledAlarm check = alarms().stream().filter(a -> a.interval == AdsService.DURATION).findFirst().get();
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(check.triggerAtTime);
        assertEquals(0, first.get(Calendar.HOUR_OF_DAY) % 6);
        assertTrue(first.get(Calendar.MINUTE) * 60 + first.get(Calendar.SECOND) < 900);
        assertTrue(check.triggerAtTime >= now - 1000 && check.triggerAtTime < now + AdsService.DURATION + 900 * 1000);
        // A second alarm repeats every three hours, 3 * 60 * 60 * 1000 ms.
        assertTrue(alarms().stream().anyMatch(a -> a.interval == 3 * 60 * 60 * 1000));

        // The check runs on a background thread, so the test polls until the notification manager
        // holds one notification.
        waitFor(() -> shadowOf(notifications).size() == 1);
        // The notification is posted under the id from the server's record, and its title, text
        // and tap target come from the same record.
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Weekend tournament", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play this weekend and win double points.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("http://localhost:8080/tournament", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        waitFor(() -> server.getTrackedActions().containsAll(List.of(GATracker.ACTION_APP_START, GATracker.ACTION_NOTIFY_SERVICE_START)));
    }

    @Test
    public void noNotificationOnTheServerPostsNothing() throws Exception {
        startService(false);

        // With nothing to wait for, the test idles the looper for half a second so that any check
        // can finish, then expects nothing posted.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theMarketBuildSchedulesNothing() throws Exception {
        AFServerLib.EXTENT_MARKET = true;
        startService(false);

        // With the flag set, create schedules no alarm and registers no receiver.
        assertTrue(alarms().isEmpty());
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void theStopOldBroadcastStopsTheVersion1Service() throws Exception {
        ComponentName oldService = new ComponentName("com.example.game", "com.galtalix.market.OldAdsService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(oldService);
        // The older service is registered under the ADS_SERVICE action and started, so the stop
        // broadcast has a running service to stop.
        shadowOf(application.getPackageManager()).addIntentFilterForService(oldService, new IntentFilter("com.galtalix.market.ADS_SERVICE"));
        application.startService(new Intent().setComponent(oldService));
        startService(false);

        application.sendBroadcast(new Intent("com.galtalix.afservicelib.ACTION_STOP_OLD_SERVICE"));
        // Registered receivers run on the main looper, so it is idled before checking which
        // service was stopped.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(oldService, shadowOf(application).getNextStoppedService().getComponent());
    }

    @Test
    public void destroyUnregistersBothReceivers() throws Exception {
        ServiceController<AdsService> service = startService(false);
        // create registers two receivers, and destroy must unregister both.
        assertEquals(2, shadowOf(application).getRegisteredReceivers().size());

        service.destroy();

        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }
}
