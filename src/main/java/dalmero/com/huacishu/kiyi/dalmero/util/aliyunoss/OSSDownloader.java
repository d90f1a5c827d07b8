package dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import dalmero.com.huacishu.kiyi.dalmero.App;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 负责sybj://开头图片的下载(本地有就拿本地的,没有就下载)
 */

public class OSSDownloader {
    static final String TAG = "KY_OSSDownloader";
    /**
     * Kilobytes downloaded since the last traffic report, shared by all calls.
     */
    private static double size_counter = 0;

    public static WebResourceResponse handleThumbReq(String url) throws Exception {
        String key = url.replace("sybj-thumb://", "");
        File sybj_dir = App.shared.getExternalSybjDirFile();
        File fileInSD = resolveInside(sybj_dir, key);
        WebResourceResponse response = null;
        if (fileInSD.exists()) {
            // A local original is decoded through ImageLoader and re-encoded in memory as JPEG at
            // quality 80, and is not cached.
            Bitmap bitmap = ImageLoader.load(fileInSD.getPath());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            byte[] bitmapdata = bos.toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapdata);
            response = new WebResourceResponse("image/jpg", "utf-8", inputStream);
        } else {
            // Thumbnails are cached under cache/thumbnail with the key's own folder layout.
            File cacheRoot = new File(App.shared.getCacheDir(), "thumbnail");
            File thumbCacheFile = resolveInside(cacheRoot, key);
            File parent = thumbCacheFile.getParentFile();
            if (thumbCacheFile.exists()) {
                Log.v(TAG, "缩略图存在：" + thumbCacheFile.getPath());
                response = imgFile2Response(thumbCacheFile);
            } else {

                // The parent folders are made before the download, so that writing the cache file
                // below can succeed for nested keys.
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                Log.v(TAG, "下载:" + thumbCacheFile.getPath());
                LightOSS lightOSS = new LightOSS();
                OSS oss = lightOSS.get_unsafe();
                GetObjectRequest request = new GetObjectRequest(lightOSS.getBucketName(), lightOSS.getFullKey(key));
                // Asks OSS to resize the image on the server with the l_60 parameter, so only the
                // small version is transferred. Thumbnails do not check in_plan or count traffic.
                request.setxOssProcess("image/resize,l_60");

                Map<String, Object> map = doRequest(request, oss);
                if (map.containsKey("exception")) {
                    throw (Exception) map.get("exception");
                }
                OSSAsyncTask task = (OSSAsyncTask) map.get("task");
                // The result is ready here because doRequest waited for the task to finish.
                GetObjectResult result = (GetObjectResult) task.getResult();
                Bitmap bitmap;
                try (InputStream inputStream = result.getObjectContent()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
                // An object that does not decode leaves no empty file in the cache.
                if (bitmap == null) {
                    throw new IOException("not an image: " + key);
                }
                try (FileOutputStream outputStream = new FileOutputStream(thumbCacheFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                }

                InputStream inputStream1 = new FileInputStream(thumbCacheFile);
                response = new WebResourceResponse("image/jpg", "utf-8", inputStream1);
            }
        }
        return response;
    }

    public static WebResourceResponse handleSybjReq(String url) throws Exception {
        String key = url.replace("sybj://", "");

        File sybj_dir = App.shared.getExternalSybjDirFile();
        File fileInSD = resolveInside(sybj_dir, key);
        WebResourceResponse response = null;
        // A local original is streamed as it is, without re-encoding.
        if (fileInSD.exists()) {
            Log.v(TAG, "use sd:" + fileInSD.getPath());
            response = imgFile2Response(fileInSD);
        } else {
            File cacheDir = new File(App.shared.getCacheDir(), "ossCache");
            if (!cacheDir.exists()) {
                //没有缓存目录,新建它
                boolean b = cacheDir.mkdirs();
                if (!b) {
                    throw new RuntimeException("oss cache directory创建失败");
                }
            }
            // Full images are cached under cache/ossCache, following the key's folders.
            File fileInCache = resolveInside(cacheDir, key);
            if (fileInCache.exists()) {
                Log.v(TAG, "use cache:" + fileInCache.getPath());
                response = imgFile2Response(fileInCache);
            } else {
                LightOSS lightOSS = new LightOSS();
                OSS oss = lightOSS.get_unsafe();

                // The flag is known only after get_unsafe has parsed the credentials. Returning
                // null here is the same answer as for a missing object.
                if (!lightOSS.isIn_plan()) {
                    Log.v(TAG, "not in plan");
                    return null;
                }

                Log.v(TAG, "check web:" + fileInCache.getPath());

                GetObjectRequest request = new GetObjectRequest(lightOSS.getBucketName(), lightOSS.getFullKey(key));
                Map<String, Object> map = doRequest(request, oss);
                if (map.containsKey("exception")) {
                    Exception exception = (Exception) map.get("exception");
                    //如果是404不存在,就返回空
                    if (exception instanceof ServiceException) {
                        int code = ((ServiceException) exception).getStatusCode();
                        if (code == 404) {
                            Log.e(TAG, key + "不存在");
                            return null;
                        }
                    }
                    throw exception;
                }
                OSSAsyncTask task = (OSSAsyncTask) map.get("task");

                Log.v(TAG, "save cache:" + fileInCache);
                GetObjectResult result = (GetObjectResult) task.getResult();
                // Bytes divided by 1000, so 250000 bytes count as 250.0 KB. This is counted before
                // decoding, so an object that fails to decode still adds to the total.
                double size_kb = result.getContentLength() / 1000.0;

                tellTraffic(lightOSS, size_kb);

                Bitmap bitmap;
                try (InputStream inputStream = result.getObjectContent()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
                // An object that does not decode leaves no empty file in the cache.
                if (bitmap == null) {
                    throw new IOException("not an image: " + key);
                }
                // The cache directory may hold nested folders from the key, which must exist
                // before the file can be opened.
                fileInCache.getParentFile().mkdirs();
                try (FileOutputStream outputStream = new FileOutputStream(fileInCache)) {
                    // Full images are stored at quality 85, thumbnails at 80, so the cached file
                    // is a re-encoded copy, not the original bytes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                }
                response = new WebResourceResponse("image/jpg", "utf-8", new FileInputStream(fileInCache));
            }
        }
        return response;
    }

    /**
     * Sends an async get and blocks until it ends. On failure the client exception wins over the
     * service one under "exception". The task is always stored, so callers read the result from
     * it.
     */
    private static Map<String, Object> doRequest(GetObjectRequest request, OSS oss) {
        final Map<String, Object> map = new HashMap<>();
        OSSAsyncTask<GetObjectResult> task = oss.asyncGetObject(request, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion,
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

    /**
     * Reports once the running total passes 1000 KB, then resets the total to 0. The whole total
     * is sent: after 400, 400 and 300 KB, 1100 is reported. A failed report is only logged, and the
     * total stays reset.
     */
    private static void tellTraffic(LightOSS lightOSS, double size_kb) {
        size_counter += size_kb;
        if (size_counter > 1000) {
            double total_kb = size_counter;
            size_counter = 0;
            try {
                tellTrafficCore(lightOSS, total_kb);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "tellTraffic失败", e);
            }
        }
    }

    private static void tellTrafficCore(LightOSS lightOSS, double file_size_kb) throws Exception {
        // Sends the kilobyte total as text with a fixed "android" tag, and authorises with the
        // same token as the STS request. The reply is only logged.
        RequestBody formBody = new FormBody.Builder()
                .add("info", "android")
                .add("size", "" + file_size_kb)
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .header("Authorization", "Token " + App.shared.getKYOauthToken())
                .url(lightOSS.getTraffic_upload_url())
                .post(formBody)
                .build();
        Response response = client.newCall(request).execute();
        String jsonString = response.body().string();
        Log.v(TAG, jsonString);
    }


    /**
     * Compares canonical paths, so a key such as "../x" or "a/../../x", which ends up outside
     * base, throws. An empty key also throws, because its path equals base and lacks the trailing
     * separator.
     */
    private static File resolveInside(File base, String key) throws IOException {
        File file = new File(base, key);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("invalid key: " + key);
        }
        return file;
    }

    /**
     * Always labels the stream image/jpg with utf-8, whatever the file's real format.
     */
    public static WebResourceResponse imgFile2Response(File file) throws Exception {
        InputStream inputStream = new FileInputStream(file);
        WebResourceResponse response = new WebResourceResponse("image/jpg", "utf-8", inputStream);
        return response;
    }
}
