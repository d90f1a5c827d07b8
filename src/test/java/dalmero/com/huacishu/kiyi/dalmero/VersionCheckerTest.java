/*
 * Checks VersionChecker against a server that plays the vendor's latest-version endpoint, and
 * checks the notice it shows on old Android versions. The tests treat 37 as the installed version:
 * 38 and 39 ask for an update, while 37, 12 and a body without an android entry show nothing. A
 * dialog counts as new only if it is a different instance from the latest dialog before the check.
 * Declining an update silences only that version.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import static dalmero.com.huacishu.kiyi.dalmero.Servers.await;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.os.Build;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dalmero.com.huacishu.kiyi.dalmero.util.VersionChecker;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    private final MockWebServer vendor = new MockWebServer();
    private MainActivity main;

    /** Runs a check against a served body; the dialog on top afterwards. */
    private Dialog check(String body) throws Exception {
        vendor.enqueue(new MockResponse().setBody(body));
        int requests = vendor.getRequestCount();
        new VersionChecker(main).check(vendor.url("/latest_version/").toString());
        await(() -> vendor.getRequestCount() > requests);
        // The answer is handled off the main thread, so the test waits briefly. It then idles the
        // main looper once more so that any dialog posted from that thread gets shown.
        Thread.sleep(300);
        await(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    private static String version(int version) {
        // Only the android entry's version and download_url are served.
        return "{\"android\":{\"version\":" + version + ",\"download_url\":\"https://example.com/app.apk\"}}";
    }

    @Test
    public void aNewerVersionAsksUntilDeclinedForThatVersion() throws Exception {
        main = start();
        MaterialDialog asked = (MaterialDialog) check(version(38));
        assertEquals("版本过低", asked.getTitleView().getText().toString());
        assertEquals("下载更新", asked.getActionButton(DialogAction.POSITIVE).getText().toString());
        asked.getActionButton(DialogAction.NEGATIVE).performClick();

        // The same dialog instance comes back, so declining 38 stops the app asking about 38
        // again.
        assertSame(asked, check(version(38)));
        MaterialDialog later = (MaterialDialog) check(version(39));
        assertEquals("版本过低", later.getTitleView().getText().toString());
        vendor.shutdown();
    }

    @Test
    public void theSameOrAnOlderVersionOrAnotherBodyShowsNothing() throws Exception {
        main = start();
        // This is whatever dialog start left as the latest, possibly null; each check must leave
        // it unchanged.
        Dialog before = ShadowDialog.getLatestDialog();
        assertSame(before, check(version(37)));
        assertSame(before, check(version(12)));
        assertSame(before, check("{\"ios\":{\"version\":99}}"));
        vendor.shutdown();
    }

    @Test
    public void belowAndroid7ANoticeShowsOnce() {
        main = start();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M, one level below Android 7; the finally block puts the real value
        // back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            new VersionChecker(main).lowerVersionCheck();
            MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("提示", notice.getTitleView().getText().toString());
            new VersionChecker(main).lowerVersionCheck();
            // The second call shows no new dialog, so the notice appears only once.
            assertSame(notice, ShadowDialog.getLatestDialog());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
