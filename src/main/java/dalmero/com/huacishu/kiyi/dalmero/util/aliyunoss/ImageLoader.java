package dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageLoader {
    /**
     * The picture in the file at path, or null when it can't be decoded.
     */
    public static Bitmap load(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
