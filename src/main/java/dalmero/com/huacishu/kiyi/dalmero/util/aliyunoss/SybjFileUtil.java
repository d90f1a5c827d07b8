/*
 * Maps OSS object keys to local files under the sybj folder of external storage, so key "a/b.jpg"
 * resolves to sybj/a/b.jpg there.
 */
package dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss;

import android.os.Environment;

import java.io.File;

public class SybjFileUtil {


    /**
     * 把对象key映射为本地文件路径
     *
     * @param key
     * @return
     */
    public static String key2path(String key) {
        File file = new File(getLocalFileRoot(), key);
        return file.getPath();
    }

    // 外部存储卡下的sybj目录
    public static File getLocalFileRoot() {
        return new File(Environment.getExternalStorageDirectory(), "sybj");
    }

}
