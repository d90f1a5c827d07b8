/*
 * Serves a batch upload of local files to OSS, started from a JSON array of keys. The keys are
 * parsed and an OSS client is obtained on a background thread. Back on the UI thread, a progress
 * dialog opens and one put request is sent at a time. Each success callback calls uploadCore
 * again, which either starts the next key or, once every key is done, closes the dialog and runs
 * reloadOSSWeb() in the web view. The list, the counters, the dialog and currentTask are shared
 * state. upload must run before uploadCore, because showDialog creates the dialog that
 * updateDialog and dismissDialog use.
 */
package dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss;

import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.util.ArrayList;
import java.util.List;

import dalmero.com.huacishu.kiyi.dalmero.MainActivity;
import dalmero.com.huacishu.kiyi.dalmero.util.MyAlert;
import dalmero.com.huacishu.kiyi.dalmero.util.MyThread;

import org.json.JSONArray;

public class BatchPicUploader {
    final String TAG = "KY_BatchPicUploader";
    MainActivity activity;

    OSS oss;
    LightOSS lightOSS;
    /**
     * Keys in the order of the JSON array. The list is cleared at the start of each upload call,
     * so a new batch replaces the old one.
     */
    List<String> needUploads = new ArrayList<String>();
    int taskTotalNumbers = 0;
    /**
     * Counts uploads started, not finished: it is raised before each put, so it is also the
     * 1-based position of the key in flight. With 3 keys, after the second success it goes from 2
     * to 3 and key index 2 is sent.
     */
    int uploadedNumbers = 0;

    MaterialDialog materialDialog;

    /**
     * The put in flight. The dialog's stop button cancels it, and the cancellation comes back
     * through onFailure.
     */
    OSSAsyncTask<PutObjectResult> currentTask;

    public BatchPicUploader(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 安全的调用,直接调用,不需要try catch包裹
     */
    public void upload_wrapper(String jsonKeys) {
        // Only errors thrown on the calling thread, such as a string that is not a JSON array,
        // land here. Errors in the background step are reported inside upload itself.
        try {
            upload(jsonKeys);
        } catch (Exception e) {
            e.printStackTrace();
            MyAlert.errorOk(activity, "内容上传失败", e);
        }
    }

    private void upload(final String jsonKeysStr) throws Exception {
        needUploads.clear();
        // Each element is read with getString, and a malformed string throws to upload_wrapper
        // before any state beyond the cleared list changes.
        JSONArray jsonArray = new JSONArray(jsonKeysStr);
        for (int i = 0; i < jsonArray.length(); i++) {
            String key = jsonArray.getString(i);
            needUploads.add(key);
        }
        taskTotalNumbers = needUploads.size();
        uploadedNumbers = 0;

        // Kept in a field because OSSUploader.getPutRequest reads the prefixes that get_unsafe
        // fills in.
        lightOSS=new LightOSS();
        // get_unsafe may do a blocking HTTP call, so it runs off the UI thread. The dialog and the
        // first upload start only after it succeeds. On failure no dialog is shown.
        MyThread.doInBg(() -> {
            try {
                oss=lightOSS.get_unsafe();
            } catch (Exception e) {
                e.printStackTrace();
                MyAlert.errorOk(activity, "上传初始化失败", e);
                return;
            }
            MyThread.doInUIThread(() -> {
                showDialog();
                uploadCore();
            });
        });

    }

    /**
     * 调用的情况，1：初次调用，正常开始，2： 一个文件顺利上传完毕后
     */
    private void uploadCore() {
        // With an empty array the total is 0, so the first call closes the dialog at once, and
        // callbackWebview does nothing because nothing was started.
        if (uploadedNumbers == taskTotalNumbers) {
            dismissDialog();
            callbackWebview();
        } else {
            uploadedNumbers++;
            String key = needUploads.get(uploadedNumbers - 1);
            updateDialog(key);
            PutObjectRequest put = OSSUploader.getPutRequest(lightOSS,key);
            currentTask =oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // SDK callbacks arrive off the UI thread, and uploadCore touches the dialog,
                    // so it is posted back to the UI thread.
                    MyThread.doInUIThread(() -> {
                        uploadCore();
                    });
                }

                @Override
                public void onFailure(PutObjectRequest request,
                                      ClientException clientExcepion, ServiceException serviceException) {
                    MyThread.doInUIThread(() -> {
                        handleFail(clientExcepion, serviceException);
                    });
                }
            });
        }
    }

    /**
     * The dialog is closed first in both branches. The page is reloaded in both, so files that
     * finished before the failure still show.
     */
    private void handleFail(ClientException clientExcepion, ServiceException serviceException) {
        dismissDialog();
        //如果客户端主动取消了任务，则不提示错误，只刷新网页
        if (clientExcepion != null && clientExcepion.getMessage().contains("Task is cancelled")) {
            callbackWebview();
        } else {
            // The message built by OSSUploader for the service error is used first. When it gives
            // null, LightOSS.getMsg builds one from whichever exception is present.
            String msg = OSSUploader.getErrorMessage(serviceException);
            if (msg == null) {
                msg=LightOSS.getMsg(clientExcepion,serviceException);
            }
            Log.e(TAG, msg);
            MyAlert.errorOk(activity, "上传遇到问题", msg);
            callbackWebview();
        }
    }

    /**
     * <p>
     * It will run javascript: reloadOSSWeb()
     * </p>
     */
    private void callbackWebview() {
        // Reloads only if at least one upload was started. For an empty batch this means no
        // JavaScript runs.
        if(uploadedNumbers!=0){
            Log.v(TAG, "callbackWebview:reloadOSSWeb");
            activity.webView.evaluateJavascript("reloadOSSWeb()",null);
        }
    }

    private void showDialog() {
        // A determinate bar with a maximum of 100 that updateDialog resets to 0 for each file.
        // Since the dialog is not cancelable, the stop button is the only way to end it early.
        materialDialog = new MaterialDialog.Builder(activity)
                .title(uploadedNumbers + "/" + taskTotalNumbers)
                .content("正在上传")
                .progress(false, 100)
                .cancelable(false)
                .positiveText("终止")
                .onPositive((dialog, which) -> {
                    currentTask.cancel();
                })
                .show();
    }

    private void updateDialog(String key) {
        // The title shows the position of the file being sent, for example "2/5" while the second
        // of five is in flight.
        materialDialog.setTitle(uploadedNumbers + "/" + taskTotalNumbers);
        materialDialog.setContent("正在上传:" + key);
        materialDialog.setProgress(0);
    }

    private void dismissDialog() {
        materialDialog.dismiss();
    }
}
