package dalmero.com.huacishu.kiyi.dalmero;

import static dalmero.com.huacishu.kiyi.dalmero.Servers.await;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.https;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.request;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.start;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.client.android.EvernoteSession;

import java.io.File;
import java.nio.file.Files;

import dalmero.com.huacishu.kiyi.dalmero.util.ENDownloadUtil;
import dalmero.com.huacishu.kiyi.dalmero.util.WebViewClient4Evernote;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EvernoteTest {
    /**
     * One paragraph and one image whose URL lies under shard s1, the shard the links' noteStoreUrl
     * names.
     */
    private static final String NOTE = "<html><body><p>第一条</p><img src=\"https://www.evernote.com/shard/s1/res/r1\"></body></html>";

    /**
     * Builds a dalmero link for command with the token and guid, plus the URL-encoded note store
     * and web API prefix of shard s1.
     */
    private static String noteLink(String command, String token, String guid) {
        return "dalmero://" + command + "?token=" + token + "&noteStoreUrl=https%3A%2F%2Fwww.evernote.com%2Fshard%2Fs1%2Fnotestore"
                + "&noteGuid=" + guid + "&innerLink=x&webApiUrlPrefix=https%3A%2F%2Fwww.evernote.com%2Fshard%2Fs1%2F&edamUserId=1";
    }

    /**
     * Taps the link and builds the PreviewActivity from the intent MainActivity started, running
     * its setup.
     */
    private static PreviewActivity preview(MainActivity main, String link) {
        tap(main, link);
        return Robolectric.buildActivity(PreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void linkToEnReturnsTheCallbacksCodeOrCancelsWithoutAVerifier() throws Exception {
        MainActivity main = start();
        try (MockWebServer backend = new MockWebServer()) {
            backend.enqueue(new MockResponse().setResponseCode(200));
            String cb = backend.url("/evernote/callback/").toString();
            // The first round carries a verifier and the second none; both open OAuthActivity with
            // request code 10086 and hand its result code back to MainActivity.
            for (String verifier : new String[]{"&oauth_verifier=v1", ""}) {
                tap(main, "dalmero://link_to_en?link=https%3A%2F%2Fwww.evernote.com%2FOAuth.action&cb=" + cb);
                ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
                assertEquals(10086, started.requestCode);
                OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, started.intent).setup().get();
                assertEquals("https://www.evernote.com/OAuth.action", shadowOf(oauth.webView).getLastLoadedUrl());

                // The client takes over the callback URL instead of loading it.
                assertTrue(shadowOf(oauth.webView).getWebViewClient().shouldOverrideUrlLoading(oauth.webView, request(cb + "?oauth_token=a" + verifier)));
                await(oauth::isFinishing);
                shadowOf(main).receiveResult(started.intent, shadowOf(oauth).getResultCode(), null);
            }
            // Only the round with a verifier reached the backend, and only its result reloaded the
            // page, so the round without one ended cancelled.
            assertEquals("/evernote/callback/?oauth_token=a&oauth_verifier=v1", backend.takeRequest().getPath());
            assertEquals(1, backend.getRequestCount());
            assertEquals(1, shadowOf(main.webView).getReloadInvocations());
        }
    }

    @Test
    public void enSdkPopSignsInAndShowsTheNoteWithItsResources() throws Exception {
        MainActivity main = start();
        try (MockWebServer evernote = https()) {
            evernote.enqueue(new MockResponse().setBody(NOTE));
            evernote.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody("png"));
            // The link's token S!!s1%3AU!!1 becomes S=s1:U=1, as the next assertion shows: %3A is
            // decoded to a colon and each !! is turned into =.
            PreviewActivity preview = preview(main, noteLink("en_sdk_pop", "S!!s1%3AU!!1", "g1"));
            assertEquals("S=s1:U=1", EvernoteSession.getInstance().getAuthenticationResult().getAuthToken());
            // The loading dialog is up while the note downloads.
            MaterialDialog loading = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("正在载入...", loading.getContentView().getText().toString());

            // The note arrives later, so the test waits for loadDataWithBaseURL.
            await(() -> shadowOf(preview.webView).getLastLoadDataWithBaseURL() != null);
            String html = shadowOf(preview.webView).getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains("<body><p>第一条</p><img src=\"https://www.evernote.com/shard/s1/res/r1\"></body>"));
            assertTrue(html.startsWith("<!DOCTYPE html>"));
            // The first queued response served the note at /shard/s1/note/g1.
            assertEquals("/shard/s1/note/g1", evernote.takeRequest().getPath());

            WebView webView = preview.webView;
            assertTrue(shadowOf(webView).getWebViewClient() instanceof WebViewClient4Evernote);
            // A resource URL from the note is fetched with the session token as an auth cookie and
            // served with its content type.
            WebResourceResponse resource = shadowOf(webView).getWebViewClient()
                    .shouldInterceptRequest(webView, request("https://www.evernote.com/shard/s1/res/r1"));
            assertEquals("image/png", resource.getMimeType());
            assertEquals("auth=S=s1:U=1", evernote.takeRequest().getHeader("Cookie"));
        }
    }

    @Test
    public void aMissingNoteOrAnotherCodeShowsWhatWentWrong() throws Exception {
        MainActivity main = start();
        try (MockWebServer evernote = https()) {
            // 404 then 500, served to the two previews in turn.
            evernote.enqueue(new MockResponse().setResponseCode(404));
            evernote.enqueue(new MockResponse().setResponseCode(500));
            preview(main, noteLink("en_sdk_pop", "A", "gone"));
            // A 404 shows the missing-note title and message.
            await(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().equals("笔记不存在"));
            assertEquals("该笔记已删除或不属于所连接到的账户",
                    ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

            // another token signs the first one out
            preview(main, noteLink("en_sdk_pop", "B", "broken"));
            // The token B is kept as given.
            assertEquals("B", EvernoteSession.getInstance().getAuthenticationResult().getAuthToken());
            // Any other failing code shows the download-error title with the code in the message.
            await(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().equals("下载笔记时发生了错误"));
            assertEquals("错误代码：500", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        }
    }

    @Test
    public void downloadEnHtmlWritesTheNoteAndTellsThePageOrShowsTheError() throws Exception {
        MainActivity main = start();
        try (MockWebServer evernote = https()) {
            // The first tap meets a 404 and shows the same missing-note dialog as a preview does.
            evernote.enqueue(new MockResponse().setResponseCode(404));
            tap(main, noteLink("download_en_html", "S!!s1", "gone"));
            await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().equals("笔记不存在"));
            evernote.enqueue(new MockResponse().setBody(NOTE));
            tap(main, noteLink("download_en_html", "S!!s1", "g2"));
            // A downloaded note is written as its guid plus .html in the app's files folder.
            File file = new File(main.getFilesDir(), "g2.html");
            await(() -> shadowOf(main.webView).getLastEvaluatedJavascript() != null);
            // The page learns of it through onDownloadENHtml, with the file's absolute path as a
            // quoted JSON string.
            assertEquals("onDownloadENHtml(" + JSONObject.quote(file.getAbsolutePath()) + ")", shadowOf(main.webView).getLastEvaluatedJavascript());
            assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<p>第一条</p>"));
        }
    }

    @Test
    public void evernoteUrlsInThePageComeThroughTheSession() throws Exception {
        MainActivity main = start();
        try (MockWebServer evernote = https()) {
            // Sets up the session directly, without a link tap.
            ENDownloadUtil.authorizeEn(main, "S=s1", "https://www.evernote.com/shard/s1/notestore", "https://www.evernote.com/shard/s1/", 1, false);
            evernote.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody("png"));
            evernote.enqueue(new MockResponse().setResponseCode(404));
            WebView webView = main.webView;
            // A resource URL on app.yinxiang.com also goes through the session and comes back with
            // its content type.
            WebResourceResponse found = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("https://app.yinxiang.com/res/r1"));
            assertEquals("image/png", found.getMimeType());
            // A 404 gives null, which leaves the WebView to load the request itself.
            assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("https://www.evernote.com/res/r2")));
        }
    }
}
