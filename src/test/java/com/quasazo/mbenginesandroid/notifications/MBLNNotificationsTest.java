/*
 * Follows a local notification from request to screen. InvokeDelayedNotification and
 * CancelAllNotifications each start MBLNService, which runService runs by hand. The service
 * schedules or cancels alarms, and a fired alarm goes to MBLNAlarmReceiver, which posts a
 * notification with a custom layout. The receiver tests skip the service and call onReceive with
 * hand-built intents.
 */
package com.quasazo.mbenginesandroid.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quasazo.host.UnityHost;
import com.quasazo.mbenginesandroid.MBUtility;
import com.quasazo.mbenginesandroid.R;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MBLNNotificationsTest {
    private Application app;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void startTheGame() {
        UnityHost.launch();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void schedulesShowsAndCancelsNotifications() {
        // Taken before scheduling, so a 60 second delay must fire between now + 60000 ms and the
        // time after scheduling + 60000 ms.
        long now = System.currentTimeMillis();
        // the service stops after each request and is created again for the next one
        MBUtility.InvokeDelayedNotification(60, "Bear", "Come and play", false);
        runService();
        MBUtility.InvokeDelayedNotification(120, "Cub", "New hats", false);
        runService();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ScheduledAlarm first = scheduled.get(0);
        // Alarms use wall-clock wake-up time; request codes count up from 0, one per scheduled
        // notification, so the two pending intents stay distinct.
        assertEquals(AlarmManager.RTC_WAKEUP, first.type);
        assertTrue(first.triggerAtTime >= now + 60_000 && first.triggerAtTime <= System.currentTimeMillis() + 60_000);
        assertEquals(0, shadowOf(first.operation).getRequestCode());
        assertEquals(1, shadowOf(scheduled.get(1).operation).getRequestCode());

        // Firing only queues the broadcast; idling the main looper delivers it to the receiver.
        alarms.fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        // The first notification is posted under id 0.
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Bear", shown.tickerText.toString());
        // Built on the left-to-right custom layout with title and text bound to its views, the
        // notification icon, auto-cancel, and a tap that opens the Unity activity.
        assertEquals(R.layout.view_custom, shown.contentView.getLayoutId());
        assertEquals("Bear", text(shown, R.id.tv_custom_title));
        assertEquals("Come and play", text(shown, R.id.tv_custom_content));
        assertEquals(R.drawable.icon_notification, shown.icon);
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The argument matches the two requests made; once the service runs, both alarms and the
        // posted notification are gone.
        MBUtility.CancelAllNotifications(2);
        runService();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void rightToLeftNotificationsUseTheMirroredLayout() {
        // The RTL extra swaps in the mirrored layout, whose title view has the same id.
        new MBLNAlarmReceiver().onReceive(app, alarm(UnityPlayerNativeActivity.class.getName()).putExtra(MBNotificationsConsts.LN_IS_RTL, true));
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals(R.layout.view_custom_rtl, shown.contentView.getLayoutId());
        assertEquals("Bear", text(shown, R.id.tv_custom_title));
    }

    @Test
    public void foreignActionsAndUnknownClassesPostNothing() {
        // A foreign action and a class name that does not exist both post nothing.
        new MBLNAlarmReceiver().onReceive(app, alarm(UnityPlayerNativeActivity.class.getName()).setAction("other"));
        new MBLNAlarmReceiver().onReceive(app, alarm("com.unity3d.player.Missing"));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Builds what an alarm delivers: the receiver's action, the activity class to open, the title
     * and the text.
     */
    private static Intent alarm(String className) {
        return new Intent(MBNotificationsConsts.LN_ALARM_ACTION)
                .putExtra(MBNotificationsConsts.LN_CLASS, className)
                .putExtra(MBNotificationsConsts.LN_TITLE, "Bear")
                .putExtra(MBNotificationsConsts.LN_CONTENT, "Come and play");
    }

    /**
     * Takes the next service intent the app started, checks it targets MBLNService, and runs one
     * create, handle, destroy cycle on it.
     */
    private void runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MBLNService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(MBLNService.class, intent).create().handleIntent().destroy();
    }

    /**
     * Inflates the notification's remote views in the app context and reads the text of one view.
     */
    private String text(Notification notification, int id) {
        View view = notification.contentView.apply(app, null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
