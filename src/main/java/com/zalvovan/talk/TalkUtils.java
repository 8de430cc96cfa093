package com.zalvovan.talk;

import android.content.Context;

import com.zalvovan.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * TalkUtils holds file helpers of Talk.
 */
public class TalkUtils {

    private static final String TAG = TalkUtils.class.getSimpleName();

    /**
     * This method checks whether a file exists in the application's files directory.
     *
     * @param context The context.
     * @param name The file name.
     * @return boolean
     */
    public static boolean fileExists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    /**
     * This method reads all bytes of a stream. The stream is left open.
     *
     * @param inputStream The stream, or null.
     * @return byte[], or null for a null stream or a failed read
     */
    public static byte[] getByteArrayFromInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int size;

        try {
            while ((size = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
        } catch (IOException e) {
            Log.e(TAG, "read failed : " + e);
            return null;
        }

        return outputStream.toByteArray();
    }
}
