/*
 * Static helpers shared by the download screens and the download service. A URL always maps to the
 * same finished-file path, with a ".tmp" file beside it, so the service can resume and the screens
 * can find or delete the file. The other helpers turn stored strings (null, "null", blank) into
 * safe strings and numbers and format byte counts.
 */
package com.quatator.app.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** Helpers of the download screens and the download service: paths, sizes, parsing. */
public class P_Download {

    /** True when no entry of the list has this URL (the list may be null). */
    public static boolean isAllowDownload(String url, ArrayList<HashMap<String, String>> list) {
        if (list == null) {
            return true;
        }
        // Null entries never match, and a null url matches nothing, so a null url is always
        // allowed.
        for (HashMap<String, String> entry : list) {
            if (entry != null && url != null && url.equals(entry.get("URL"))) {
                return false;
            }
        }
        return true;
    }

    /** null and "null" become "". */
    public static String isNull(String value) {
        return value == null || value.equals("null") ? "" : value;
    }

    /** 0 for empty or bad input; values past the int range are clamped. */
    public static int getInteger(String value) {
        // Only values above the int range are clamped. Example: "3000000000" gives 2147483647, and
        // "-5" stays -5.
        return (int) Math.min(Integer.MAX_VALUE, getLong(value));
    }

    /** 0 for empty or bad input. */
    public static long getLong(String value) {
        try {
            // The trim lets " 42 " parse as 42.
            return Long.parseLong(isNull(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "512 B", "1.5 KB", "12.3 MB", "1.02 GB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // Divides by 1024 until the value is below 1024 or the unit reaches TB. Example: 1572864
        // becomes 1536 KB, then 1.5 MB, which prints as "1.50 MB" because values under 10 get two
        // decimals.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps the dot as the decimal separator in every locale.
        return String.format(Locale.US, size < 10 ? "%.2f %s" : "%.1f %s", size, units[unit]);
    }

    /**
     * The finished file of a URL: the app's own movies folder (no permission needed, covered by
     * the FileProvider paths), named by a hash of the URL with the URL's extension.
     */
    public static String getFilePath(Context context, String url) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        }
        // The result of mkdirs is ignored, because a directory that already exists is fine.
        dir.mkdirs();
        return new File(dir, fileName(url)).getAbsolutePath();
    }

    /** The partial file of a URL while it downloads. */
    public static String getTempFilePath(Context context, String url) {
        // The temp file sits next to the final file, so complete can move it with a rename within
        // one directory.
        return getFilePath(context, url) + ".tmp";
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // False when the file is missing or could not be deleted.
        return file.exists() && file.delete();
    }

    private static String fileName(String url) {
        String value = isNull(url);
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            // 32 hex digits, zero-padded, so the same URL always gives the same name.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Falls back to the string's hash code when MD5 is unavailable.
            name = Integer.toHexString(value.hashCode());
        }
        // The extension is kept only if the dot is at most 6 characters from the end. Example:
        // "video.mp4" gives 9 minus 5, which is 4, so ".mp4" is appended in lower case;
        // "file.longext1" gives 8 and keeps no extension. A query string is not part of the last
        // path segment.
        String last = Uri.parse(value).getLastPathSegment();
        int dot = last == null ? -1 : last.lastIndexOf('.');
        if (dot >= 0 && last.length() - dot <= 6) {
            name += last.substring(dot).toLowerCase(Locale.US);
        }
        return name;
    }
}
