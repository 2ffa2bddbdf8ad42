/*
 * Finds podcast rows whose downloads are older than a cut-off in days, passes each row's file to
 * Helpers.deleteRecursively, and writes 0 back into the row's download_date. The age comes either
 * from the caller or from the cleanup_age preference. performAction does the whole pass in one
 * call and closes the cursor it opens. An age of -1 stops the pass before any query is made.
 */
package net.pelrifen.android.voiceofreason.cleaner;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.pelrifen.android.voiceofreason.contentprovider.Contract.PodcastEntry;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastCursor;
import net.pelrifen.android.voiceofreason.contentprovider.WhereBuilder;
import net.pelrifen.android.voiceofreason.data.Podcast;
import net.pelrifen.android.voiceofreason.utility.Helpers;

/**
 * Removes downloaded podcast files older than a number of days and resets their download_date to
 * 0. Those rows then become eligible for DatabaseCleaner, unless a filter processed them.
 */
public class DownloadCleaner {

    private static final String TAG = DownloadCleaner.class.getSimpleName();
    /**
     * Preference key that holds the age in days as a string; only the one-argument constructor
     * reads it.
     */
    private static final String KEY_CLEANUP_AGE = "cleanup_age";

    private final Context mContext;

    private int mAge;

    /**
     * The preference is stored as a string and parsed here, so a stored "14" gives 14; when
     * nothing is stored, the default "7" gives 7.
     */
    private static int getCleanupAge(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String value = settings.getString(KEY_CLEANUP_AGE, "7");
        return Integer.parseInt(value);
    }

    public DownloadCleaner(Context context, int age) {
        mContext = context.getApplicationContext();
        mAge = age;
    }

    public DownloadCleaner(Context context) {
        mContext = context.getApplicationContext();
        mAge = getCleanupAge(mContext);
    }

    public void performAction() {
        // -1 means no cleanup, so the method only logs and leaves every file and row as it is.
        if (mAge == -1) {
            Log.w(TAG, "Cleanup age is set to 'Never'. This shouldn't happen!");
        } else {
            Calendar cal = GregorianCalendar.getInstance();
            Log.d(TAG, "Today: " + cal.getTimeInMillis());
            // Steps back mAge calendar days from now and keeps the time of day. With mAge 7 and
            // now at noon on the 10th, the threshold is noon on the 3rd, in milliseconds.
            cal.add(Calendar.DAY_OF_MONTH, -1 * mAge);
            long threshold = cal.getTimeInMillis();
            Log.d(TAG, "Threshold: " + cal.getTimeInMillis());
            PodcastCursor cursor = getPodcasts(threshold);
            int count = cursor.getCount();

            // Both branches close the cursor; an empty result simply skips the loop.
            if (count == 0) {
                cursor.close();
            } else {
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    Podcast podcast = cursor.getItem();

                    Helpers.deleteRecursively(podcast.getFile());

                    // Erase 'download_date' field
                    podcast.setDownloadDate(0L);

                    // Only download_date is written, through the row's own item URI, so the other
                    // columns of the row stay as they were.
                    mContext.getContentResolver().update(
                            PodcastEntry.buildUri(podcast.getId()),
                            getContentValues(podcast), null, null);
                }
                cursor.close();
            }
        }
    }

    /**
     * Queries every podcast column (null projection) with the selection WhereBuilder builds for
     * the threshold, and wraps the result so that rows can be read as Podcast objects.
     */
    private PodcastCursor getPodcasts(long threshold) {
        return new PodcastCursor(mContext.getContentResolver().query(
                PodcastEntry.CONTENT_URI,
                null,
                WhereBuilder.podcastsDownloadedBefore(threshold),
                null,
                null));
    }


    private ContentValues getContentValues(Podcast podcast) {
        ContentValues cv = new ContentValues();
        cv.put(PodcastEntry.COLUMN_DOWNLOAD_DATE, podcast.getDownloadDate().getTime());
        return cv;
    }

}
