/*
 * Closes any Closeable, ignoring null and every exception the close throws, for use in finally
 * blocks.
 */
package co.mellevel.lib.utils;

import java.io.Closeable;

public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }
}
