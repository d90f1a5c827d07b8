/*
 * Restricts a WebView that shows Evernote content. Link navigation is allowed only to the
 * yinxiang.com and evernote.com hosts, and every other navigation is logged and cancelled.
 * Resource requests to those same hosts are fetched through the supplied EvernoteHtmlHelper and
 * wrapped as WebResourceResponse objects. Anything else, or any failed fetch, falls back to the
 * WebView's default loading. Both overloads of each callback share one private helper, so the
 * older string-based and newer request-based callbacks behave alike.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evernote.client.android.asyncclient.EvernoteHtmlHelper;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class WebViewClient4Evernote extends WebViewClient {
    static final String TAG="KY_Client4Evernote";
    EvernoteHtmlHelper htmlHelper;
    Activity activity;
    WebView webView;
    public WebViewClient4Evernote( EvernoteHtmlHelper htmlHelper,Activity activity,WebView webView) {
        super();
        this.htmlHelper= htmlHelper;
        this.activity = activity;
        this.webView=webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url=request.getUrl().toString();
        return equalLogic(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return equalLogic(url);
    }
    private  boolean equalLogic(String url){
        if(shouldHandleByEvernote(url)){
            return false;
        }
        Log.v(TAG,"intercept url:"+url);
        return true;

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse ans=equalLogic4InterceptRequest(url);
        if(ans==null){
            ans=super.shouldInterceptRequest(view,url);
        }
        return ans;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url=request.getUrl().toString();
        Log.v(TAG,"shouldInterceptRequest:"+url);
        WebResourceResponse ans=equalLogic4InterceptRequest(url);
        if(ans==null){
            ans=super.shouldInterceptRequest(view,request);
        }
        return ans;
    }

    /**
     * A null result means "not handled", and the callers then use the default loading. A failed
     * fetch shows an error dialog and also returns null.
     */
    private WebResourceResponse equalLogic4InterceptRequest(String url) {
        if(shouldHandleByEvernote(url)){
            WebResourceResponse response=null;
            try{
                Response r = htmlHelper.fetchEvernoteUrl(url);
                response=toWebResource(r);

            } catch (Exception ex){
                Log.v(TAG, "shouldInterceptRequest Error:" + ex);
                MyAlert.errorOk(activity,"笔记资源解析失败",""+ex);
            }
            if(response!=null){
                return response;
            }

        }
        return null;
    }


    private boolean shouldHandleByEvernote(String url){
        return url.startsWith("https://app.yinxiang.com") ||
                url.startsWith("https://www.evernote.com");
    }

    /**
     * On success, the whole Content-Type header is used as the MIME type and a separate "charset"
     * header as the encoding. The body stream is left open for the WebView to read. On a
     * non-success response the body is closed and null is returned.
     */
    private WebResourceResponse toWebResource(Response response) throws IOException {
        WebResourceResponse ans=null;
        if(response!=null&&response.isSuccessful()){
            String mime=response.header("Content-Type");
            String charset=response.header("charset");
            ans=new WebResourceResponse(mime,charset,response.body().byteStream());
        }else if(response!=null){
            response.body().close();
        }
        return ans;
    }

}
