/*
 * Downloads one note through the Evernote SDK's HTML helper and shows it in PreviewActivity's
 * webView, with a progress dialog covering the download. loadNote shows that dialog and starts a
 * new thread. The thread downloads and parses the note body, wraps it in a minimal html document,
 * and posts dialog dismissal and display through MyThread.doInUIThread. Failures go through
 * errorOk, which dismisses the progress dialog and shows an alert whose button finishes the
 * activity.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.asyncclient.EvernoteHtmlHelper;
import com.squareup.okhttp.Response;

import java.io.IOException;

import dalmero.com.huacishu.kiyi.dalmero.PreviewActivity;

public class ENContentHandler {
    static final String TAG = "KY_EnConHandler";
    PreviewActivity activity;

    /**
     * Set by loadNote and read by dismissDialog; it stays null until loadNote has run.
     */
    private MaterialDialog materialDialog;


    public ENContentHandler(PreviewActivity previewActivity) {
        activity = previewActivity;
    }

    public void loadNote(String noteGuid) {
        materialDialog = new MaterialDialog.Builder(activity)
                .content("正在载入...").progress(true,0)
                .show();
        downloadHtml(noteGuid);
    }

    private void downloadHtml(final String noteGuid) {
        // Network work runs on a new plain thread, and every UI change is posted from it through
        // MyThread.doInUIThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EvernoteClientFactory clientFactory = EvernoteSession.getInstance().getEvernoteClientFactory();
                final EvernoteHtmlHelper htmlHelper = clientFactory.getHtmlHelperDefault();
                Response response = null;
                try {
                    response = htmlHelper.downloadNote(noteGuid);
                } catch (IOException e) {
                    errorOk("下载笔记时发生了错误", e);
                }
                // response stays null when downloadNote threw; errorOk has then already been
                // posted, and nothing more happens.
                if(response!=null) {
                    int code = response.code();
                    if(code==200){
                        String bodyHTML = null;
                        try {
                            bodyHTML = htmlHelper.parseBody(response);
                        } catch (IOException e) {
                            errorOk("解析笔记时发生了错误",e);
                            return;
                        }
                        // The parsed body goes inside an empty head, so a body of <p>hi</p> yields
                        // <html><head></head><body><p>hi</p></body></html>.
                        final String fullHTML = "<html><head></head><body>" +
                                bodyHTML +
                                "</body></html>";
                        Log.v(TAG,fullHTML);
                        // Dismissal of the progress dialog is posted before the display runnable.
                        MyThread.doInUIThread(()-> dismissDialog());
                        MyThread.doInUIThread(()-> showHtmlInWebView(htmlHelper, fullHTML));
                    }else if(code == 404){
                        // A non-200 body is never parsed, so it is closed here before the error is
                        // shown; a failure to close is ignored.
                        try { response.body().close(); } catch (IOException ignored) { }
                        errorOk("笔记不存在",noteGuid);
                    }else{
                        try { response.body().close(); } catch (IOException ignored) { }
                        errorOk("下载笔记是发生了错误", "Response code:"+code);
                    }
                }
            }
        }).start();

    }

    private void showHtmlInWebView(EvernoteHtmlHelper htmlHelper, String fullHTML) {
        activity.webView.setWebViewClient(new MyWebViewClient(htmlHelper,activity));
        // The document is loaded with an empty base URL as UTF-8 text/html.
        activity.webView.loadDataWithBaseURL("", fullHTML, "text/html", "UTF-8", null);
    }

    private void errorOk(String title, Exception exception) {
        errorOk(title, "Error:" + exception);
    }


    private void errorOk(String title, String error) {
        MyThread.doInUIThread(()->{
            dismissDialog();
            new MaterialDialog.Builder(activity)
                    .title(title)
                    .content(error)
                    .positiveText("确定")
                    .onPositive((a,b)-> closeActivity())
                    .show();

        });
    }

    /**
     * Finishes the preview activity and then drops this handler's reference to it.
     */
    private void closeActivity() {
        activity.finish();
        activity = null;
    }


    /**
     * Does nothing when no dialog exists or it is already closed, so both the success and the
     * error paths can call it.
     */
    private void dismissDialog(){
        if(materialDialog!=null && materialDialog.isShowing()){
            materialDialog.dismiss();
        }
    }

    class MyWebViewClient extends WebViewClient {
        Activity activity;
        EvernoteHtmlHelper htmlHelper;

        public MyWebViewClient(EvernoteHtmlHelper htmlHelper, Activity activity) {
            this.htmlHelper = htmlHelper;
            this.activity = activity;
        }

        /**
         * True only for URLs beginning with one of the two hard-coded https hosts.
         */
        private boolean shouldHandleByEvernote(String url) {
            return url.startsWith("https://app.yinxiang.com") || url.startsWith("https://www.evernote.com");
        }

        /**
         * Returns null for a null or unsuccessful response. Otherwise it wraps the body stream
         * with the Content-Type header and the value of a "charset" header; either is null when
         * that header is absent.
         */
        private WebResourceResponse toWebResource(Response response) throws IOException {
            WebResourceResponse webResourceResponse = null;
            if (response != null && response.isSuccessful()) {
                String contentType = response.header("Content-Type");
                String encoding = response.header("charset");
                webResourceResponse = new WebResourceResponse(contentType, encoding, response.body().byteStream());
            }
            return webResourceResponse;
        }
    }
}
