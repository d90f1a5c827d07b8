/*
 * Downloads a note's HTML through the Evernote client on a worker thread and reports the outcome
 * on the main thread. It can also wrap a body fragment in a bundled raw HTML template.
 * downloadHtml downloads the note, checks the HTTP status and parses the body only on 200, then
 * hands the body and helper to onResult. Each handled failure instead goes through safeOnError, so
 * every handled outcome posts exactly one of the two Callback methods.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.app.Activity;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.asyncclient.EvernoteHtmlHelper;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;

import dalmero.com.huacishu.kiyi.dalmero.R;

public class NoteDownloader {
    public interface Callback{
        void onError(String desc, Exception e);
        void onResult(String bodyHtml, EvernoteHtmlHelper htmlHelper);
    }

    public static String decorateHtml(Activity activity, final String bodyHtml){
        //读取输入流获取文本
        InputStream inputStream = activity.getResources().openRawResource(R.raw.highlight_template);

        // html stays null if reading the template throws, because the catch block swallows the
        // exception. String.replace substitutes every occurrence of the marker text, not just the
        // first.
        String html = null;
        try {
            html = StringUtil.convertStreamToString(inputStream);
            html = html.replace("印象笔记区域", bodyHtml);
        }catch (Exception e){
        }

        return html;
    }

    public static void downloadHtml(final String noteGuid, final Callback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                EvernoteClientFactory evernoteClientFactory = EvernoteSession.getInstance().getEvernoteClientFactory();
                EvernoteHtmlHelper htmlHelper = evernoteClientFactory.getHtmlHelperDefault();

                //download
                Response response;
                try {
                    response = htmlHelper.downloadNote(noteGuid);
                }catch (Exception e){
                    safeOnError(callback, "下载笔记时发生了错误", e);
                    return;
                }

                //get result
                String bodyHTML;
                // Only a 200 response has its body parsed. For 404 and any other code, the unread
                // body is closed before the error is reported.
                int code = response.code();
                if(code == 200){
                    try {
                        bodyHTML = htmlHelper.parseBody(response);
                    } catch (IOException e) {
                        safeOnError(callback, "解析笔记时发生了错误", e);
                        return;
                    }
                }else if(code == 404){
                    try { response.body().close(); } catch (IOException ignored) { }
                    Exception e = new Exception("该笔记已删除或不属于所连接到的账户");
                    safeOnError(callback, "笔记不存在", e);
                    return;
                }else{
                    try { response.body().close(); } catch (IOException ignored) { }
                    Exception e = new Exception("错误代码：" + code);
                    safeOnError(callback, "下载笔记时发生了错误", e);
                    return;
                }


                // Success is delivered on the main thread, like the errors, so callers may update
                // views from either Callback method.
                MyThread.doInUIThread(()->{
                    callback.onResult(bodyHTML, htmlHelper);
                });
            }
        }).start();
    }

    private static void safeOnError(final Callback callback, final String desc, final Exception e){
        MyThread.doInUIThread(()->{
            callback.onError(desc, e);
        });
    }


}
