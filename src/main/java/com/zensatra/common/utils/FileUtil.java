/*
 * Reads text: whole streams as UTF-8, and single META-INF entries from the app's own installed
 * APK, opened as a zip file.
 */
package com.zensatra.common.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    /**
     * The text of the entry META-INF/name in the app's own APK (where the packager puts it), ""
     * when it is absent or unreadable.
     */
    public static String getMetaInfStr(Context context, String name) {
        // sourceDir is the path of the installed base APK. try-with-resources closes the zip on
        // every path, and the entry's stream is read fully before that close.
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry entry = apk.getEntry("META-INF/" + name);
            return entry == null ? "" : readString(apk.getInputStream(entry));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 only at the end of the stream; each pass copies just the n bytes it
            // got, so a short read of 10 bytes writes 10, not 4096.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
