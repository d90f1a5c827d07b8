package dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss;

/**
 * 主要是OSS对象key的处理
 */

public class OSSUtil {

    /**
     * 拼接url，防止出现不必要的斜杠
     */
    public static String concatURL(String base, String path) {
        // Only one leading slash is dropped: ("a", "/b") gives "a/b", but "//b" gives "a//b".
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        if (path.startsWith("/")) {
            path = path.substring(1, path.length());
        }
        return base + path;
    }
}
