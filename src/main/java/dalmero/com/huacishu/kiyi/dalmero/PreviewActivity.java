/*
 * Activity that shows either an Evernote note or a web page in a WebView, chosen by intent extras.
 * A "noteGuid" extra selects the note; without it, the "link" extra is loaded as a URL. Both paths
 * show a spinner dialog first. For a note, the NoteDownloader callback closes the dialog,
 * decorates the body HTML and loads it through a WebViewClient4Evernote. For a link, a
 * WebViewClient4HttpLink is built with this activity, which gives it access to the public
 * closeDialog. onDestroy closes any dialog still open.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.client.android.asyncclient.EvernoteHtmlHelper;
import com.githang.statusbar.StatusBarCompat;

import dalmero.com.huacishu.kiyi.dalmero.util.MyAlert;
import dalmero.com.huacishu.kiyi.dalmero.util.NoteDownloader;
import dalmero.com.huacishu.kiyi.dalmero.util.WebViewClient4Evernote;
import dalmero.com.huacishu.kiyi.dalmero.util.WebViewClient4HttpLink;

public class PreviewActivity extends AppCompatActivity  {
    public WebView webView;
    /**
     * Non-null only while a loading dialog is showing. closeDialog sets it back to null, so extra
     * calls do nothing.
     */
    private MaterialDialog materialDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hideBar requests window features, so it has to run before setContentView.
        hideBar();
        StatusBarCompat.setStatusBarColor(this, Color.WHITE, true);

        setContentView(R.layout.activity_viewhtml);
        webView = findViewById(R.id.webView);
        setupWebView();

        // 如果Extras有noteGuid, 则说明是有笔记
        String noteGuid = getIntent().getStringExtra("noteGuid");
        // A note GUID takes priority. When it is present, the "link" extra is ignored.
        if (noteGuid != null) {
            showENNote(noteGuid);
        } else {
            String link = getIntent().getStringExtra("link");
            showWebHttpURL(link);
        }
    }

    private void hideBar() {
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
    }

    private void showWebHttpURL(String url) {
        showDialog();
        webView.setWebViewClient(new WebViewClient4HttpLink(this));
        // The dialog stays open after this call. Closing it is left to the web view client or to
        // onDestroy.
        webView.loadUrl( url );
    }

    private void showDialog() {
        materialDialog = new MaterialDialog.Builder(this)
                .content("正在载入...")
                .progress(true, 0)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing when the activity closes before loading ends,
        // so the dialog does not outlive its window.
        closeDialog();
    }

    public void closeDialog(){
        if (materialDialog != null) {
            materialDialog.dismiss();
            materialDialog = null;
        }
    }

    private void showENNote(String note_id) {
        showDialog();

        NoteDownloader.downloadHtml(note_id, new NoteDownloader.Callback() {
            @Override
            public void onResult(String bodyHtml, EvernoteHtmlHelper htmlHelper) {
                // The dialog is closed before the WebView is set up, whether the download
                // succeeded or failed.
                closeDialog();

                WebViewClient4Evernote webViewClient = new WebViewClient4Evernote(htmlHelper, PreviewActivity.this, webView);
                webView.setWebViewClient(webViewClient);

                String html = NoteDownloader.decorateHtml(PreviewActivity.this, bodyHtml);
                // Loads the decorated HTML as a UTF-8 string with an empty base URL and no history
                // URL.
                webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
            }

            @Override
            public void onError(String desc, Exception e) {
                closeDialog();

                // Calls getLocalizedMessage on the exception, so this relies on the downloader
                // always passing a non-null exception.
                MyAlert.errorOk(PreviewActivity.this, desc, e.getLocalizedMessage());
            }
        });
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // 使用默认缓存策略
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);

        //设置可以支持缩放
        webView.getSettings().setBuiltInZoomControls(true);

        // 默认隐藏缩放控件
        webView.getSettings().setDisplayZoomControls(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The home (up) button finishes the activity. Any other item goes to the default handling,
        // and its return value is passed back.
        switch (item.getItemId()){
            case android.R.id.home:{
                // 左上角的返回
                finish();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }
}
