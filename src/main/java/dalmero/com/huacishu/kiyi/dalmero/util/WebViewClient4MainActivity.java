package dalmero.com.huacishu.kiyi.dalmero.util;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.asyncclient.EvernoteHtmlHelper;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import dalmero.com.huacishu.kiyi.dalmero.BuildConfig;
import dalmero.com.huacishu.kiyi.dalmero.MainActivity;
import dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss.OSSDownloader;

public class WebViewClient4MainActivity extends WebViewClient {
    private String TAG="KY_Client4MainVC";
    private MainActivity mainActivity;
    /**
     * Created once per client, and it receives every dalmero URI from both navigation callbacks.
     */
    private CmdHandler cmdHandler;

    public WebViewClient4MainActivity(MainActivity mainActivity) {
        this.mainActivity=mainActivity;
        cmdHandler=new CmdHandler(mainActivity);
    }

    /**
     * Writes the app version into the page's localStorage after every load.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        setItem("version_code", String.valueOf(BuildConfig.VERSION_CODE));
        setItem("version_name", BuildConfig.VERSION_NAME);

    }
    /**
     * Builds the script by text substitution. setItem("version_code","42") gives
     * localStorage.setItem('version_code', '42');. Both strings land inside single-quoted
     * JavaScript literals, so they must not contain a single quote or a backslash. The script runs
     * on mainActivity.webView rather than on the view passed to the callback.
     */
    private void setItem(String key,String value){
        String template="localStorage.setItem('key1', 'value1');";
        template=template.replace("key1", key);
        template=template.replace("value1", value);
        this.mainActivity.webView.evaluateJavascript(template, null);
    }

    /**
     * This callback matches on the raw string, while the newer one matches on the scheme. Both
     * send dalmero links to CmdHandler and cancel the navigation.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The Uri is parsed before the check but used only when the raw URL starts with "dalmero".
        Uri uri = Uri.parse(url);
        if(url.startsWith("dalmero")){
            cmdHandler.parseCommand(uri);
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.v(TAG,"shouldOverrideUrlLoading:"+request.getUrl().toString());
        Uri uri=request.getUrl();
        // Matches on the scheme alone, so "dalmero" and any scheme beginning with it are treated
        // as commands.
        if(uri.getScheme().startsWith("dalmero")){

            cmdHandler.parseCommand(uri);
            return true;
        }
        return false;
    }

    /**
     * Both interception overloads go through handleRequest, so behaviour does not depend on which
     * callback the platform calls.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {


        return handleRequest(url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url=request.getUrl().toString();
        Log.v(TAG,"shouldInterceptRequest:"+url);
        return handleRequest(url);
    }



    /**
     * Tries the prefixes in order; each matching branch either returns a response or falls through
     * to null. The helper is fetched from EvernoteSession.getInstance() on every request, and an
     * Evernote fetch failure is only logged.
     */
    private WebResourceResponse handleRequest(String url){
        if(shouldHandleByEvernote(url)){
            WebResourceResponse response=null;
            try{
                EvernoteSession session= EvernoteSession.getInstance();
                EvernoteClientFactory clientFactory = session.getEvernoteClientFactory();
                EvernoteHtmlHelper htmlHelper=clientFactory.getHtmlHelperDefault();
                Response r = htmlHelper.fetchEvernoteUrl(url);
                response=toWebResource(r);

            } catch (Exception ex){
                Log.v(TAG, "shouldInterceptRequest Error:" + ex);
            }
            if(response!=null){
                return response;
            }

        }else if(url.startsWith("sybj://")){
            try {
                return OSSDownloader.handleSybjReq(url);
            }catch (Exception ex){
                MyAlert.errorOk(mainActivity,"图片加载错误",""+ex);
                ex.printStackTrace();
            }
        }else if(url.startsWith("sybj-thumb://")){
            try {
                return OSSDownloader.handleThumbReq(url);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else if(url.startsWith("https://notes-bucket.storage.example/cover") || url.startsWith("https://cdn.notes-app.example/doc/")){
            try {
                return handleCover(url);
            }catch (Exception ex){
                Log.e(TAG,"handle cover failed:"+ex);
                ex.printStackTrace();
            }
        }
        return null;
    }

    /*
    * Serves a cover image from the local cache, downloading it on first use.
    * */
    private WebResourceResponse handleCover(String url) throws Exception{
        Log.v(TAG,"handleCover:"+url);
        File coverCache=new File(mainActivity.getCacheDir(),"cover");
        if(!coverCache.exists()){
            coverCache.mkdirs();
        }
        String parts[]=url.split("/");
        String fileName=parts[parts.length-1];
        File localFile=new File(coverCache,fileName);
        WebResourceResponse resource=null;
        // A cached file is served without any network access, and nothing here ever refreshes it.
        if(localFile.exists()){
            Log.v(TAG,"use cover cache:"+fileName);
            resource=OSSDownloader.imgFile2Response(localFile);
        }else{
            URL serverPath= new URL(url);
            URLConnection con = serverPath.openConnection();
            byte by[];
            // read until the end of the stream
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The whole body is read into memory in 8 KB chunks before the cache file is opened. A
            // failed download therefore throws before any file is written.
            try(DataInputStream in = new DataInputStream(con.getInputStream())){
                byte chunk[] = new byte[8192];
                int n;
                while((n=in.read(chunk))!=-1){
                    buffer.write(chunk,0,n);
                }
            }
            by = buffer.toByteArray();

            try(DataOutputStream fout = new DataOutputStream(new FileOutputStream(localFile))){
                fout.write(by);
                fout.flush();
            }
            // If the file is somehow missing after writing, null is returned and the WebView loads
            // the URL itself.
            if(localFile.exists()){
                Log.v(TAG,"cover 下载成功");
                resource=OSSDownloader.imgFile2Response(localFile);
            }else{
                Log.v(TAG,"cover 下载失败");
            }
        }

        return resource;

    }

    /**
     * Same prefix rule as the navigation filter in WebViewClient4Evernote: the https scheme plus
     * one of the two hosts.
     */
    private boolean shouldHandleByEvernote(String url){
        return url.startsWith("https://app.yinxiang.com") ||
                url.startsWith("https://www.evernote.com");
    }

    /**
     * Success hands the open body stream to the WebView. A non-success response has its body
     * closed and yields null, which handleRequest treats as unhandled.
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
