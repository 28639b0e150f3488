package app.bridge2;

import java.io.Closeable;
import java.net.HttpURLConnection;

/**
 * Null-safe closing of streams and connections in finally blocks.
 */
public abstract class IoUtils {
    // Errors from close are ignored
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
