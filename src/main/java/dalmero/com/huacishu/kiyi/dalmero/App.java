/*
 * Application subclass that, on start, stores itself in a static field, runs two reflection steps
 * on hidden framework classes, sets up Sentry error reporting with the stored username, builds the
 * Evernote session singleton and turns on WebView cookies. It also offers static helpers over one
 * private preferences file named "setting". The token getter and the Sentry setup read that file,
 * and the two setters write to it. Every helper reaches the file through the static field, so none
 * of them works until onCreate has assigned it.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;

import com.evernote.client.android.EvernoteSession;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.UserBuilder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
    /**
     * Assigned in onCreate. The static preference helpers dereference it, so calling them any
     * earlier throws a NullPointerException.
     */
    static public App shared;

    // 是否使用OSS
    public static final boolean useOSS = true;
    public static final String SYBJ_DIR_NAME = "sybj";
    public static final String TAG_PREFIX = "KY_";

    // 不支持关联的笔记本
    public static final boolean SUPPORT_APP_LINKED_NOTEBOOKS = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be assigned before setUpSentry runs, because that method reads preferences
        // through this static field.
        shared = this;

        closeAndroidPDialog();

        //sentry!
        setUpSentry();

        // Set up the Evernote singleton
        setupEvernote();

        // 允许WebView读取某些Cookie
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Each reflection block has its own try, so if the first fails (class or constructor absent)
     * the second still runs. Failures are only printed. The second block gets the current
     * ActivityThread from its static method and sets that object's mHiddenApiWarningShown field to
     * true.
     */
    private void closeAndroidPDialog(){
        // 解决Android P 反射问题
        Class aClass = null;
        try {
            aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // The receiver is null because currentActivityThread is a static method.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public File getExternalSybjDirFile() {
        return new File(Environment.getExternalStorageDirectory(), SYBJ_DIR_NAME);
    }

    public String getKYOauthToken() {
        SharedPreferences sharedPref = getSharedPreferences();
        // Returns null when nothing has been stored under ky_oauth_token, for example before
        // setStringDefault has written it.
        return sharedPref.getString("ky_oauth_token", null);
    }

    private void setUpSentry() {
        // Debug builds report to the debug project and release builds (DEBUG false) to the release
        // project.
        String sentryDsn = BuildConfig.DEBUG ?
                "https://SENTRY_DEBUG_KEY@sentry.io/SENTRY_DEBUG_PROJECT_ID" :
                "https://SENTRY_RELEASE_KEY@sentry.io/SENTRY_RELEASE_PROJECT_ID";
        Sentry.init(sentryDsn, new AndroidSentryClientFactory(getApplicationContext()));

        SharedPreferences sharedPref = getSharedPreferences();
        String username = sharedPref.getString("ky_username", null);
        // A missing username is only logged. The user is still set below, with a null username.
        if(username == null) {
            Log.e(TAG_PREFIX, "未找到username,Sentry未设置username");
        }

        try {
            Sentry.getContext().setUser(new UserBuilder().setUsername(username).build());
        } catch (Exception e) {
            Log.e(TAG_PREFIX, "Sentry username 设置失败:" + e.getLocalizedMessage());
        }
    }

    private void setupEvernote() {
        // Set up the Evernote singleton
        final String CONSUMER_KEY = "EVERNOTE_CONSUMER_KEY";
        final String CONSUMER_SECRET = "EVERNOTE_CONSUMER_SECRET";
        // Debug builds use the Evernote sandbox and release builds use production. asSingleton
        // makes this session the shared instance that later Evernote calls use.
        EvernoteSession.EvernoteService EVERNOTE_SERVICE = BuildConfig.DEBUG ?
                EvernoteSession.EvernoteService.SANDBOX :
                EvernoteSession.EvernoteService.PRODUCTION;

        new EvernoteSession.Builder(this)
                .setEvernoteService(EVERNOTE_SERVICE)
                .setSupportAppLinkedNotebooks(SUPPORT_APP_LINKED_NOTEBOOKS)
                .setForceAuthenticationInThirdPartyApp(true)
                // 使用简体中文
                .setLocale(Locale.SIMPLIFIED_CHINESE)
                .build(CONSUMER_KEY, CONSUMER_SECRET)
                .asSingleton();
    }

    public static SharedPreferences getSharedPreferences() {
        // Every call opens the same private "setting" file, so all the helpers share one store.
        return shared.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    static public void setStringDefault(String key, String str) {
        SharedPreferences sharedPref = App.getSharedPreferences();

        SharedPreferences.Editor edit = sharedPref.edit();
        // The literal key "json" is handled specially. str is parsed as a JSON object and each
        // top-level entry is stored as its own string preference. For example,
        // {"token":"a","username":"b"} writes token=a and username=b, and nothing is stored under
        // "json" itself.
        if (key.contentEquals("json")) {
            // {"token":"ValUeString","username":"anotherstring"}
            JSONObject dictionary;
            try {
                dictionary = new JSONObject(str);

                for (Iterator iterator = dictionary.keys(); iterator.hasNext(); ) {
                    String key_str = (String) iterator.next();
                    String value_str = dictionary.getString(key_str);

                    edit.putString(key_str, value_str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG_PREFIX, "setStringDefault:" + e);
                // On malformed JSON the method returns before apply. Entries already put into the
                // editor are dropped and nothing is written.
                return;
            }
        } else {
            edit.putString(key, str);
        }

        // apply writes to disk in the background, but readers in this process see the new values
        // at once.
        edit.apply();
    }

    public static void setBoolDefault(String key, boolean boolValue) {
        SharedPreferences sharedPref = App.getSharedPreferences();

        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putBoolean(key, boolValue);

        edit.apply();
    }

    /**
     * Stays null until the first isRunningTest call, which fills it once and caches the result for
     * every later call.
     */
    private static AtomicBoolean bool_isRunningTest;

    /**
     * Determines if the app is running Espresso tests.
     *
     * @return true when tests are currently running Espresso.
     */
    public static synchronized boolean isRunningTest() {
        // synchronized stops two threads from both running the class lookup. The result is true
        // only when the Espresso class can be loaded.
        if (null == bool_isRunningTest) {
            boolean istest = false;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                istest = true;
            } catch (ClassNotFoundException e) {
                // ignore
            }

            bool_isRunningTest = new AtomicBoolean(istest);
        }

        return bool_isRunningTest.get();
    }
}
