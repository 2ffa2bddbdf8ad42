/*
 * Static helpers shared across the app: date formatters and conversions, a network check that
 * combines the system background-data switch with the sync_mobile and sync_roaming preferences, a
 * download-manager lookup, one-time default preferences, string joining, and recursive file delete
 * and copy. No state is shared between calls. Each formatter getter builds a new SimpleDateFormat,
 * so callers never share one instance across threads.
 */
package net.pelrifen.android.voiceofreason.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.pelrifen.android.voiceofreason.R;

/**
 * Container for various commonly used static methods.
 */
public class Helpers {

    private static final String TAG = Helpers.class.getSimpleName();

    // RFC 1123 style date formatter
    public static SimpleDateFormat getFormatterEcho() {
        // Locale.US keeps day and month names in English whatever the device locale is. The time
        // zone is left at the formatter's default.
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    /**
     * Return DateFormat, configured for current user locale.
     */
    public static SimpleDateFormat getFormatterLocal() {
        Locale loc = Locale.getDefault();
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm", loc);

        TimeZone tz = TimeZone.getDefault();
        df.setTimeZone(tz);

        return df;
    }

    public static SimpleDateFormat getFormatterDatabase() {
        // The formatter is fixed to UTC, so the Z field always prints +0000 and stored strings do
        // not depend on the device's zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("UTC");

        df.setTimeZone(tz);
        return df;
    }

    /**
     * Return date converted to string using default formatter.
     */
    public static String dateToLocalString(Date d) {
        return getFormatterLocal().format(d);
    }

    public static long dateToTimestamp(Date d) {
        // The Calendar is set to d and read straight back, so the result equals the Date's own
        // millisecond value.
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        return cal.getTimeInMillis();
    }

    public static Date timestampToDate(long timestamp) {
        return new Date(timestamp);
    }

    /**
     * Test if internet connection is available. Takes into account current network type
     * and user preferences.
     *
     * @param context  context
     * @param ignorePreferences  true for a manual update, which ignores user preferences
     * @return True if connection is allowed at this time; false otherwise
     */
    public static boolean isNetworkAvailable(Context context, boolean ignorePreferences) {
        boolean flag = true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which the check below treats as unavailable.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // When the system background-data switch is off, the result is false even for a manual
        // update.
        boolean isBackgroundDataAvailable = cm.getBackgroundDataSetting();

        if (!isBackgroundDataAvailable || ni == null) {
            Log.d(TAG, "Internet connection is not available.");
            flag = false;
        } else {
            // The connection state is the starting value; the preference checks below can only
            // turn it to false.
            flag = ni.isConnected();

            // If a manual update, ignore user preferences.
            if (!ignorePreferences) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Both preferences default to false when unset, so a fresh install syncs only on
                // Wi-Fi.
                boolean connectionAllowed = sharedPrefs.getBoolean("sync_mobile", false);
                boolean roamingAllowed = sharedPrefs.getBoolean("sync_roaming", false);

                int networkType = ni.getType();
                boolean isRoaming = ni.isRoaming();

                // Wi-Fi is always allowed. Any other network passes only if it is TYPE_MOBILE,
                // sync_mobile is true, and it is either not roaming or sync_roaming is true. For
                // example, a roaming mobile link with sync_roaming false gives false, and a
                // network of any other type is rejected.
                if (networkType != ConnectivityManager.TYPE_WIFI) {
                    if (!(connectionAllowed && (networkType == ConnectivityManager.TYPE_MOBILE) && (((isRoaming && roamingAllowed)) || !isRoaming))) {
                        Log.d(TAG, "Connecting to internet is not allowed at this time.");
                        flag = false;
                    }
                }
            }

        }

        return flag;
    }

    /**
     * Determines whether the download manager is installed and enabled on this
     * device.
     *
     * @param context Application context.
     * @return True if the download manager is available and enabled in system settings.
     */
    public static boolean isDownloadManagerAvailable(Context context) {
        try {
            // On versions below Gingerbread, execution falls through to the final return false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                Intent intent = new Intent(Intent.ACTION_MAIN);

                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                // The explicit component means only that package's DownloadList activity can
                // match, so an empty list means it is missing or disabled.
                intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");

                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                return list.size() > 0;
            }
        } catch (Exception e) {
            // Any failure during the lookup is reported as unavailable.
            return false;
        }

        return false;
    }

    /**
     * Apply default preferences for the first-time use.
     *
     * @param context Context.
     */
    public static void setDefaultPreferences(Context context) {
        // The same name serves as both the preferences file and the key read from it.
        final String DUMMY_PREF_NAME = "_has_set_default_values";
        SharedPreferences pref = context.getSharedPreferences(DUMMY_PREF_NAME, Context.MODE_PRIVATE);
        boolean alreadySet = pref.getBoolean(DUMMY_PREF_NAME, false);

        if (!alreadySet) {
            // readAgain is true, so the XML defaults are applied on every call that finds the flag
            // false. Keys that already have values are not overwritten.
            PreferenceManager.setDefaultValues(context, R.xml.pref_data_sync, true);
            PreferenceManager.setDefaultValues(context, R.xml.pref_cleanup, true);
            Log.d(TAG, "Default preferences has been set.");
        }
    }

    public static String joinStrings(
            CharSequence delimiter, List<String> tokens) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        // Null and empty tokens are skipped and add no delimiter. For example, "a", "", "b" joined
        // with "," gives "a,b". An empty list gives "".
        for (String token: tokens) {
            if (!TextUtils.isEmpty(token)) {
                if (firstTime) {
                    firstTime = false;
                } else {
                    sb.append(delimiter);
                }
                sb.append(token);
            }
        }
        return sb.toString();
    }

    public static String joinStrings(CharSequence delimiter, String[] tokens) {
        // Arrays.asList wraps the array as a fixed-size list view for the List overload.
        List<String> strings = Arrays.asList(tokens);
        return joinStrings(delimiter, strings);
    }

    /**
     * Deletes directory structure or file
     */
    public static void deleteRecursively(File fileOrFolder) {
        if(fileOrFolder.exists()) {
            if(fileOrFolder.isDirectory()) {
                // Children are removed first, because File.delete fails on a directory that is not
                // empty.
                for(File child : fileOrFolder.listFiles()) {
                    deleteRecursively(child);
                }
            }

            // The boolean result of delete is ignored, so a failed delete goes unreported.
            fileOrFolder.delete();
        }
    }

    /**
     * Copies one file or folder to another;
     * the folders do not need to exist.
     */
    public static void copyFilesAndFolders(File source, File destination)
            throws IOException {
        // For a file, any missing parent directories are created first. If they cannot be made, an
        // IOException is thrown before anything is opened.
        if (!source.isDirectory()) {
            File dir = destination.getParentFile();

            if(dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("Cannot create dir " + dir.getAbsolutePath());
            }

            // Both streams are closed when the copy ends, also when it fails.
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(destination);
                try {
                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;
                    // The data is copied in 1024-byte chunks until read reports the end of the
                    // stream.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The return stops a plain file from reaching the directory branch below.
            return;
        }

        // An existing destination directory is reused, so contents are merged into it, and files
        // with the same name are overwritten because FileOutputStream truncates them.
        if (destination.exists() || destination.mkdirs()) {
            String files[] = source.list();

            for (String file : files) {
                File sourceChild = new File(source, file);
                File destinationChild = new File(destination, file);
                copyFilesAndFolders(sourceChild, destinationChild);
            }
        } else {
            throw new IOException("Cannot create dir " + destination.getAbsolutePath());
        }
    }
}
