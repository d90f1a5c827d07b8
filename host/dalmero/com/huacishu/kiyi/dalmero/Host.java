/*
 * Drives the app under Robolectric from a script of lines and prints everything the app shows. run
 * sets up storage, a browser activity and preference listeners, launches the app, then for each
 * line calls perform and then settle. settle idles the main looper and waits for the app's
 * threads. On each round it calls activities to start or close activities and pass results, and
 * report to print new dialogs, permission requests, toasts, notifications and alarms. It ends with
 * scanFiles to print file changes. HostWebView replaces WebView's shadow so scripts and loads are
 * printed and page-finished callbacks arrive through the main looper. The activity stack, request
 * codes and everything already printed stay in fields from one line to the next.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The app's host: plays Android around the app under Robolectric (not a test). Creates the
 * Application and MainActivity, then takes one line at a time from the file named by -Dhost.lines
 * and prints what the app showed since the line before. README lists the lines it takes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.HostWebView.class)
public class Host {
    /**
     * The Robolectric application the app runs in; every system service, package manager and
     * preference file the host reads comes from it.
     */
    private final Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
    /**
     * Controllers of the open activities in start order; the last one is the top that lines act
     * on, and activities removes finished ones from the end.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Request code each activity was opened with, keyed by the activity instance; the launch
     * activity gets -1, so no result is handed back when it closes.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * Stored in dialogs for a dialog last seen closed, so report prints its closing only once.
     */
    private static final String CLOSED = "";
    /**
     * Text last printed for each dialog, or CLOSED; report compares against it and prints only
     * changes.
     */
    private final Map<Dialog, String> dialogs = new HashMap<>();
    /**
     * Fingerprint of each file under the watched folders at the last scan, sorted by path so the
     * changes print in path order.
     */
    private final Map<String, Long> files = new TreeMap<>();
    // preferences hold their listeners weakly
    private final List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();
    /**
     * Threads alive before the app started; settle never waits on these.
     */
    private Set<Thread> ownThreads;
    /**
     * The last permission request already printed or answered, compared by identity so each
     * request is announced once.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * How many toasts and notifications were already printed; report prints only those past these
     * counts.
     */
    private int toasts, notifications;
    /**
     * The alarm listing printed last, so alarms print only when the scheduled set changes.
     */
    private String alarms = "";
    /**
     * Picture handed to the app when it asks for the camera or the gallery; until an image line
     * sets it, such requests are cancelled.
     */
    private File image;

    /** Prints each script, answers its callback as a page function that returns nothing, and
     * reports each load finished to the client, as the engine does. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The shadow records the script first, so its last evaluated script stays readable.
            super.evaluateJavascript(script, callback);
            System.out.println("js: " + script);
            if (callback != null) {
                // Posted rather than called, so the callback runs only when settle idles the main
                // looper, after evaluateJavascript has returned.
                onMain(() -> callback.onReceiveValue("null"));
            }
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded by the shadow first, so the last loaded URL already names this page when
            // onPageFinished runs.
            super.loadUrl(url);
            System.out.println("load: " + url);
            finished(url);
        }

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            System.out.println("load html: " + data);
            // The base URL stands as the finished page's address.
            finished(baseUrl);
        }

        @Implementation
        @Override
        protected void reload() {
            super.reload();
            System.out.println("reload: " + getLastLoadedUrl());
            // A reload reports the last loaded URL as finished again.
            finished(getLastLoadedUrl());
        }

        /**
         * Posts onPageFinished to the main looper; the client is read when the post runs, so a
         * client set after the load still gets it, and with no client nothing happens.
         */
        private void finished(String url) {
            onMain(() -> {
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageFinished(webView(), url);
                }
            });
        }

        private WebView webView() {
            // The shadow keeps its WebView in the private field realWebView, read here by
            // reflection.
            return (WebView) ReflectionHelpers.getField(this, "realWebView");
        }

        private static void onMain(Runnable runnable) {
            // Each post joins the main looper's queue; nothing runs until settle idles it.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Robolectric's own shadow resolves any host name here, which makes the OSS SDK take a name
     * for an IP and refuse it: like Android, only literal addresses are numeric. Registered for
     * the host and the tests in robolectric.properties.
     */
    @Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
    public static class NumericAddresses {
        @Implementation
        protected static java.net.InetAddress parseNumericAddressNoThrow(String address) {
            try {
                return address.matches("\\d{1,3}(\\.\\d{1,3}){3}|\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*]?")
                        ? java.net.InetAddress.getByName(address) : null;
            } catch (java.net.UnknownHostException e) {
                // A string that fits the pattern but isn't a valid address counts as not numeric
                // either.
                return null;
            }
        }
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("host.card") != null) { // the card keeps its files between starts
            // Points external storage, and with it the sybj folder, at that directory.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("host.card")));
        }
        // Storage is reported mounted so the app may write to the card.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageManager pm = app.getPackageManager();
        // A fake browser with a VIEW filter for http and https, so such intents resolve and
        // activities prints them as opened in the browser.
        ComponentName browser = new ComponentName("host.browser", "host.browser.Browser");
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(browser, filter);
        // Prints each change in these three preference files with the key and its new value, or
        // null once the key is removed.
        for (String name : new String[]{"setting", "version_check", "evernote.preferences"}) {
            SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (prefs, key) -> System.out.println("pref " + name + ": " + key + " = " + prefs.getAll().get(key));
            listeners.add(listener);
            app.getSharedPreferences(name, 0).registerOnSharedPreferenceChangeListener(listener);
        }
        // Snapshot taken before the app runs, so settle can tell the app's threads from those
        // already running.
        ownThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Records the starting files without printing, so the first settle prints only what the
        // app wrote.
        scanFiles(false);

        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== start");
        // No caller and request code -1: nothing is paused, and no result goes back when the main
        // screen closes.
        open(launch, null, -1);
        // Lets the first page load and the start-up work finish before any line runs.
        settle();
        String path = System.getProperty("host.lines");
        // Without -Dhost.lines the host only starts the app and settles.
        List<String> lines = path == null ? new ArrayList<>() : Files.readAllLines(Paths.get(path));
        for (String line : lines) {
            // Blank lines and lines starting with # are skipped without printing.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("== " + line);
            try {
                // A failing line is printed and the run goes on; settle still runs after it.
                perform(line.trim());
            } catch (Exception e) {
                System.out.println("host: " + e);
            }
            settle();
        }
    }

    /**
     * Carries out one script line against the top activity. The first word picks the action and
     * its argument is everything after the first space; a line matching no action is taken as a
     * URL typed into the page.
     */
    private void perform(String line) throws Exception {
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        Activity top = top();
        if (line.startsWith("fetch ")) {
            WebView webView = webView(top);
            android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
            // Asks the page's client as the WebView would for a subresource; no client, or a null
            // response or data, prints fetched: null.
            WebResourceResponse response = client == null ? null : client.shouldInterceptRequest(webView, request(arg));
            if (response == null || response.getData() == null) {
                System.out.println("fetched: null");
                return;
            }
            byte[] bytes = response.getData().readAllBytes();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the size, so images print their dimensions; for data that isn't an
            // image outWidth stays non-positive and the size is left out.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            System.out.println("fetched: " + response.getMimeType() + ", " + bytes.length + " bytes"
                    + (options.outWidth > 0 ? ", " + options.outWidth + "x" + options.outHeight : ""));
        } else if (line.startsWith("click ")) {
            // Searches the activity's window unless one of its dialogs is showing; the last such
            // dialog in shown order wins.
            View root = top.getWindow().getDecorView();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // A dialog's context may wrap the activity, so it is unwrapped before comparing.
                if (dialog.isShowing() && unwrap(dialog.getContext()) == top) {
                    root = dialog.getWindow().getDecorView();
                }
            }
            // Matches the whole text of a visible TextView: click OK finds a view reading exactly
            // OK.
            View view = find(root, arg);
            if (view == null) {
                System.out.println("host: nothing shows " + arg);
            } else {
                view.performClick();
            }
        } else if (line.equals("grant") || line.equals("deny")) {
            // Answers the top activity's latest request; with none made, request is null, the line
            // throws, and run prints the error.
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, line.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (line.equals("grant")) {
                // Granting also marks the permissions granted for the app, so its later checks see
                // them; deny leaves them as they were.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            // Marks the request answered so report does not announce it again.
            answered = request;
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (line.startsWith("image ")) {
            // Only remembered here; it is used at the next camera or gallery request.
            image = new File(arg).getAbsoluteFile();
        } else if (line.equals("alarm") || line.equals("boot")) {
            ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
            // alarm delivers the saved intent of the next scheduled alarm; boot delivers a fresh
            // BOOT_COMPLETED whether or not an alarm is set.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            Intent intent = line.equals("boot") ? new Intent(Intent.ACTION_BOOT_COMPLETED)
                    : alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
            ComponentName receiver = new ComponentName(app, "dalmero.com.huacishu.kiyi.dalmero.util.AlarmReceiver");
            // Only an explicitly enabled receiver gets the broadcast: the default state counts as
            // off, the same reading SettingActivity gives its switch.
            int state = app.getPackageManager().getComponentEnabledSetting(receiver);
            if (intent == null || state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                System.out.println("host: no " + line + " delivered (" + (intent == null ? "no alarm set" : "receiver disabled") + ")");
                return;
            }
            // The receiver is created by reflection and onReceive is called directly, without any
            // system broadcast.
            System.out.println("host: " + line + " delivered to AlarmReceiver");
            ((BroadcastReceiver) Class.forName(receiver.getClassName()).newInstance()).onReceive(app, intent);
        } else if (line.equals("back")) {
            // Only marks the activity finishing; the next settle closes it and hands its result
            // back.
            top.finish();
        } else {
            WebView webView = webView(top);
            android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
            if (client != null && client.shouldOverrideUrlLoading(webView, request(line))) {
                System.out.println("host: navigation taken by the app");
            } else {
                webView.loadUrl(line);
            }
        }
    }

    /** Waits (at most 30 s) until the app's threads and the main looper are idle, printing as it goes. */
    private void settle() throws Exception {
        // The 30 s cap keeps a thread that never stops from holding the run forever.
        long deadline = System.currentTimeMillis() + 30_000;
        // Counts quiet rounds in a row; four end the wait, and with the 50 ms sleep per round that
        // is at least 200 ms of quiet.
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < deadline) {
            // Runs everything posted to the main looper, HostWebView's callbacks included.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The non-short-circuit | makes report run even when activities already changed
            // something.
            boolean changed = activities() | report();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Thread.State state = thread.getState();
                StackTraceElement[] stack = thread.getStackTrace();
                // A thread in a sleep call counts as busy, but one waiting on a lock or a queue
                // does not, so idle pool threads don't hold up the wait.
                boolean sleeping = state == Thread.State.TIMED_WAITING && stack.length > 0 && stack[0].getMethodName().startsWith("sleep");
                // RenderThread is the host's renderer (NATIVE graphics), not the app's
                busy |= !ownThreads.contains(thread) && !thread.getName().equals("RenderThread")
                        && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED || sleeping);
            }
            // Any busy thread, printed change or pending main-looper message resets the count.
            quiet = busy || changed || !shadowOf(android.os.Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            Thread.sleep(50);
        }
        // Files are compared once per settle, after the app has gone quiet.
        scanFiles(true);
    }

    /** Starts the activities the app asked for (its own for real, the others played), and
     * hands finished ones' results back. */
    private boolean activities() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Takes each start request from the current top; after open the new activity is the top,
        // so any starts it makes during setup are handled in the same loop.
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            changed = true;
            Activity caller = top();
            Intent intent = started.intent;
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                // A chooser is handled as the intent it wraps.
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            ComponentName component = intent.getComponent();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue; // Android's prompt: printed as "permission asked", answered by grant / deny
            } else if (component != null && component.getPackageName().equals(app.getPackageName())) {
                // Activities of the app's own package are built for real and pushed with the
                // caller's request code.
                open(intent, caller, started.requestCode);
            } else if (image == null && (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
                    || Intent.ACTION_GET_CONTENT.equals(intent.getAction()))) {
                // Camera and gallery requests before any image line are answered as if the user
                // backed out.
                System.out.println("host: no picture to give (a line `image FILE` first): backed out");
                result(caller, started.requestCode, Activity.RESULT_CANCELED, null);
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                // The picture's bytes go to the URI the app passed in EXTRA_OUTPUT; the result
                // carries no data intent.
                Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                System.out.println("camera: picture " + image + " to " + output);
                try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                    out.write(Files.readAllBytes(image.toPath()));
                }
                result(caller, started.requestCode, Activity.RESULT_OK, null);
            } else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                System.out.println("gallery: picked " + image);
                // The gallery returns the image as a file URI in the result's data.
                result(caller, started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            } else if (intent.resolveActivity(app.getPackageManager()) != null) {
                // Resolves only through the browser registered in run, for http and https views.
                System.out.println("browser: " + intent.getData());
            } else {
                // Anything else is only printed with its extras.
                System.out.println("start: " + intent + " " + describe(intent));
            }
        }
        // Walks from the top down, so several finishing activities close in one pass, each handing
        // its result to the activity then below it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                changed = true;
                stack.remove(i);
                System.out.println("closed: " + activity.getClass().getSimpleName());
                // Removed before being paused, stopped and destroyed, so top() already means the
                // activity below.
                controller.pause().stop().destroy();
                Integer code = requestCodes.remove(activity);
                // Negative codes, the launch's -1 among them, mark an activity started without
                // asking for a result.
                if (code != null && code >= 0 && !stack.isEmpty()) {
                    result(top(), code, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                if (!stack.isEmpty()) {
                    // The new top is resumed, undoing the pause done in open.
                    stack.get(stack.size() - 1).resume();
                }
            }
        }
        return changed;
    }

    /**
     * Builds the activity from the intent's component class, pushes it and runs its setup, pausing
     * the previous top first when there is a caller. The request code is stored before setup, so
     * an activity that finishes during setup still hands back its result.
     */
    private void open(Intent intent, Activity caller, int requestCode) throws Exception {
        System.out.println("open: " + intent.getComponent().getShortClassName() + " " + describe(intent));
        if (caller != null) {
            stack.get(stack.size() - 1).pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        requestCodes.put(controller.get(), requestCode);
        controller.setup();
    }

    /**
     * Delivers a result by calling the protected onActivityResult through reflection, after
     * printing the request, the result code and any data with its extras.
     */
    private void result(Activity to, int requestCode, int resultCode, Intent data) {
        System.out.println("result to " + to.getClass().getSimpleName() + ": request " + requestCode + ", code " + resultCode
                + (data == null ? "" : ", " + data + " " + describe(data)));
        ReflectionHelpers.callInstanceMethod(Activity.class, to, "onActivityResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data));
    }

    /** Prints dialogs, permission requests, toasts and notifications new since the last look. */
    private boolean report() {
        boolean changed = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            boolean showing = dialog.isShowing();
            // The dialog's visible text: a title Saved and a button OK give " Saved [OK]".
            String text = texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString();
            String before = dialogs.get(dialog);
            // A dialog that opened and closed between two looks is printed once with its text.
            if (before == null && !showing) {
                System.out.println("dialog (shown and closed):" + text);
            } else if (showing && !text.equals(before)) {
                System.out.println("dialog:" + text);
            } else if (!showing && !before.equals(CLOSED)) {
                System.out.println("dialog closed:" + before);
            }
            // Counts as a change only when the stored state moves.
            changed |= !(showing ? text : CLOSED).equals(before);
            dialogs.put(dialog, showing ? text : CLOSED);
        }
        if (!stack.isEmpty()) {
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            // Compared by identity: a request the host just answered, or already printed, stays
            // quiet.
            if (request != null && request != answered) {
                answered = request;
                changed = true;
                System.out.println("permission asked: " + Arrays.toString(request.requestedPermissions) + " (grant / deny)");
            }
        }
        // Only the latest toast's text is printed, even when several appeared since the last look.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Prints the notifications past the count seen last time; min keeps subList in range if
        // the list shrank.
        for (Notification notification : shown.subList(Math.min(notifications, shown.size()), shown.size())) {
            PendingIntent opens = notification.contentIntent;
            System.out.println("notification on " + notification.getChannelId() + ": " + notification.extras.get(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.get(Notification.EXTRA_TEXT)
                    + (opens == null ? "" : ", opens " + shadowOf(opens).getSavedIntent().getComponent().getShortClassName()));
        }
        notifications = shown.size();
        StringBuilder scheduled = new StringBuilder();
        // Lists every scheduled alarm with its type, trigger time and interval; the whole listing
        // prints again when any part changes, and an empty one prints alarm cancelled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
            scheduled.append("alarm set: type ").append(alarm.type).append(" at ").append(new java.util.Date(alarm.triggerAtTime))
                    .append(", every ").append(alarm.interval).append(" ms\n");
        }
        if (!scheduled.toString().equals(alarms)) {
            System.out.print(scheduled.length() == 0 ? "alarm cancelled\n" : scheduled);
            alarms = scheduled.toString();
        }
        return changed;
    }

    /** Prints files written or removed under the app's folders and sybj/. */
    private void scanFiles(boolean print) {
        Map<String, Long> now = new TreeMap<>();
        // Watches the app's files and cache folders and sybj on external storage.
        for (File root : new File[]{app.getFilesDir(), app.getCacheDir(), new File(Environment.getExternalStorageDirectory(), "sybj")}) {
            walk(root, now);
        }
        if (print) {
            for (Map.Entry<String, Long> entry : now.entrySet()) {
                // A new file has no earlier fingerprint, so it prints as written too.
                if (!entry.getValue().equals(files.get(entry.getKey()))) {
                    // The size is read again from disk when printing.
                    System.out.println("file written: " + entry.getKey() + " (" + new File(entry.getKey()).length() + " bytes)");
                }
            }
            for (String gone : files.keySet()) {
                if (!now.containsKey(gone)) {
                    System.out.println("file removed: " + gone);
                }
            }
        }
        // The scan replaces the stored state whether or not it printed.
        files.clear();
        files.putAll(now);
    }

    /**
     * Collects each regular file under file, keyed by path, with lastModified*31 + length as its
     * fingerprint: 1000 ms and 5 bytes give 31005. A root that doesn't exist adds nothing.
     */
    private static void walk(File file, Map<String, Long> into) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                walk(child, into);
            }
        } else if (file.isFile()) {
            into.put(file.getPath(), file.lastModified() * 31 + file.length());
        }
    }

    /**
     * Throws on an empty stack, so callers that can meet one check isEmpty first.
     */
    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Strips context wrappers until reaching an Activity or a context that wraps nothing.
     */
    private static android.content.Context unwrap(android.content.Context context) {
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /**
     * Reads the activity's field named webView by reflection, the field MainActivity declares.
     */
    private static WebView webView(Activity activity) {
        return ReflectionHelpers.getField(activity, "webView");
    }

    /**
     * A main-frame GET with a user gesture and no headers, the shape of a tapped link.
     */
    private static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Extras as space-separated key=value pairs, such as a=1 b=x; empty when there are none.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                text.append(key).append('=').append(intent.getExtras().get(key)).append(' ');
            }
        }
        return text.toString().trim();
    }

    /**
     * Appends each visible TextView's text in tree order, each after a space, in brackets when the
     * view has a click listener; an invisible view hides its whole subtree.
     */
    private static StringBuilder texts(View view, StringBuilder into) {
        if (view.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            into.append(' ').append(view.hasOnClickListeners() ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Depth-first search for the first visible TextView whose whole text equals text.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
