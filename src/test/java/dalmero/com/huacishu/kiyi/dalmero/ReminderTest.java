/*
 * Checks the daily review reminder: the setting switch that enables a receiver and a repeating
 * wake-up alarm, re-arming after boot, and the alarm's backend check, which posts a notification
 * only when there is something to review. Alarms and notifications are read from Robolectric's
 * shadows of the system services held in the fields. The backend is a mock https server, reached
 * with the signed-in token.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import static dalmero.com.huacishu.kiyi.dalmero.Servers.await;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.https;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.start;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;

import java.util.Calendar;

import dalmero.com.huacishu.kiyi.dalmero.util.AlarmReceiver;
import dalmero.com.huacishu.kiyi.dalmero.util.NotificationScheduler;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the alarm service, used to peek at or pop what the code scheduled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void advancedSettingSwitchesADailyMorningReminder() {
        MainActivity main = start();
        tap(main, "dalmero://advanced_setting");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The setting screen is built from the intent the advanced_setting command started; the
        // switch starts off.
        Switch reminder = Robolectric.buildActivity(SettingActivity.class, intent).setup().get().findViewById(R.id.reminderSwitch);
        assertFalse(reminder.isChecked());

        reminder.performClick();
        ComponentName receiver = new ComponentName(app, AlarmReceiver.class);
        // Turning the switch on enables the receiver component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        // The next trigger is in the 7 o'clock hour, with minute and second each at most 50, and
        // falls within the coming 24 hours.
        assertTrue(at.get(Calendar.MINUTE) <= 50 && at.get(Calendar.SECOND) <= 50);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

        Switch reopened = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.reminderSwitch);
        // A fresh screen shows the switch on, so the choice is persisted; turning it off disables
        // the receiver and cancels the alarm.
        assertTrue(reopened.isChecked());
        reopened.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootReArmsTheReminder() {
        NotificationScheduler.setReminder(app, false);
        // Pops the next queued alarm so the peek below sees what the boot broadcast scheduled.
        alarms.getNextScheduledAlarm();
        // A boot broadcast schedules the daily alarm again.
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void alarmNotifiesTodaysReviewCountWhenThereIsAny() throws Exception {
        start();
        try (MockWebServer backend = https()) {
            App.setStringDefault("ky_oauth_token", "t1");
            backend.enqueue(new MockResponse().setBody("{\"count\": 3}"));
            // An ordinary alarm broadcast sends the saved token to the backend and reads the count
            // asynchronously, so the test waits for the notification.
            new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
            await(() -> shadowOf(notifications).size() == 1);
            assertEquals("Token t1", backend.takeRequest().getHeader("Authorization"));
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("c10087", notification.getChannelId());
            assertEquals("今日有需要复习的内容", notification.extras.getString(Notification.EXTRA_TITLE));
            // The title says there is something to review today, and the text is the count with
            // the 项 suffix, here 3项; tapping the notification opens the main activity.
            assertEquals("3项", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

            notifications.cancelAll();
            backend.enqueue(new MockResponse().setBody("{\"count\": 0}"));
            new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
            await(() -> backend.getRequestCount() == 2);
            // A count of 0 posts nothing; the sleep and the extra wait give a late notification
            // the chance to appear before the check.
            Thread.sleep(300);
            await(() -> true);
            assertEquals(0, shadowOf(notifications).size());

            App.setStringDefault("ky_oauth_token", null);
            // With no token the backend is not called at all, so the count stays at 2.
            new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
            Thread.sleep(300);
            assertEquals(2, backend.getRequestCount());
        }
    }
}
