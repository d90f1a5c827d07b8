/*
 * Signs the shared EvernoteSession in with credentials supplied by the page, saves a note as an
 * HTML file in app storage, then passes the file's path to the page. authorizeEn keeps the session
 * tied to the last token stored under KEY_TOKEN, logging out and re-authenticating when a
 * different token arrives. authorizeCore builds and persists the AuthenticationResult. downloadEn
 * hands the guid to NoteDownloader, decorates the returned HTML, writes it to the file from
 * getNoteHtmlFile and calls onDownloadENHtml in the page.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.app.Activity;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.client.android.AuthenticationResult;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteHtmlHelper;

import java.io.File;
import java.io.PrintWriter;

import dalmero.com.huacishu.kiyi.dalmero.App;
import dalmero.com.huacishu.kiyi.dalmero.MainActivity;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class ENDownloadUtil {
    static final String KEY_TOKEN = "en_oauth_token";
    static final String TAG = "KY_ENDownloadUtil";

    private MainActivity activity;


    public ENDownloadUtil(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onDownloadEn(String noteGuid, String token, String noteStoreUrl, String webApiUrlPrefix, int edamUserId) {
        boolean authorized = authorizeEn(activity,token,noteStoreUrl,webApiUrlPrefix,edamUserId,false);
        if(authorized){
            downloadEn(noteGuid);
        }
    }

    /**
     * A logged-in session is kept only when its stored token matches; stored t1 with incoming t2
     * logs out and re-authenticates with t2. The incoming token is stored even if sign-in fails.
     * Returns false only when the session is still logged out and alertError is true; with
     * alertError false it returns true, so onDownloadEn goes on to download either way.
     */
    public static boolean authorizeEn(Activity activity, String token, String noteStoreUrl, String webApiUrlPrefix, int edamUserId,boolean alertError){
        String now_token = App.getSharedPreferences().getString(KEY_TOKEN,"");
        boolean isLogined = EvernoteSession.getInstance().isLoggedIn();
        boolean isTokenEqual = now_token.equals(token);
        if(isLogined && !isTokenEqual){
            EvernoteSession.getInstance().logOut();
            isLogined = false;
        }

        if(!isLogined) {
            authorizeCore(token, noteStoreUrl, webApiUrlPrefix, edamUserId);
            App.setStringDefault(KEY_TOKEN, token);
        }

        if (!EvernoteSession.getInstance().isLoggedIn() && alertError) {
            new MaterialDialog.Builder(activity)
                    .title("印象笔记授权失败")
                    .positiveText("确定")
                    .show();
            return false;
        }else{
            return true;
        }
    }

    private static boolean authorizeCore(String authToken, String noteStoreUrl, String webApiUrlPrefix, int edamUserId) {
        String[] splitNoteStoreSegments = noteStoreUrl.split("/");
        String evernoteHost = splitNoteStoreSegments[2];

        AuthenticationResult authenticationResult = new AuthenticationResult(authToken,
                noteStoreUrl, webApiUrlPrefix, evernoteHost, edamUserId,false);

        // The result is persisted first and only then set on the shared session.
        authenticationResult.persist();

        EvernoteSession.getInstance().setAuthenticationResult(authenticationResult);

        // Both client getters are called only for their effect; their return values are dropped.
        EvernoteSession.getInstance().getEvernoteClientFactory().getUserStoreClient();
        EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();

        return EvernoteSession.getInstance().isLoggedIn();
    }

    private void downloadEn(String noteGuid) {
        Log.v(TAG,"downloadEn:"+noteGuid);
        NoteDownloader.downloadHtml(noteGuid, new NoteDownloader.Callback() {
            @SneakyThrows
            @Override
            public void onResult(String core_html, EvernoteHtmlHelper htmlHelper) {
                // Runs in NoteDownloader's callback; if writing the file fails, an alert is shown
                // and the page callback is skipped.
                String html = NoteDownloader.decorateHtml(activity,core_html);
                File htmlFile = getNoteHtmlFile(noteGuid);
                try(PrintWriter out = new PrintWriter(htmlFile)){
                    out.println(html);
                }catch (Exception e){
                    MyAlert.errorOk(activity, "保存笔记时发生了错误", e.getLocalizedMessage());
                    return;
                }
                callback2web(htmlFile.getAbsolutePath());
            }

            @Override
            public void onError(String title, Exception e) {
                MyAlert.errorOk(activity, title, e.getLocalizedMessage());
            }
        });
    }

    private void callback2web(String filepath){
        Log.v(TAG,"callback2web:"+filepath);
        // pass the path as a properly escaped JS string literal
        String js_string = "onDownloadENHtml(xxx)".replace("xxx",JSONObject.quote(filepath));
        // Any script result other than the string "null" is treated as an error message and shown
        // in an alert.
        activity.webView.evaluateJavascript(js_string,s->{if(!s.equals("null")){MyAlert.errorOk(activity,"加载页面失败",s);}});
    }

    private File getNoteHtmlFile(String noteGuid){
        File root = activity.getFilesDir();
        // One file per guid in the app's private files directory; PrintWriter truncates it, so
        // each download overwrites the last.
        return new File(root,noteGuid+".html");
    }

}
