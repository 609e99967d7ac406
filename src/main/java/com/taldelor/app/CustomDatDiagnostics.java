/*
 * Logs facts about xray/custom.dat under the app files directory: path, existence, type,
 * readability and size. For a readable regular file it also logs the SHA-256 of its content.
 * Exceptions are caught and logged as errors rather than thrown to the caller.
 */
package com.taldelor.app;

import android.content.Context;
import android.util.Log;

import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class CustomDatDiagnostics {
    public static final CustomDatDiagnostics INSTANCE = new CustomDatDiagnostics();

    private static final String TAG = "CustomDatDiag";

    private CustomDatDiagnostics() {
    }

    // Byte-to-hex transform invoked through SwitchFunction
    public static CharSequence formatByte(byte b) {
        return byteToHex(b);
    }

    private static final CharSequence byteToHex(byte b) {
        // %02x on a byte gives two lowercase hex digits; a negative byte prints unsigned, so -1
        // gives "ff".
        return String.format("%02x", b);
    }

    public final void log(Context context) {
        File file = new File(context.getFilesDir(), "xray/custom.dat");
        try {
            Log.i(TAG, "path=" + file.getAbsolutePath());
            Log.i(TAG, "exists=" + file.exists());
            Log.i(TAG, "isFile=" + file.isFile());
            Log.i(TAG, "canRead=" + file.canRead());
            // A missing file logs -1 and an empty file logs 0, so the two cases stay apart.
            Log.i(TAG, "size=" + (file.exists() ? file.length() : -1L));
            if (!file.isFile() || !file.canRead()) {
                Log.w(TAG, "custom.dat is not readable");
                return;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            InputStream stream = new BufferedInputStream(new FileInputStream(file), 8192);
            try {
                // Reads in 1 MiB chunks. read returns -1 at end of stream; 0 is also treated as
                // the end here.
                byte[] buffer = new byte[1048576];
                while (true) {
                    int read = stream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    digest.update(buffer, 0, read);
                }
            } catch (Throwable error) {
                try {
                    throw error;
                } catch (Throwable thrown) {
                    // On failure closeFinally closes the stream, adding any close error to the
                    // original one, and the error is rethrown to the outer catch.
                    CloseableKt.closeFinally(stream, error);
                    throw thrown;
                }
            }
            stream.close();
            byte[] digestBytes = digest.digest();
            // A limit of -1 means no truncation, so all 32 digest bytes are joined with no
            // separator.
            Log.i(TAG, "sha256=" + ArraysKt.joinToString(digestBytes, "", "", "", -1, "...", new SwitchFunction(0)));
        } catch (Exception e) {
            Log.e(TAG, "diagnostic failed", e);
        }
    }
}
