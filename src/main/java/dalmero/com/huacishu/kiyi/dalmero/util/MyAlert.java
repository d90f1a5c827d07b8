/*
 * Shows a one-button error dialog from any thread. Off the main looper, the call re-posts itself
 * through MyThread so that the dialog is only ever built on the UI thread.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

public class MyAlert {
    static final String TAG = "KY_MyAlert";

    public static void errorOk(final Activity activity, final String title, final Object content){
        if (Looper.myLooper() == Looper.getMainLooper()) {
            errorOkCore(activity, title, content);
        }else{
            MyThread.doInUIThread(()->{
                errorOk(activity, title, content);
            });
        }
    }

    private static void errorOkCore(final Activity activity, final String title, final Object content){
        try {
            // The content is turned into text by string concatenation, so a null prints as "null"
            // and an exception prints its toString. A failure while showing the dialog is only
            // logged.
            new MaterialDialog.Builder(activity)
                    .title(title)
                    .content("" + content)
                    .positiveText("确定")
                    .show();
        }catch (Exception e){
            Log.e(TAG, "" + e);
        }
    }

}
