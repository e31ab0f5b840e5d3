package com.quasazo.mbenginesandroid.notifications;

import static com.quasazo.mbenginesandroid.notifications.MBNotificationsConsts.*;

import android.content.Context;
import android.content.Intent;

public class MBLNController {

    private Context mContext;

    public MBLNController(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Schedules alarms for each notification.
     * @param delayInSeconds - delay from current time when notification should appear
     */
    public void invokeDelayedNotification(long delayInSeconds, String title, String content, boolean isRightToLeft) {
        // Scheduling goes through the service, which assigns the request id and sets the alarm.
        Intent lnServiceIntent = new Intent(mContext, MBLNService.class);

        lnServiceIntent.putExtra(LN_TITLE, title);
        lnServiceIntent.putExtra(LN_CONTENT, content);
        // Passing 'String' as a replacement of 'Class'
        lnServiceIntent.putExtra(LN_CLASS, "com.unity3d.player.UnityPlayerNativeActivity");
        // Stored as an absolute wall-clock time for RTC_WAKEUP, e.g. a delay of 30 adds 30000 ms
        // to now.
        lnServiceIntent.putExtra(LN_TIME_DELAY, System.currentTimeMillis() + (delayInSeconds * 1000));
        lnServiceIntent.putExtra(LN_IS_RTL, isRightToLeft);

        mContext.startService(lnServiceIntent);
    }

    /**
     * Cancels all the pending notifications.
     * @param totalNotifications - total number of all the pending notifications.
     */
    // Get the total count from where you're calling this method.
    // Caller must keep a count of all triggered notifications & should send them for cancellation.
    public void cancelAllNotifications(int totalNotifications) {
        // Cancelling can only reach alarms whose request ids fall in 0..totalNotifications-1.
        Intent lnServiceIntent = new Intent(mContext, MBLNService.class);
        lnServiceIntent.putExtra(LN_IS_CANCEL_ALL, true);
        lnServiceIntent.putExtra(LN_TOTAL_COUNT, totalNotifications);
        mContext.startService(lnServiceIntent);
    }
}
