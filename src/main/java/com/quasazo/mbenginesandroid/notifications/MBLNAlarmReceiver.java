/*
 * Turns an alarm broadcast scheduled by MBLNService into a visible notification. handleIntent
 * ignores any action other than LN_ALARM_ACTION, reads title, text, target activity name, request
 * ID and RTL flag from the extras, and resolves the activity class by name. It then builds the tap
 * PendingIntent and a custom RemoteViews layout, and posts the notification under the request ID.
 */
package com.quasazo.mbenginesandroid.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.quasazo.mbenginesandroid.R;

public class MBLNAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }

    /**
     * Builds and shows the notification described by the alarm intent.
     */
    private void handleIntent(Context context, Intent intent) {

        String action = intent.getAction();

        // Intents with any other action, or with no extras, return without showing anything.
        if (MBNotificationsConsts.LN_ALARM_ACTION.equals(action)) {

            Bundle extras = intent.getExtras();

            if (extras != null) {

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String classname = extras.getString(MBNotificationsConsts.LN_CLASS);
                String contentTitle = extras.getString(MBNotificationsConsts.LN_TITLE);
                String contentText = extras.getString(MBNotificationsConsts.LN_CONTENT);
                // A missing ID reads as 0; it serves as both the PendingIntent request code and
                // the notification ID, so a repeat of the same ID replaces the earlier
                // notification.
                int requestID = extras.getInt(MBNotificationsConsts.LN_REQUEST_IDS);
                boolean isRTL = extras.getBoolean(MBNotificationsConsts.LN_IS_RTL, false);

                // Get the class and package from its string representation.
                Class<?> notificationClass = null;
                try {
                    // Names written with slashes, such as com/a/B, become com.a.B so that
                    // Class.forName can resolve them.
                    String fullName = classname.replace('/', '.');
                    notificationClass = Class.forName(fullName);
                } catch (ClassNotFoundException e) {
                    Log.e("MBLNAlarmReceiver", "Class " + classname + " not found.");
                    e.printStackTrace();
                    // Without a resolvable class there is no activity to open, so no notification
                    // is posted.
                    return;
                }

                // Intent that will be triggered when the notification is clicked.
                Intent notIntent = new Intent(context, notificationClass);
                // If the target activity is already at the top of its task, it is reused instead
                // of a new instance being started.
                notIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with this request code but
                // replaces its extras with those of notIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                /**
                 * Inflate a custom RemoteView
                 */
                RemoteViews view_custom;
                if (!isRTL)
                    view_custom = new RemoteViews(context.getPackageName(), R.layout.view_custom);
                else
                    view_custom = new RemoteViews(context.getPackageName(), R.layout.view_custom_rtl);
                view_custom.setImageViewResource(R.id.custom_icon, R.drawable.icon_notificaiton_large);
                view_custom.setTextViewText(R.id.tv_custom_title, contentTitle);
                view_custom.setTextViewText(R.id.tv_custom_content, contentText);

                /**
                 * Notifications builder
                 */

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context);

                // DEFAULT_ALL asks for the default sound, vibration and lights, and auto-cancel
                // removes the notification once it is tapped.
                builder
                        .setCustomContentView(view_custom)
                        .setContentIntent(contentIntent)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setTicker(contentTitle)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis());

                // Finally, pop up the notification !
                notificationManager.notify(requestID, builder.build());
            }
        }
    }
}
