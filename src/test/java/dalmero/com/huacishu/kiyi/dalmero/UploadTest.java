/*
 * Drives the page's upload_locals link end to end against one MockWebServer that answers both the
 * STS request and the bucket's PUTs. Each upload test writes two local pictures, queues the STS
 * answer followed by the bucket's answers, signs in and taps the link. It then reads the results
 * from the progress or error dialog, from the last script run in the WebView, and from the
 * requests the server received. Two further tests call OSSUploader.getErrorMessage and LightOSS
 * directly. Each test signs in with its own token so that no cached credentials carry over between
 * tests.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import static dalmero.com.huacishu.kiyi.dalmero.Servers.await;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.grantStorage;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.signIn;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.start;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.sts;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.sdk.android.oss.ServiceException;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss.LightOSS;
import dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss.OSSUploader;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * sts() points both the endpoint and the bucket at this server's own port, so the credential
     * request and every PUT land here and take its queued answers in order.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity main;

    @After
    public void stop() throws Exception {
        // Shutting down after each test frees the port and drops any answers still queued.
        server.shutdown();
    }

    /** The page's upload_locals for keys, with the bucket's answers after the STS answer. */
    private void upload(String token, boolean paid, String keys, MockResponse... bucket) throws Exception {
        // The main activity is built first, so the tap below has a WebView and a WebViewClient to
        // go through.
        main = start();
        grantStorage();
        // The page's keys name these files: a.jpg holds 2000 zero bytes and b.jpg holds 3000.
        File sybj = new File(Environment.getExternalStorageDirectory(), "sybj");
        sybj.mkdirs();
        Files.write(new File(sybj, "a.jpg").toPath(), new byte[2000]);
        Files.write(new File(sybj, "b.jpg").toPath(), new byte[3000]);
        // The STS answer goes first in the queue because the app fetches credentials before any
        // PUT; paid becomes oss_is_on in that answer.
        server.enqueue(sts(server, paid));
        for (MockResponse answer : bucket) {
            server.enqueue(answer);
        }
        signIn(server, token);
        // The keys are a JSON array, so they are encoded before going into the link; for example
        // ["a.jpg"] becomes %5B%22a.jpg%22%5D.
        tap(main, "dalmero://upload_locals?keys=" + URLEncoder.encode(keys, "UTF-8"));
    }

    /**
     * The app reports the end of a batch by evaluating script in the page, so the last evaluated
     * script shows whether the page was reloaded.
     */
    private String lastScript() {
        return shadowOf(main.webView).getLastEvaluatedJavascript();
    }

    /**
     * Both the progress dialog and the error dialog are the most recently created dialog at the
     * moment they are read.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void thePaidPlanUploadsEachKeyInOrderThenReloadsThePage() throws Exception {
        MockResponse ok = new MockResponse().setBody("{\"status_code\":200}");
        upload("batch-paid", true, "[\"a.jpg\",\"b.jpg\"]", ok, ok);
        await(() -> "reloadOSSWeb()".equals(lastScript()));
        // The first request taken is the STS request, which is skipped so the next two are the
        // PUTs, in the order of the keys.
        server.takeRequest();
        assertEquals("PUT /sybj/u1/a.jpg HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("PUT /sybj/u1/b.jpg HTTP/1.1", server.takeRequest().getRequestLine());
        // The title counts finished files over all files, so two keys give 2/2.
        assertEquals("2/2", dialog().getTitleView().getText().toString());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void aRefusedCallbackStopsTheBatchWithItsReason() throws Exception {
        // A 203 reply whose XML message carries the callback's status_code, here 445.
        upload("batch-unpaid", false, "[\"a.jpg\",\"b.jpg\"]", new MockResponse().setResponseCode(203).setBody("<?xml version=\"1.0\"?><Error><Code>CallbackFailed</Code>"
                + "<Message>Callback server answered 400: {\"status_code\":445}</Message><RequestId>r</RequestId></Error>"));
        await(() -> dialog() != null && dialog().getTitleView().getText().toString().equals("上传遇到问题"));
        assertEquals("数据同步服务已过期", dialog().getContentView().getText().toString());
        assertEquals("reloadOSSWeb()", lastScript());
        // Only two requests arrive, the STS request and the PUT for a.jpg, so b.jpg was never sent
        // after the refusal.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void stopCancelsTheBatchWithoutAnError() throws Exception {
        // NO_RESPONSE leaves the PUT unanswered, so the upload stays in progress until it is
        // stopped.
        upload("batch-stop", true, "[\"a.jpg\"]", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // A request count of 2 means the PUT has reached the server, so the stop below hits a
        // running upload.
        await(() -> dialog() != null && dialog().isShowing() && server.getRequestCount() == 2);
        Dialog progress = dialog();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> "reloadOSSWeb()".equals(lastScript()));
        // The progress dialog is still the latest dialog, so no error dialog followed the stop.
        assertEquals(progress, dialog());
    }

    @Test
    public void keysThatAreNotAJsonArrayFail() throws Exception {
        // The failure appears during the tap itself, so no await is needed; a count of 0 shows
        // that not even the STS request was made.
        upload("batch-bad", true, "a.jpg");
        assertEquals("内容上传失败", dialog().getTitleView().getText().toString());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void errorMessagesReadTheCodeInA203Reply() {
        // Each case pairs a status_code inside a 203 reply's message with the text it should give.
        String[][] cases = {{"444", "存储容量不足"}, {"445", "数据同步服务已过期"}, {"-1", "网络不稳定，请重试"}};
        for (String[] c : cases) {
            String raw = "<Error><Message>{\"status_code\":" + c[0] + "}</Message></Error>";
            assertEquals(c[1], OSSUploader.getErrorMessage(new ServiceException(203, "m", "CallbackFailed", "r", "h", raw)));
        }
        // A reply other than 203 gives its raw body unchanged.
        assertEquals("<Error>denied</Error>", OSSUploader.getErrorMessage(new ServiceException(403, "m", "AccessDenied", "r", "h", "<Error>denied</Error>")));
        assertNull(OSSUploader.getErrorMessage(null));
    }

    @Test
    public void credentialsAreReusedUntilTheyAreDue() throws Exception {
        start();
        signIn(server, "cache-token");
        // The first STS answer expired one millisecond ago; the second is good for an hour.
        server.enqueue(sts(server, false, System.currentTimeMillis() - 1));
        server.enqueue(sts(server, false));
        // The first call gets the expired credentials, the second fetches again because they are
        // due, and the third reuses the fresh ones, which makes 2 requests.
        new LightOSS().get_unsafe();
        new LightOSS().get_unsafe();
        new LightOSS().get_unsafe();
        assertEquals(2, server.getRequestCount());
    }
}
