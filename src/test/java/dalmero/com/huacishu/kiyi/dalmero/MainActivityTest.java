/*
 * Starts the main activity and checks that it loads the server page from the build config and,
 * once that page finishes, hands the app's version name to it through evaluated JavaScript.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsThePageAndGivesItTheVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals(BuildConfig.SERVER_URL, webView.getLastLoadedUrl());

        // The version is only pushed when the page finishes, so the test calls onPageFinished
        // itself.
        webView.getWebViewClient().onPageFinished(activity.webView, BuildConfig.SERVER_URL);
        assertTrue(webView.getLastEvaluatedJavascript().contains("'version_name', '1.0.37'"));
    }
}
