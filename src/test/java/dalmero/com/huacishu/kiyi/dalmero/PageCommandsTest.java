package dalmero.com.huacishu.kiyi.dalmero;

import static dalmero.com.huacishu.kiyi.dalmero.Servers.request;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.start;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {
    @Test
    public void openLinkHandsTheLinkToABrowserOrSaysNoneCan() {
        MainActivity activity = start();
        ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");
        // Registers an activity that views https links so the package manager can resolve the
        // first link.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        // The link arrives URL-encoded in the query and is decoded before it goes into the view
        // intent.
        assertTrue(tap(activity, "dalmero://open_link?link=https%3A%2F%2Fexample.com%2Fa"));
        Intent viewed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals("https://example.com/a", viewed.getDataString());

        tap(activity, "dalmero://open_link?link=nothing%3Ahere");
        // Idles the main looper so posted dialog work runs before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("打开链接失败", dialog.getTitleView().getText().toString());
        // No activity takes the nothing: scheme, so the failure dialog quotes the decoded link.
        assertEquals("未能检测到可接收该链接的应用程序:nothing:here", dialog.getContentView().getText().toString());
    }

    @Test
    public void previewLoadsTheLinkBehindALoadingDialogAndBlocksOtherSchemes() {
        MainActivity main = start();
        tap(main, "dalmero://preview?link=https%3A%2F%2Fexample.com%2F");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The preview screen is built from the intent the tap started, which carries the decoded
        // link.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertEquals("https://example.com/", shadowOf(preview.webView).getLastLoadedUrl());
        MaterialDialog loading = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在载入...", loading.getContentView().getText().toString());

        WebViewClient client = shadowOf(preview.webView).getWebViewClient();
        client.onPageFinished(preview.webView, "https://example.com/");
        // Finishing the page dismisses the loading dialog.
        assertFalse(loading.isShowing());
        assertFalse(client.shouldOverrideUrlLoading(preview.webView, request("https://example.com/next")));
        assertTrue(client.shouldOverrideUrlLoading(preview.webView, request("intent://example.com/")));
    }

    @Test
    public void setStringDefaultStoresOneKeyOrEveryPairOfAJsonObject() {
        MainActivity activity = start();
        SharedPreferences setting = App.getSharedPreferences();
        tap(activity, "dalmero://set_string_default?key=theme&value=dark");
        // With key json, the value is parsed as a JSON object and each pair is stored under its
        // own key.
        tap(activity, "dalmero://set_string_default?key=json&value=%7B%22ky_username%22%3A%22li%22%2C%22ky_user_id%22%3A%227%22%7D");
        assertEquals("dark", setting.getString("theme", null));
        assertEquals("li", setting.getString("ky_username", null));
        assertEquals("7", setting.getString("ky_user_id", null));

        // The object is cut short, so it doesn't parse, and not even its first complete pair, a,
        // is stored.
        tap(activity, "dalmero://set_string_default?key=json&value=%7B%22a%22%3A%221%22%2C%22b");
        assertNull(setting.getString("a", null));
    }

    @Test
    public void userLogoutRemovesTheUserAndNothingElse() {
        MainActivity activity = start();
        tap(activity, "dalmero://set_string_default?key=json&value=%7B%22ky_oauth_token%22%3A%22t%22%2C%22ky_username%22%3A%22li%22"
                + "%2C%22ky_user_id%22%3A%227%22%2C%22sts_point%22%3A%22https%3A%2F%2Fx%2F%22%7D");
        tap(activity, "dalmero://user_logout");
        SharedPreferences setting = App.getSharedPreferences();
        assertNull(setting.getString("ky_oauth_token", null));
        assertNull(setting.getString("ky_username", null));
        assertNull(setting.getString("ky_user_id", null));
        // sts_point was set by the same command but survives the logout.
        assertEquals("https://x/", setting.getString("sts_point", null));
    }

    @Test
    public void clearPreviewCacheIsTakenAndDoesNothing() {
        MainActivity activity = start();
        assertTrue(tap(activity, "dalmero://clear_preview_cache"));
        shadowOf(Looper.getMainLooper()).idle();
        // The command is handled (true), yet it starts no activity and writes no preference.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(App.getSharedPreferences().getAll().isEmpty());
    }
}
