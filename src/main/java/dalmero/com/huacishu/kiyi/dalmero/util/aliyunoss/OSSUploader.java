/*
 * Builds Aliyun OSS upload requests and turns upload errors into user-facing text. getPutRequest
 * uses one short key for the bucket object key, the local source file from SybjFileUtil, and the
 * callback variables.
 */
package dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss;

import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.util.HashMap;
import java.util.Map;

import dalmero.com.huacishu.kiyi.dalmero.App;

public class OSSUploader {
    final static String TAG = "KY_Uploader";

    /**
     * The short key drives both sides: OSS stores the object under the prefixed full key, and the
     * file is read from the matching local path.
     */
    public static PutObjectRequest getPutRequest(final LightOSS lightOSS, String short_key) {
        PutObjectRequest put = new PutObjectRequest(lightOSS.getBucketName(),
                lightOSS.getFullKey( short_key),
                SybjFileUtil.key2path(short_key));
        // 设置ossRequest属性
        put.setCRC64(OSSRequest.CRC64Config.YES);
        // 设置上传回调参数
        put.setCallbackParam(new HashMap<String, String>() {
            {
                put("callbackUrl", lightOSS.getCallbackUrl());
                // OSS fills ${object} and ${size} itself, and the ${x:...} fields come from the
                // callback vars set below, so their names must match.
                put("callbackBody", "full_key=${object}&size=${size}&token=${x:token}&short_key=${x:short_key}");
            }
        });
        Map<String, String> vars = new HashMap<>();
        vars.put("x:token", App.shared.getKYOauthToken());
        vars.put("x:short_key", short_key);
        put.setCallbackVars(vars);
        return put;
    }

    public static String getErrorMessage(ServiceException serviceException) {
        String errorMsg = null;
        if (serviceException != null) {
            int statusCode = serviceException.getStatusCode();
            errorMsg = serviceException.getRawMessage();
            // A null exception yields null, and only status 203 has its Message section mapped;
            // codes 444, 445 and -1 become fixed texts.
            if (statusCode == 203) {
                errorMsg = errorMsg.substring(errorMsg.indexOf("<Message>"), errorMsg.indexOf("</Message>"));
                if (errorMsg.contains("444")) {
                    errorMsg = "存储容量不足";
                } else if (errorMsg.contains("445")) {
                    errorMsg = "数据同步服务已过期";
                } else if (errorMsg.contains("-1")) {
                    errorMsg = "网络不稳定，请重试";
                }
            }
        }
        return errorMsg;
    }
}
