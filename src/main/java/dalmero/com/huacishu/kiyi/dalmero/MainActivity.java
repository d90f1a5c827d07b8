/*
 * Shows the server page in a WebView whose client, WebViewClient4MainActivity, handles the page's
 * navigations, and routes results and permission answers to the picture and cover helpers.
 * onCreate builds the helpers, sets the client, loads the page, runs the version checks and
 * creates the notification channel. onActivityResult reloads the page after OAuth and otherwise
 * offers the result to TakePictureUtil, then to CoverUtil when the first does not claim it.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import dalmero.com.huacishu.kiyi.dalmero.util.NotificationScheduler;
import dalmero.com.huacishu.kiyi.dalmero.util.TakePictureUtil;
import dalmero.com.huacishu.kiyi.dalmero.util.VersionChecker;
import dalmero.com.huacishu.kiyi.dalmero.util.WebViewClient4MainActivity;
import dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss.CoverUtil;

/**
 * The main screen: the page at SERVER_URL in a WebView, whose dalmero:// links run native commands.
 */
public class MainActivity extends AppCompatActivity {
    // OAuthActivity's request code, as CmdHandler starts it
    public static final int CODE_OAUTH = 10086;

    /**
     * Public and read by name from outside the activity, by the host and by the tests.
     */
    public WebView webView;
    public TakePictureUtil takePictureUtil;
    public CoverUtil coverUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        takePictureUtil = new TakePictureUtil(this);
        coverUtil = new CoverUtil(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient4MainActivity(this));
        // The client is set before loading, so the first page's loads and links already pass
        // through it.
        webView.loadUrl(BuildConfig.SERVER_URL);

        VersionChecker versionChecker = new VersionChecker(this);
        versionChecker.check(BuildConfig.VERSION_CHECK_URL);
        versionChecker.lowerVersionCheck();
        NotificationScheduler.createNotificationChannel(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_OAUTH) {
            // OAuthActivity finishes with the callback's HTTP code; the page shows the new link
            if (resultCode != RESULT_CANCELED) {
                webView.reload();
            }
        } else if (!takePictureUtil.onActivityResult(requestCode, resultCode, data)) {
            coverUtil.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only TakePictureUtil receives permission answers.
        takePictureUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
