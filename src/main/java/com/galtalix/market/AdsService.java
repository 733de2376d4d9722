/*
 * Runs in the background and arranges two repeating broadcasts: one every six hours that triggers
 * notification checks, and one every three hours that stops other services answering a fixed
 * action. onCreate starts the server library and its tracking, registers both receivers, schedules
 * both alarms and fires one check at once. onDestroy unregisters the receivers and cancels the
 * alarms by building equal PendingIntents. When AFServerLib.EXTENT_MARKET is set, onCreate returns
 * after tracking, leaving the receivers and the alarm manager null, and the null checks in
 * onDestroy allow for that.
 */
package com.galtalix.market;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.GATracker;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class AdsService extends Service {
    public static final String ACTION_CHECK_NOTIFICATIONS = "com.galtalix.afservicelib.ACTION_CHECK_NOTIFICATIONS";
    private static final String ACTION_STOP_OLD_SERVICE = "com.galtalix.afservicelib.ACTION_STOP_OLD_SERVICE";
    // 6 hours
    public static final int DURATION = 1000 * 60 * 60 * 6;
    private static final int DURATION_3HOUR = 1000 * 60 * 60 * 3;

    private AlarmManager am;
    private AdsAlarmReceiver receiver;
    private StopOldServiceReceiver oldServiceReceiver;

    /**
     * Returning null means the service cannot be bound and runs only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class StopOldServiceReceiver extends BroadcastReceiver {
        /**
         * Resolves every service that answers the implicit action and stops each one by explicit
         * component. Returns true if at least one stopService call reported a running service
         * stopped, and false when nothing matches or nothing was running.
         */
        private boolean  stopOldService(Context context) {
            // version 1
            PackageManager pm = context.getPackageManager() ;
            Intent implicitIntent = new Intent("com.galtalix.market.ADS_SERVICE") ;
            List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent, 0);
            boolean isStopped = false;
            if (resolveInfos != null){
                for (int n = 0; n < resolveInfos.size(); n++) {
                    ResolveInfo resolveInfo = resolveInfos.get(n) ;
                    String packageName = resolveInfo.serviceInfo.packageName ;
                    String className   = resolveInfo.serviceInfo.name ;
                    ComponentName component = new ComponentName(packageName, className);
                    Intent intent = new Intent();
                    intent.setComponent(component);
                    if (context.stopService(intent)) {
                        isStopped = true;
                    }
                }
            }
            return isStopped;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_STOP_OLD_SERVICE.equals(action)) {
                if (stopOldService(context)) {
                    Log.d("AdsService", "Service version 1 stopped");
                } else {
                    Log.d("AdsService", "Service ver.1 not found");
                }
            }
        }
    }

    @Override
    public void onCreate() {
        try {
            AFServerLib.init(getApplicationContext());
            AFServerLib.getInstance().trackAppStart();
            AFServerLib.getInstance().trackEvent(GATracker.ACTION_NOTIFY_SERVICE_START);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if(AFServerLib.EXTENT_MARKET) {
                return;
            }

            receiver = new AdsAlarmReceiver();
            registerReceiver(receiver, new IntentFilter(AdsService.ACTION_CHECK_NOTIFICATIONS));
            oldServiceReceiver = new StopOldServiceReceiver();
            registerReceiver(oldServiceReceiver, new IntentFilter(AdsService.ACTION_STOP_OLD_SERVICE));

            // Both PendingIntents use request code 0 but have different actions, so the system
            // keeps them apart. FLAG_UPDATE_CURRENT reuses an existing match, which lets onDestroy
            // rebuild equal ones to cancel.
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_CHECK_NOTIFICATIONS), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent senderStopOld = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_STOP_OLD_SERVICE), PendingIntent.FLAG_UPDATE_CURRENT);

            Random random = new Random(System.currentTimeMillis());
            Calendar now =  Calendar.getInstance();
            // The first check goes to the next 6-hour mark counted from today's midnight. With now
            // at 13:20, the loop adds 6, 12 and 18 hours and stops at 18:00.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // The counter caps the loop at 11 steps; past that, the start time falls back to the
            // current time.
            int alarm_counter = 0;
            while(cal.before(now)) {
                cal.add(Calendar.HOUR_OF_DAY, 6);
                alarm_counter++;
                if(alarm_counter > 10)
                    break;
            }
            if(alarm_counter > 10)
                cal = Calendar.getInstance();
            // Adds 0 to 899 seconds of jitter, so an 18:00 mark becomes some time before 18:15,
            // which spreads the checks over a quarter hour.
            cal.add(Calendar.SECOND, random.nextInt(900));
            Log.i("AFServerLib", "first task schedule at " + cal.getTime().toString());

            am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), DURATION, sender);

            // The stop alarm starts right away and repeats every three hours.
            am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), DURATION_3HOUR, senderStopOld);

            // trigger an immediate check
            try {sendBroadcast(new Intent(ACTION_CHECK_NOTIFICATIONS));} catch (Exception e) {e.printStackTrace();}
        } catch (Exception ext) {
            ext.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering a receiver that was never registered throws, so the null checks cover
            // the early return in onCreate.
            if(receiver != null) unregisterReceiver(receiver);
            if(oldServiceReceiver != null) unregisterReceiver(oldServiceReceiver);
            if(am != null) {
                am.cancel(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_CHECK_NOTIFICATIONS), PendingIntent.FLAG_UPDATE_CURRENT));
                am.cancel(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_STOP_OLD_SERVICE), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        catch (Exception ext) {
            ext.printStackTrace();
        }
    }
}
