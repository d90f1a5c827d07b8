/*
 * Reads an input stream to its end into a UTF-8 string.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil {
    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String convertStreamToString(InputStream inputStream) throws IOException {
        // The resource block closes the caller's stream even when a read fails.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // Decoding after all bytes are in keeps a character split across two 8192-byte chunks
            // whole; an empty stream gives an empty string.
            return buffer.toString("UTF-8");
        }
    }
}
