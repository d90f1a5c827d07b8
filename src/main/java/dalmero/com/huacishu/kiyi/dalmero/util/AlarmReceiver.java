/*
 * Reacts to broadcasts and reminds the user about reviews. After a boot-completed broadcast it
 * calls NotificationScheduler.setReminder again. On any other broadcast it asks a server for
 * today's review count, using the stored account token. check reads that token from App's shared
 * preferences, hands the network call and JSON parsing to MyThread.doInBg, and posts the
 * notification back through MyThread.doInUIThread; the notification opens MainActivity and is
 * posted only when the count is non-zero.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dalmero.com.huacishu.kiyi.dalmero.App;
import dalmero.com.huacishu.kiyi.dalmero.MainActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    final static String TAG = "KY_AlarmReceiver";
    /**
     * Preference key for the account token; CmdHandler removes this same key on logout, so check
     * stops querying until a new value is stored.
     */
    final static String KEY_KY_OAUTH_TOKEN = "ky_oauth_token";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context is only logged; neither branch below runs.
        if(context == null){
            Log.v(TAG,"onReceive content is null");
        }else if(intent.getAction()!=null && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)){
            Log.v(TAG,"onReceive: BOOT_COMPLETED");
            NotificationScheduler.setReminder(context, false);
        }else{
            check(context);
        }

    }

    public static void check(final Context context) {
        Log.v(TAG,"准备检查今日复习任务");
        final String url = "https://api.vocab-app.example/users/today_rev_count/";
        String key = App.getSharedPreferences().getString(KEY_KY_OAUTH_TOKEN, null);
        // With no stored token no request is built or sent.
        if(key == null) {
            Log.e(TAG, "不存在KEY_KY_OAUTH_TOKEN");
        }else{
            final Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization","Token "+key)
                    .build();
            final OkHttpClient client = new OkHttpClient();
            Log.v(TAG,"准备开启线程");
            MyThread.doInBg(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.v(TAG,"线程已开启");
                        // execute is synchronous and blocks the thread running this runnable until
                        // the response arrives.
                        Response response = client.newCall(request).execute();
                        String html = response.body().string();
                        JSONObject jsonObject = new JSONObject(html);
                        // getInt throws if "count" is absent or not a number; the catch below
                        // turns that, like any network or parse failure, into a single log line.
                        final int count = jsonObject.getInt("count");
                        Log.v(TAG,"获取到数量："+count);
                        // A count of zero posts nothing; a count of 3 posts a notification whose
                        // text is "3项".
                        if(count!=0){
                            Log.v(TAG,"准备切换到主线程");
                            MyThread.doInUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    final String name = "今日有需要复习的内容";
                                    NotificationScheduler.showNotification(context, MainActivity.class,name,count+"项");
                                }
                            });
                        }

                    } catch (Exception e) {
                        Log.e(TAG,"查询今日复习内容失败:"+e.getLocalizedMessage());
                    }
                }
            });

        }
    }
}
