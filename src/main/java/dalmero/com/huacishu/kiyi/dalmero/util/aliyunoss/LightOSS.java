/*
 * Obtains STS credentials and turns them into a configured OSS client. get_unsafe reads the
 * sts_point URL from shared preferences and calls it with the app's token. The parsed JSON is kept
 * in a static cache until its expiry. The same JSON fills this instance's bucket, prefixes,
 * endpoints, callback and traffic URLs, and the in_plan flag. Every getter returns null, or false,
 * until get_unsafe has succeeded on the same instance, so callers create a LightOSS, call
 * get_unsafe, and only then read it.
 */
package dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;

import java.util.HashMap;
import java.util.Map;

import dalmero.com.huacishu.kiyi.dalmero.App;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LightOSS {
    /**
     * Static, so it is shared by every instance. It maps each token to its JSON and a single "due"
     * key to the expiry of the last fetch.
     */
    private static Map<String, Object> cache = new HashMap<>();
    final String TAG = "KY_LightOSS";
    private String bucketName;
    private String prefixSybj;
    private String prefix_cover;
    private String endpoint_http;
    private String bucket_point_http;
    private String traffic_upload_url;
    private String callbackUrl;

    private boolean in_plan = false;
    private long token_due = 0;

    public LightOSS() {
    }

    public OSS get_unsafe() throws Exception {
        Log.v(TAG, "fetchStsToken");
        String ky_oauth_token = App.shared.getKYOauthToken();
        String sts_point = App.getSharedPreferences().getString("sts_point", null);
        JSONObject jsonObject = null;

        // The cached JSON is used only while "due" is later than System.currentTimeMillis().
        // Otherwise it is fetched again.
        if (cache.containsKey(ky_oauth_token)) {
            long due = (long) cache.get("due");
            if (due > System.currentTimeMillis()) {
                jsonObject = (JSONObject) cache.get(ky_oauth_token);
            }
        }

        if (jsonObject == null) {
            Log.v(TAG, "token不存在或已过期，直接下载");
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .header("Authorization", "Token " + ky_oauth_token)
                    .url(sts_point).build();
            // A synchronous call, so get_unsafe blocks and belongs on a background thread.
            Response response = client.newCall(request).execute();
            String jsonString = response.body().string();
            jsonObject = new JSONObject(jsonString);
            // The status is read from the JSON body, not from the HTTP response. A non-200 value
            // throws before anything is cached, so failures are retried on the next call.
            int status_code = jsonObject.getInt("status_code");
            if (status_code != 200) {
                throw new RuntimeException("status code error:" + status_code);
            }
            long token_due = jsonObject.getLong("expiration_unix");
            cache.put("due", token_due);
            cache.put(ky_oauth_token, jsonObject);
        }

        String AccessKeyId = jsonObject.getString("access_key_id");
        String AccessKeySecret = jsonObject.getString("access_key_secret");
        String SecurityToken = jsonObject.getString("security_token");
        prefixSybj = jsonObject.getString("prefix_sybj");
        prefix_cover = jsonObject.getString("prefix_cover");
        endpoint_http = jsonObject.getString("endpoint_http");
        bucket_point_http = jsonObject.getString("bucket_point_http");
        bucketName = jsonObject.getString("bucket_name");
        callbackUrl=jsonObject.getString("upload_callback_url");
        traffic_upload_url=jsonObject.getString("traffic_upload_url");
        // Read by OSSDownloader, which skips full-size downloads when this is false.
        in_plan = jsonObject.getBoolean("oss_is_on");

        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(AccessKeyId, AccessKeySecret, SecurityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // Connect and socket timeouts of 15 seconds, at most 5 concurrent requests and 2 retries
        // per failed request.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        OSS oss = new OSSClient(App.shared, endpoint_http, credentialProvider, conf);
        return oss;
    }

    public String getBucketName() {
        return bucketName;
    }

    //拼接sybj路径
    public String getFullKey(String shortKey) {
        // For example, prefix "p/" and short key "a/b.jpg" give "p/a/b.jpg".
        return prefixSybj + shortKey;
    }

    public String getTraffic_upload_url() {
        return traffic_upload_url;
    }

    public String getPrefix_cover() {
        return prefix_cover;
    }

    public String getBucket_point_http() {
        return bucket_point_http;
    }

    /**
     * When both exceptions are given, the service message replaces the client one. With neither,
     * the literal text "null" is returned.
     */
    public static String getMsg(ClientException clientExcepion,ServiceException serviceException){
        String msg = "null";
        if (clientExcepion != null) {
            //客户端异常
            clientExcepion.printStackTrace();
            msg="Request exception:"+ clientExcepion.getMessage()+"\n"+clientExcepion.toString();
        }
        if (serviceException != null) {
            //服务端异常
            msg="Service exception:"+serviceException.getErrorCode()+"\n"+serviceException.getRawMessage();
        }

        return msg;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public boolean isIn_plan() {
        return in_plan;
    }
}
