package com.dortator.android.app.http;

import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /**
     * Close {@link InputStream} without throwing Exception
     *
     * @param stream InputStream to close
     */
    public static void closeStreamQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }
}
