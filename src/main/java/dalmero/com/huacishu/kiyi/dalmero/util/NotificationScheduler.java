/*
 * Schedules a daily repeating alarm that broadcasts to the receiver class in cls, and builds the
 * notification that can then be shown. setReminder first calls cancelReminder, then enables the
 * receiver component and registers an inexact daily alarm. cancelReminder disables the component
 * and cancels the matching PendingIntent. Both methods build that PendingIntent from the same
 * request code, target class and flags, which is what lets a cancel find the earlier alarm. On API
 * 26+, createNotificationChannel must have run before showNotification, since the builder posts to
 * CHANNEL_ID.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;

import dalmero.com.huacishu.kiyi.dalmero.R;

public class NotificationScheduler {
    private static final String TAG = "KY_NotiScheduler";

    private static final int DAILY_REMINDER_REQUEST_CODE = 10087;
    private static final String CHANNEL_ID = "c10087";

    /**
     * This field is public and mutable, so reassigning it changes the receiver that both
     * setReminder and cancelReminder target. The two calls must see the same value for a cancel to
     * match.
     */
    public static Class cls = AlarmReceiver.class;

    public static void setReminder(Context context, boolean _debug) {
        // Cancelling first leaves only one alarm under this request code, whatever was scheduled
        // before.
        cancelReminder(context);

        Calendar calendar = Calendar.getInstance();

        Calendar setcalendar = Calendar.getInstance();
        if(_debug){
            //开启10分钟后的通知
            setcalendar.add(Calendar.MINUTE, 10);
            Log.v(TAG, "debug 很快将收到提醒");
        }else{
            // In normal mode the time is today at 7:00, with a random minute from 0 to 50 and a
            // random second from 0 to 50, for example 7:23:41. Milliseconds keep the current
            // value.
            setcalendar.set(Calendar.HOUR_OF_DAY, 7);
            setcalendar.set(Calendar.MINUTE, randInt(0, 50));
            setcalendar.set(Calendar.SECOND, randInt(0, 50));
        }
        // If that time has already passed, it moves to the next day: at 9:00 a target of 7:23
        // becomes 7:23 tomorrow. Debug times are ten minutes ahead of a calendar taken earlier, so
        // they are never moved.
        if (setcalendar.before(calendar)) {
            Log.v(TAG, "被调整到明天");
            setcalendar.add(Calendar.DATE, 1);
        }

        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent intent1 = new Intent(context, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                DAILY_REMINDER_REQUEST_CODE, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An inexact repeating alarm lets the system shift delivery to batch alarms. The first
        // firing and each daily repeat may therefore drift from the chosen time.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, setcalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void cancelReminder(Context context) {
        Log.v(TAG, "cancelReminder");
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        Intent intent1 = new Intent(context, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                DAILY_REMINDER_REQUEST_CODE, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void showNotification(Context context, Class<?> cls, String title, String content) {
        Log.v(TAG, "showNotification：" + title);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = new Intent(context, cls);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //使用TaskStackBuilder创建backstack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        //添加该intent的所有父级intents到该stack
        stackBuilder.addParentStack(cls);

        //添加intent到stack顶部
        stackBuilder.addNextIntent(notificationIntent);

        // This reuses the alarm's request code, but for an activity PendingIntent built from the
        // back stack, not the broadcast one. The same number is also the notification id, so each
        // call replaces the previous notification.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                DAILY_REMINDER_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);


        android.support.v4.app.NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher_background)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(DAILY_REMINDER_REQUEST_CODE, builder.build());
    }

    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "今日复习任务提醒";
            String description = "";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static int randInt(int minVal, int maxVal){
        // The upper bound of nextInt is exclusive, so adding 1 makes maxVal reachable: randInt(0,
        // 50) yields 0 to 50 inclusive.
        return ThreadLocalRandom.current().nextInt(minVal, maxVal + 1);
    }

}
