/*
 * Drives the main activity's picture paths through Robolectric with native graphics. It calls the
 * WebView client's request interception directly and serves credentials, objects and reports from
 * mock web servers. Each test starts the activity and queues mock responses in the order the code
 * under test asks for them, then reads the recorded requests back in that same order. Picture
 * sizes are checked by decoding only the bounds and packing width and height into one number. The
 * tests cover cover cropping and public upload, the download cache, card, cached and paid-bucket
 * sources, resized thumbnails, and traffic reporting.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import static dalmero.com.huacishu.kiyi.dalmero.Servers.await;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.cropped;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.https;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.jpeg;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.request;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.signIn;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.start;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.sts;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;

import dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss.OSSDownloader;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {
    /**
     * Used by the tests that sign in; it is shut down after each test so its port and queued
     * responses don't carry into the next.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity main;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private WebResourceResponse fetch(String url) {
        // Goes through shouldInterceptRequest exactly as a page load would, so a null result means
        // the activity supplied no response of its own for that URL.
        return shadowOf(main.webView).getWebViewClient().shouldInterceptRequest(main.webView, request(url));
    }

    /**
     * Serves a real 120x90 JPEG followed by padding zero bytes; the padding makes the body larger
     * without changing what decodes, which the traffic test relies on.
     */
    private MockResponse picture(int padding) throws Exception {
        Buffer body = new Buffer().write(Files.readAllBytes(jpeg(new File(main.getCacheDir(), "p.jpg"), 120, 90).toPath()));
        return new MockResponse().setBody(body.write(new byte[padding]));
    }

    private static int width(byte[] picture) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(picture, 0, picture.length, size);
        // Packs both sides into one number so a single assertion checks both: 120 wide by 90 high
        // gives 120 * 1000 + 90 = 120_090. A height of 1000 or more would spill into the width
        // digits.
        return size.outWidth * 1000 + size.outHeight;
    }

    @Test
    public void customCoverIsCroppedAtTwentyToTwentySevenShrunkAndUploadedPublicly() throws Exception {
        main = start();
        // Responses are served in order: the credential fetch gets the first, and the cover upload
        // gets the empty 200 second.
        server.enqueue(sts(server, false));
        server.enqueue(new MockResponse());
        signIn(server, "cover-token");
        tap(main, "dalmero://custom_cover");
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The crop screen is given a 1600x1200 source, and its result code and intent are handed
        // back to the main activity.
        Activity cropScreen = cropped(crop.intent, Uri.fromFile(jpeg(new File(main.getCacheDir(), "g.jpg"), 1600, 1200)));
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        // The upload finishes asynchronously, so the test waits until the page has been told the
        // cover URL before reading requests.
        await(() -> String.valueOf(shadowOf(main.webView).getLastEvaluatedJavascript()).startsWith("setCover"));
        // The first recorded request is the credential fetch; the second is the upload.
        server.takeRequest();
        RecordedRequest put = server.takeRequest();
        assertTrue(put.getPath().matches("/cover/\\d+\\.jpg"));
        assertEquals("public-read", put.getHeader("x-oss-object-acl"));
        // 222 wide by 300 high is a 20:27 frame: 222 * 27 / 20 = 299.7, which rounds to 300.
        assertEquals(222_300, width(put.getBody().readByteArray()));
        // The page is given the object's address on the mock bucket, built from its host, port and
        // the uploaded path.
        assertEquals("setCover('http://localhost:" + server.getPort() + put.getPath() + "')", shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void aCoverIsDownloadedOnceThenServedFromTheCache() throws Exception {
        main = start();
        // Only one response is queued, and the request count at the end shows the second fetch was
        // served from the cache.
        try (MockWebServer bucket = https()) {
            bucket.enqueue(picture(0));
            for (int i = 0; i < 2; i++) {
                WebResourceResponse cover = fetch("https://notes-bucket.storage.example/cover/c1.jpg");
                // The expected mime type is the literal image/jpg.
                assertEquals("image/jpg", cover.getMimeType());
                assertEquals(120_090, width(cover.getData().readAllBytes()));
            }
            assertEquals(1, bucket.getRequestCount());
        }
    }

    @Test
    public void sybjPicturesComeFromTheCardTheCacheOrThePaidBucket() throws Exception {
        main = start();
        // A file under sybj on the card and one in the ossCache folder are each served before any
        // sign-in or network.
        File card = jpeg(new File(Environment.getExternalStorageDirectory(), "sybj/card.jpg"), 10, 10);
        jpeg(new File(main.getCacheDir(), "ossCache/cached.jpg"), 10, 10);
        assertNotNull(fetch("sybj://card.jpg"));
        assertNotNull(fetch("sybj://cached.jpg"));
        // A key that climbs out of the folder with .. gets no response.
        assertNull(fetch("sybj://../card.jpg"));

        signIn(server, "unpaid-reader");
        // Unpaid plan: the credential answer carries false, and a key found neither on the card
        // nor in the cache is refused rather than fetched.
        server.enqueue(sts(server, false));
        assertNull(fetch("sybj://remote.jpg"));

        signIn(server, "paid-reader");
        server.enqueue(sts(server, true));
        server.enqueue(picture(0));
        // Paid plan: one picture answers remote.jpg, then the bucket's not-found error answers
        // gone.jpg, which also ends as no response.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("<Error><Code>NoSuchKey</Code></Error>"));
        assertEquals(120_090, width(fetch("sybj://remote.jpg").getData().readAllBytes()));
        assertTrue(new File(main.getCacheDir(), "ossCache/remote.jpg").exists());
        assertNull(fetch("sybj://gone.jpg"));
        // a key in a subfolder is cached there; an object that doesn't decode is not cached
        server.enqueue(picture(0));
        server.enqueue(new MockResponse().setBody("not a picture"));
        // No new credential response is queued, so the credentials from the paid sign-in are
        // reused for these reads.
        assertEquals(120_090, width(fetch("sybj://sub/remote.jpg").getData().readAllBytes()));
        assertNull(fetch("sybj://bad.jpg"));
        assertFalse(new File(main.getCacheDir(), "ossCache/bad.jpg").exists());
        // These skip the two credential fetches, unpaid then paid; the third request is the first
        // bucket read, under the sybj/u1 prefix.
        server.takeRequest();
        server.takeRequest();
        assertEquals("/sybj/u1/remote.jpg", server.takeRequest().getPath());
        // Serving from the card leaves the file in place.
        assertTrue(card.exists());
    }

    @Test
    public void thumbnailsComeFromTheCardTheirCacheOrTheBucketResized() throws Exception {
        main = start();
        // The sizes differ from the bucket's 120x90 so each assertion shows which source answered:
        // 30x20 from the card, 40x20 from the thumbnail cache.
        jpeg(new File(Environment.getExternalStorageDirectory(), "sybj/t1.jpg"), 30, 20);
        jpeg(new File(main.getCacheDir(), "thumbnail/t2.jpg"), 40, 20);
        assertEquals(30_020, width(fetch("sybj-thumb://t1.jpg").getData().readAllBytes()));
        assertEquals(40_020, width(fetch("sybj-thumb://t2.jpg").getData().readAllBytes()));

        signIn(server, "thumb-reader");
        // The credential answer here carries false, yet the thumbnail is still fetched from the
        // bucket, unlike the full-size path above.
        server.enqueue(sts(server, false));
        server.enqueue(picture(0));
        assertEquals(120_090, width(fetch("sybj-thumb://t3.jpg").getData().readAllBytes()));
        assertTrue(new File(main.getCacheDir(), "thumbnail/t3.jpg").exists());
        server.takeRequest();
        // The bucket is asked to resize on its side with l_60; the mock ignores that and returns
        // 120x90, which is what gets served and cached.
        assertEquals("/sybj/u1/t3.jpg?x-oss-process=image/resize%2Cl_60", server.takeRequest().getPath());
        assertNull(fetch("sybj-thumb://../x.jpg"));
        server.enqueue(new MockResponse().setBody("not a picture"));
        // A body that doesn't decode gives no response and leaves no file in the thumbnail cache.
        assertNull(fetch("sybj-thumb://bad.jpg"));
        assertFalse(new File(main.getCacheDir(), "thumbnail/bad.jpg").exists());
    }

    @Test
    public void trafficIsReportedWholeOnceTheTotalPasses1000KB() throws Exception {
        main = start();
        // The downloaded-size total is a static field and keeps its value beyond one test, so it
        // is zeroed first.
        ReflectionHelpers.setStaticField(OSSDownloader.class, "size_counter", 0.0);
        signIn(server, "traffic-reader");
        server.enqueue(sts(server, true));
        // Each body is a small JPEG plus 600,000 zero bytes, so one download stays under the 1000
        // KB mark and two pass it.
        server.enqueue(picture(600_000));
        server.enqueue(picture(600_000));
        server.enqueue(new MockResponse().setBody("{\"total\":1}"));
        fetch("sybj://big1.jpg");
        // After the first picture only the credential fetch and the download have been made, with
        // no report yet.
        assertEquals(2, server.getRequestCount());
        fetch("sybj://big2.jpg");
        for (int i = 0; i < 3; i++) {
            server.takeRequest();
        }
        // After the credential fetch and both downloads, the fourth request is the report.
        RecordedRequest report = server.takeRequest();
        assertEquals("/traffic/", report.getPath());
        String size = report.getBody().readUtf8();
        // The whole total of two bodies, each just over 600,000 bytes, is reported, so the size
        // starts with 120 rather than with the amount past 1000.
        assertTrue(size, size.startsWith("info=android&size=120"));
    }
}
