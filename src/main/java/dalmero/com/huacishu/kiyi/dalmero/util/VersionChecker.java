/*
 * Checks a remote JSON document for a newer build and warns about old Android releases. check
 * fetches the document on a background thread through MyThread.doInBg and passes the parsed object
 * to handleVersion on the UI thread. handleVersion compares android.version with
 * BuildConfig.VERSION_CODE and, for a newer remote version, shows a dialog. The dialog either
 * opens download_url through openLink or records an opt-out for that version in the
 * "version_check" preferences. lowerVersionCheck separately shows a notice on systems below
 * Android 7.0, keeping its flag in App's shared preferences.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import dalmero.com.huacishu.kiyi.dalmero.App;
import dalmero.com.huacishu.kiyi.dalmero.BuildConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Compares the version in a remote JSON file with the built-in version code and prompts the user
 * once for each newer version unless they opted out.
 */
public class VersionChecker {
    static final String TAG = "KY_VersionChecker";
    Activity context;
    /**
     * Holds one boolean opt-out flag per remote version code, under keys built by createKey.
     */
    SharedPreferences preferences;
    public VersionChecker(Activity context){
        this.context=context;
        this.preferences = context.getSharedPreferences("version_check", Context.MODE_PRIVATE);
    }
    /**
     * Any failure is logged and shows nothing: network errors, a body that is not JSON, or a parse
     * error. The body is parsed whatever the HTTP status, so an error page with a non-JSON body
     * ends up in the log.
     */
    public void check(String url){
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();

        MyThread.doInBg(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    String jsonData = response.body().string();
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // The dialog must be built on the UI thread, so only the parsed object crosses
                    // back from the background thread.
                    MyThread.doInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handleVersion(jsonObject);
                        }
                    });


                }catch (Exception e){
                    Log.e(TAG,"更新检查失败："+e);
                }

            }
        });
    }

    /**
     * Can be called from any thread, because the toast is always posted to the UI thread.
     */
    private void safe_toast(final String message){
        MyThread.doInUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,message,Toast.LENGTH_LONG).show();
            }
        }) ;
    }
    private void handleVersion(JSONObject jsonObject){
        int current_version=BuildConfig.VERSION_CODE;
        int latest_version;
        String download_url;
        try {
             // Expects a shape like {"android":{"version":12,"download_url":"..."}}. A missing
             // "android" object or a missing key throws, which is logged, and the method returns
             // with no dialog.
             JSONObject androidObject=jsonObject.getJSONObject("android");
             latest_version= androidObject.getInt("version");
            download_url=androidObject.getString("download_url");
        }catch (Exception e){
            Log.e(TAG,"解析Version失败:"+e);
            return;
        }


        Log.v(TAG,"current_version:"+current_version+",latest_version:"+latest_version);
        // A remote version equal to or older than the built-in one shows nothing.
        if (current_version<latest_version){
            // The opt-out is per version. If the user dismissed version 12, key
            // not_reminder_version_12 is true. When the remote later reports 13, the key differs,
            // so the dialog appears again.
            if (isNotReminder(latest_version)){
                return;
            }


            // "不再提示" stores the opt-out only for latest_version.
            new MaterialDialog.Builder(context)
                    .title("版本过低")
                    .content("当前版本过低，部分功能可能无法正常使用，请及时更新(*\uFF9F\u0414\uFF9F*)\u00A0")
                    .positiveText("下载更新")
                    .negativeText("不再提示")
                    .onPositive((dialog1, which) ->
                            VersionChecker.openLink(context, download_url))
                    .onNegative((dialog12, which) -> setNotReminder(latest_version))
                    .show();
        }
    }

    /**
     * apply() stores the flag asynchronously, so it is not yet on disk when this returns.
     */
    private void setNotReminder(int version){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(createKey(version),true);
        editor.apply();
    }


    private boolean isNotReminder(int version){
        return preferences.getBoolean(createKey(version),false);
    }

    /**
     * For version 12 this gives "not_reminder_version_12".
     */
    private String createKey(int version){
        return "not_reminder_version_"+version;
    }
    /**
     * Resolves the implicit VIEW intent before launching it. If no app handles it, an error dialog
     * shows the link. If startActivity throws, the same dialog shows the URL with the exception
     * text appended.
     */
    public static void openLink(Context context, String url){
        Intent implicit =
                new Intent(Intent.ACTION_VIEW,Uri.parse(url));

        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = implicit.resolveActivity(packageManager);
        if (componentName == null) {
            onLinkOpenError(context,url);

        } else {
            try {
                context.startActivity(implicit);
            }catch (Exception ex){
                onLinkOpenError(context,url+ex);
            }


        }

    }
    /**
     * Builds a MaterialDialog, so the context must be able to show dialogs, such as an Activity.
     */
    private static void onLinkOpenError(Context context, String link) {
        new MaterialDialog.Builder(context)
                .title("下载打开链接失败")
                .content(link)
                .positiveText("确定")
                .show();
    }

    /**
     * Acts only below API 24 (Android 7.0). The flag is set before the dialog is built, so the
     * notice is spent whether or not the user taps the button. Later calls that find the flag
     * return early.
     */
    public void lowerVersionCheck(){
        int oSVersion = Build.VERSION.SDK_INT;
        if(oSVersion<Build.VERSION_CODES.N){
            String key="sys_version_readead";
            boolean isToasted=App.getSharedPreferences().getBoolean(key,false);
            Log.v(TAG,"系统版本过低："+isToasted);

            if(!isToasted){
                App.setBoolDefault(key,true);
            }else {
                return;
            }
            new MaterialDialog.Builder(context)
                    .title("提示")
                    .content("拾忆笔记部分功能需要Android 7.0及以上系统支持，在您的设备上部分功能可能无法正常使用")
                    .positiveText("已了解，不再提示")
                    .show();
        }
    }
}
