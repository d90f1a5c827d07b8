package dalmero.com.huacishu.kiyi.dalmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the app started as Android starts it, servers, pictures, waiting. */
class Servers {
    static MainActivity start() {
        // FileProvider keeps its roots in a static cache, and each test has its own external storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The page's link to url tapped in the main screen's WebView. */
    static boolean tap(MainActivity activity, String url) {
        return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request(url));
    }

    /** The crop screen started with intent (given the picked picture when it asks for one), its 裁剪 tapped. */
    static Activity cropped(Intent intent, Uri picked) {
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        if (picked != null) {
            Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        }
        ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0).performClick();
        return crop;
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** A server for the app's fixed https names (build/tls.sh leads them to 127.0.0.1). */
    static MockWebServer https() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stand-in".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(ssl.getSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }

    /** The STS answer for a user, the bucket and the backend at server. */
    static MockResponse sts(MockWebServer server, boolean paid) {
        return sts(server, paid, System.currentTimeMillis() + 3600_000L);
    }

    static MockResponse sts(MockWebServer server, boolean paid, long due) {
        String base = "http://localhost:" + server.getPort();
        return new MockResponse().setBody("{\"status_code\":200,\"expiration_unix\":" + due
                + ",\"access_key_id\":\"id\",\"access_key_secret\":\"secret\",\"security_token\":\"token\""
                + ",\"bucket_name\":\"notes-bucket\",\"prefix_sybj\":\"sybj/u1/\",\"prefix_cover\":\"cover/\""
                + ",\"endpoint_http\":\"" + base + "\",\"bucket_point_http\":\"" + base + "/\""
                + ",\"upload_callback_url\":\"" + base + "/callback/\",\"traffic_upload_url\":\"" + base + "/traffic/\""
                + ",\"oss_is_on\":" + paid + "}");
    }

    /** Signs in as a user whose STS point is at server; each test's token is its own (LightOSS caches per token). */
    static void signIn(MockWebServer server, String token) {
        App.setStringDefault("ky_oauth_token", token);
        App.setStringDefault("sts_point", "http://localhost:" + server.getPort() + "/sts/");
    }

    static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff1e5ac8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Runs the main looper until done holds (the app works on its own threads), at most 15 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
