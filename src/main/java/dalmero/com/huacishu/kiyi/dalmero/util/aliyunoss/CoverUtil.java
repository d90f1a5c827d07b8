/*
 * Lets the user crop a cover picture, then uploads it and hands its public URL to the web page.
 * takeCover opens the cropper with guidelines and a fixed 20:27 aspect ratio. onActivityResult
 * picks out its own request code and passes the cropped file to handleImg. handleImg resizes the
 * file on the calling thread, then uploads it in the background under the cover prefix with a
 * public-read ACL. When the put finishes, setCover(url) is run in the web view on the UI thread.
 */
package dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.HashMap;
import java.util.Map;

import dalmero.com.huacishu.kiyi.dalmero.MainActivity;
import dalmero.com.huacishu.kiyi.dalmero.util.MyAlert;
import dalmero.com.huacishu.kiyi.dalmero.util.MyThread;
import dalmero.com.huacishu.kiyi.dalmero.util.TakePictureUtil;

public class CoverUtil {
    final static String TAG = "KY_CoverUtil";
    /**
     * Request code used to recognise the cropper's result in onActivityResult.
     */
    static final int CODE_REQ_COVER = 862;
    MainActivity activity;

    public CoverUtil(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 安全版本,无需try-catch,直接调用
     */
    public void takeCover() {
        Intent intent = CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(20, 27)
                .getIntent(activity);
        activity.startActivityForResult(intent, CODE_REQ_COVER);
    }

    /**
     * Returns true for the cover request code whether the crop succeeded, failed or was cancelled,
     * so the caller can stop dispatching. For any other code it returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isHandle = false;
        if (requestCode == CODE_REQ_COVER) {
            isHandle = true;
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                String filepath = resultUri.getPath();
                try {
                    // Errors from resizing are only logged, with no alert, unlike upload errors.
                    handleImg(filepath);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "" + e);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(TAG, "" + error);
            }
        }
        return isHandle;
    }

    /**
     * 处理裁剪后封面图片的逻辑，所有逻辑都在这里和其他流程脱钩
     */
    public void handleImg(final String filepath) throws Exception {
        // Runs on the calling thread before the background step, so the file is already rewritten
        // when the upload reads it.
        TakePictureUtil.resizeCore(filepath, 200);

        MyThread.doInBg(() -> {
            try {
                handleUpload_unsafe(filepath);
            }catch (Exception e){
                // Any failure while getting credentials, uploading or building the URL is shown to
                // the user in an alert.
                MyAlert.errorOk(activity, "保存失败",e);
            }
        });
    }

    private void handleUpload_unsafe(String filepath) throws Exception {
        LightOSS lightOSS = new LightOSS();
        OSS oss = lightOSS.get_unsafe();

        // The object name is the current time in milliseconds plus ".jpg", placed under the cover
        // prefix returned by the STS response.
        String OSSKey = System.currentTimeMillis() + ".jpg";
        String fullKey = lightOSS.getPrefix_cover() + OSSKey;
        PutObjectRequest put = new PutObjectRequest(lightOSS.getBucketName(), fullKey, filepath);
        ObjectMetadata metadata = new ObjectMetadata();
        // A public-read object ACL lets the plain bucket URL built below be fetched without
        // signing.
        metadata.setHeader("x-oss-object-acl", "public-read");
        put.setMetadata(metadata);

        // Blocks this background thread until the put ends. A stored exception is rethrown so that
        // handleImg shows it.
        Map<String, Object> map = doRequest(put, oss);
        if (map.containsKey("exception")) {
            throw (Exception) map.get("exception");
        }
        String url = OSSUtil.concatURL(lightOSS.getBucket_point_http(), fullKey);
        // Fills the placeholder, so a URL u becomes the call setCover('u').
        final String jsString = "setCover('xxx')".replace("xxx", url);
        Log.v(TAG, "jsString:" + jsString);
        MyThread.doInUIThread(() -> {
            activity.webView.evaluateJavascript(jsString, null);
        });
    }

    /**
     * Starts an async put, then blocks on waitUntilFinished, so it must not run on the UI thread.
     * On failure the client exception is stored in preference to the service one. On success the
     * map holds only "task".
     */
    private static Map<String, Object> doRequest(PutObjectRequest put, OSS oss) {
        final Map<String, Object> map = new HashMap<>();
        OSSAsyncTask<PutObjectResult> task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                  ServiceException serviceException) {
                if (clientExcepion != null) {
                    map.put("exception", clientExcepion);
                } else if (serviceException != null) {
                    map.put("exception", serviceException);
                }
            }
        });
        task.waitUntilFinished();
        map.put("task", task);
        return map;
    }
}
