/*
 * Schedules a daily, inexact, repeating wake-up alarm at a random hour. When the alarm broadcast
 * arrives, this receiver starts an immediate backup through AutoBackupService. scheduleBackup
 * picks the first run time, and createBackupIntent builds the broadcast PendingIntent that points
 * back at this receiver.
 */
package eu.ralsaren.pantheonra.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.util.DateUtil;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Random;

public class BackupAlarmReceiver extends BroadcastReceiver {

    public static void scheduleBackup(){
        Context context = PantheonRAApplication.instance;
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // nextInt(14) yields 0 to 13, so the hour falls between 7 and 20.
        int ran = new Random().nextInt(14)+7;
        Log.debug("BackupAlarmReceiver", "Setting up alarm for Auto Backup");
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour changes; minutes and seconds keep their current values. For example, at
        // 15:40 with ran = 9 the time becomes 09:40 today, which has passed, so a day is added.
        calendar.set(Calendar.HOUR_OF_DAY, ran);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        Log.debug("BackupAlarmReceiver", "Time for Auto Backup :" + DateUtil.formatDateTime(calendar.getTime()) + " + every 24 hours");
        PendingIntent pi = createBackupIntent(context);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AutoBackupService.startBackup(context);
    }

    private static PendingIntent createBackupIntent(Context context) {
        // With a fixed request code and FLAG_UPDATE_CURRENT, repeated calls yield a matching
        // PendingIntent, so AlarmManager replaces the earlier alarm instead of adding another.
        int requestCode = 1011;
        Intent intent = new Intent(context, BackupAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }
}
