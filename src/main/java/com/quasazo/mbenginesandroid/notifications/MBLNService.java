package com.quasazo.mbenginesandroid.notifications;

import static com.quasazo.mbenginesandroid.notifications.MBNotificationsConsts.*;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

public class MBLNService extends IntentService {

    private AlarmManager mAlarmManager;
    private int mRequestID;

    public MBLNService() {
        super(LN_Service_Name);
    }

    @Override
    public void onCreate() {
        // As soon as the service gets created, get
        // the reference to the AlarmManager & the saved RequestID.
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The counter is kept in preferences, as the service stops after its work and is
        // recreated for the next request.
        mRequestID = getSharedPreferences(LN_Service_Name, MODE_PRIVATE).getInt(LN_REQUEST_IDS, 0);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null) {

            // Presence of the key alone selects cancel mode; its boolean value is not read.
            boolean isCancel = extras.containsKey(LN_IS_CANCEL_ALL);
            if (isCancel) {
                /**
                 * If user wants to cancel all the pending notifications.
                 * Cancel all alarms & clear all triggered notifications.
                 */
                int totalCount = extras.getInt(LN_TOTAL_COUNT);
                PendingIntent alarmPendingIntent;

                // Rebuilds an intent matching each scheduled one (same component, action and
                // request code) so AlarmManager finds and cancels it; extras don't take part in
                // the match.
                for (int i = 0; i < totalCount; i++) {
                    Intent alarmIntent = new Intent(this, MBLNAlarmReceiver.class);
                    alarmIntent.setAction(LN_ALARM_ACTION);
                    alarmPendingIntent = PendingIntent.getBroadcast(this, i, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mAlarmManager.cancel(alarmPendingIntent);
                }

                // Clear all notifications triggered!
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Also removes notifications that already fired, not just pending alarms.
                notificationManager.cancelAll();

                // Reset request ID
                mRequestID = 0;

            } else {
                /**
                 * If user is simply scheduling an alarm for a notification.
                 * We first create an Intent for Broadcast Receiver & then
                 * schedule an AlarmManager alarm to trigger the broadcast when
                 * this alarm goes off.
                 */
                String classname = extras.getString(LN_CLASS);
                String title = extras.getString(LN_TITLE);
                String content = extras.getString(LN_CONTENT);
                long timeDelay = extras.getLong(LN_TIME_DELAY);
                boolean isRightToLeft = extras.getBoolean(LN_IS_RTL, false);

                Intent alarmIntent = new Intent(this, MBLNAlarmReceiver.class);
                alarmIntent.setAction(LN_ALARM_ACTION);

                // Post-increment hands out 0, 1, 2, ... which matches the range the cancel loop
                // walks.
                int requestID = mRequestID++;
                alarmIntent.putExtra(LN_TITLE, title);
                alarmIntent.putExtra(LN_CONTENT, content);
                alarmIntent.putExtra(LN_CLASS, classname);
                alarmIntent.putExtra(LN_REQUEST_IDS, requestID);
                alarmIntent.putExtra(LN_IS_RTL, isRightToLeft);

                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, requestID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP wakes the device at the given wall-clock time.
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, timeDelay, alarmPendingIntent);
            }
            getSharedPreferences(LN_Service_Name, MODE_PRIVATE).edit().putInt(LN_REQUEST_IDS, mRequestID).apply();
        }
    }
}
