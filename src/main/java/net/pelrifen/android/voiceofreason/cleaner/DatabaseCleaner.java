package net.pelrifen.android.voiceofreason.cleaner;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.pelrifen.android.voiceofreason.contentprovider.Contract.PodcastEntry;

public class DatabaseCleaner {

    private static final String TAG = DatabaseCleaner.class.getSimpleName();
    private static final int AGE = 1;

    private final Context mContext;

    public DatabaseCleaner(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Deletes podcast rows dated at or before one month ago whose download_date is 0 and that were
     * never processed. Rows that still have a download on record, or that were already queued by
     * a filter, are kept, so a sync does not insert and queue them again.
     */
    public void performAction() {
        Calendar cal = GregorianCalendar.getInstance();
        // AGE is in months. Example: run on 15 May, the threshold is 15 April at the same time of
        // day.
        cal.add(Calendar.MONTH, -1 * AGE);
        long threshold = cal.getTimeInMillis();

        String selection = PodcastEntry.COLUMN_DATE + " <= " +
                Long.toString(threshold) + " AND " +
                PodcastEntry.COLUMN_DOWNLOAD_DATE + " = 0 AND " +
                PodcastEntry.COLUMN_PROCESSED + " = ?";
        mContext.getContentResolver().delete(PodcastEntry.CONTENT_URI, selection, new String[]{"0"});
    }
}
