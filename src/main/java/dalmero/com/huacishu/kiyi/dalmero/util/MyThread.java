/*
 * Small helpers that run work on a new background thread or post it to the main looper. doInBg can
 * also hand the background result to a UI callback.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MyThread {
    public interface BgThreadCallBack{
        Object executeInBg();
    }

    public interface UIThreadCallBack{
        void executeInUI(Object result);
    }

    public static void doInBg(final BgThreadCallBack bgThreadCallBack, final UIThreadCallBack uiThreadCallBack){
        new Thread(){
            @Override
            public void run(){
                // With a null background callback the thread does nothing. With a null UI callback
                // the result is still computed but never delivered.
                if(bgThreadCallBack != null){
                    Object result;
                    result = bgThreadCallBack.executeInBg();

                    if (uiThreadCallBack != null) {
                        //将后台结果交给主线程处理
                        new Handler(Looper.getMainLooper()).post(()->{uiThreadCallBack.executeInUI(result);});
                    }
                }

            }
        }.start();
    }

    public static void doInUIThread(final Runnable runnable){
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void toast(final Context context, final CharSequence string){
        // The toast is posted to the main looper, so this can be called from a worker thread.
        doInUIThread(()-> Toast.makeText(context, string, Toast.LENGTH_LONG).show());
    }

    public static void doInBg(final Runnable runnable){
        new Thread(runnable).start();
    }

}
