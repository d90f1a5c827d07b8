/*
 * Keeps the preview WebView on http and https pages and cancels navigation to any other scheme.
 * After each page finishes loading, it tells PreviewActivity to close its dialog.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dalmero.com.huacishu.kiyi.dalmero.PreviewActivity;

public class WebViewClient4HttpLink extends WebViewClient {

    PreviewActivity activity;
    public WebViewClient4HttpLink(PreviewActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return equalLogic(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return equalLogic(request.getUrl().toString());
    }

    private boolean equalLogic(String url){
        if(!url.startsWith("http")){
            return true;
        }
        return false;

    }


    /**
     * Runs after every finished load, so closeDialog may be called more than once.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.closeDialog();
    }
}
