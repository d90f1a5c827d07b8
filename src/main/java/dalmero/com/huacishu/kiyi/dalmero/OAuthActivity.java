/*
 * Activity that shows an OAuth sign-in page in a WebView and watches its navigation for a callback
 * URL. The page to load comes from the "link" intent extra and the callback prefix from the "cb"
 * extra. The inner client sends any URL that starts with that prefix to handleURL instead of
 * letting the WebView load it. handleURL cancels when the URL lacks oauth_verifier. Otherwise it
 * fetches the URL with OkHttp on a background thread and finishes with the HTTP status code as the
 * activity result, or with RESULT_CANCELED if the request fails.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import dalmero.com.huacishu.kiyi.dalmero.util.MyThread;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OAuthActivity extends AppCompatActivity {
    static String TAG = App.TAG_PREFIX + "OAuthActivity";
    WebView webView;
    TextView tv1;

    /**
     * Filled from the "cb" extra. It must be present, because equalLogic calls startsWith with it
     * on every navigation.
     */
    String cb_url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or requestFeature throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_oauth);
        webView = findViewById(R.id.webView);
        tv1 = findViewById(R.id.tv1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 允许HTTPS页面加载HTTP资源
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        String link = getIntent().getStringExtra("link");
        cb_url = getIntent().getStringExtra("cb");

        WebViewClient webViewClient = new MyWebViewClient();
        webView.setWebViewClient(webViewClient);

        webView.loadUrl(link);
        // The text view is hidden here at start and again each time a page finishes loading.
        tv1.setVisibility(View.GONE);
        Log.v(TAG, "cb_url:" + cb_url);
    }

    class MyWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms call this overload with a request object. Both overloads go through
            // equalLogic, so callback detection works the same on old and new versions.
            String url = request.getUrl().toString();

            // Returning true keeps the WebView from loading the callback URL itself.
            return equalLogic(url) || super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return equalLogic(url) || super.shouldOverrideUrlLoading(view, url);
        }

        private boolean equalLogic(String url) {
            boolean result = false;
            // Matching is a plain prefix test. For example, the prefix followed by a query string
            // matches, but the prefix with different letter case does not.
            if (url.startsWith(cb_url)) {
                handleURL(url);
                result = true;
            }

            return result;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            print("onLoadResource:" + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            print("onPageStarted:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            print("onPageFinished:" + url);
            tv1.setVisibility(View.GONE);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            print("onReceivedError:" + request.getUrl());
        }
    }

    public void handleURL(String url) {
        // This only checks that the text oauth_verifier appears anywhere in the URL. A callback
        // without it, such as one after the user declines, ends with RESULT_CANCELED.
        boolean succ = url.contains("oauth_verifier");
        if (!succ) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // 确保得到OAuth Token
        final OkHttpClient client = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(url)
                .build();

        // The network call runs off the main thread. setResult and finish are then called from
        // that worker thread.
        MyThread.doInBg(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    print("handleURL得到结果：" + response.code());
                    // The result code is the raw HTTP status, for example 200 on success, so
                    // callers must compare it with status codes rather than RESULT_OK.
                    setResult(response.code());
                    // The body is never read. Closing the response releases its connection.
                    response.close();
                    finish();
                } catch (Exception e) {
                    print("错误:" + e);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
    }

    /**
     * Logs under the fixed tag "AAA" rather than TAG.
     */
    public static void print(String v) {
        Log.v("AAA",  "OAuthActivity: " + v);
    }
}
