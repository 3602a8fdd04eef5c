/*
 * Small string helpers: a lookup of application meta-data, Base64 to text, a scan for a query
 * parameter, and one part of a split string by index.
 */
package com.zensatra.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class Utils {

    /**
     * The application's meta-data string under key, null if there is none.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; a key that holds a
            // number rather than a string also gives null from getString.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Base64 text decoded to UTF-8.
     */
    public static String decodeToString(String base64) {
        // Base64.DEFAULT accepts line breaks and padding; malformed input makes decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * The decoded value of the URL's query parameter of exactly that name, "" when it has none.
     */
    public static String getValueByName(String url, String name) {
        // With no '?', indexOf gives -1 and the whole URL is scanned. Splitting at both & and #
        // keeps a fragment off the last value: for a?x=1#frag, the name x gives 1.
        for (String pair : url.substring(url.indexOf('?') + 1).split("[&#]")) {
            // Matching on the name= prefix means uid does not match a pair such as uid2=5; the
            // first matching pair wins.
            if (pair.startsWith(name + "=")) {
                return Uri.decode(pair.substring(name.length() + 1));
            }
        }
        return "";
    }

    /**
     * The index-th part of str split at the literal separator, "" when there is none.
     */
    public static String getStrIndex(String str, String separator, int index) {
        // Pattern.quote makes separators such as | or . split literally. split drops trailing
        // empty parts, so "a,b,," split at "," has 2 parts, and index 2 gives "".
        String[] parts = str.split(Pattern.quote(separator));
        return index >= 0 && index < parts.length ? parts[index] : "";
    }
}
