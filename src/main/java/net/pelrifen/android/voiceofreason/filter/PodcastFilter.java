package net.pelrifen.android.voiceofreason.filter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastCursor;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastUriBuilder;
import net.pelrifen.android.voiceofreason.data.Podcast;
import net.pelrifen.android.voiceofreason.downloader.Downloader;
import net.pelrifen.android.voiceofreason.utility.Helpers;

/**
 * Queues downloads for podcasts that match any filter and marks them processed.
 */
public class PodcastFilter {

    private static final String TAG = PodcastFilter.class.getSimpleName();

    /**
     * The modes select which podcasts getPodcasts queries. Any other value is treated like
     * MODE_CHECK_ALL.
     */
    public static final int MODE_CHECK_UNPROCESSED = 0;
    public static final int MODE_CHECK_UNDOWNLOADED = 1;
    public static final int MODE_CHECK_ALL = 2;

    private int mMode = MODE_CHECK_UNPROCESSED;

    private final Context mContext;

    public PodcastFilter(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * The mode is kept in a field because getPodcasts reads it there.
     */
    public void performAction(int mode) {
        // Store the mode
        mMode = mode;
        // Check network status
        boolean manual = false;
        // This is an automatic run, so manual is false. The same flag is passed to
        // enqueueDownload, and without network the method returns before any query.
        if (!Helpers.isNetworkAvailable(mContext, manual)) {
            // We don't want to perform a download
            // so we exit here
            Log.d(TAG, "Network operations are not allowed.");
            return;
        }
        // Get all the podcasts
        PodcastCursor cursor = getPodcasts();
        // Get the count
        int count = cursor.getCount();
        // If there are no data then we don't want to download anything
        if (count == 0) {
            // The cursor is closed on this early return as well.
            Log.d(TAG, "There are no new podcast items.");
            cursor.close();
            return;
        }
        // We need the filter manager
        FilterManager filterManager = FilterManager.getInstance(mContext);
        // and we need the Downloader
        Downloader downloader = new Downloader();
        // Only matching podcasts are marked processed. Others stay unprocessed and are checked
        // again in every MODE_CHECK_UNPROCESSED run.
        for (int i = 0; i < count; i++) {
            // Move the cursor position to the current item
            cursor.moveToPosition(i);
            // Get the object
            Podcast podcast = cursor.getItem();
            // Now we have to decide, should we download this podcast or not
            if (filterManager.checkPodcast(podcast)) {
                // We have to download
                downloader.enqueueDownload(mContext, podcast, manual);
                // We mark the podcast as processed
                podcast.setProcessed(true);
                // Then insert the new data into the data base
                // by updating the existing data
                mContext.getContentResolver().update(
                        Contract.PodcastEntry.buildUri(podcast.getId()),
                        getContentValues(podcast),
                        null,
                        null
                );
            }
        }
        // Don't forget(!) to close the cursor
        cursor.close();
    }

    private PodcastCursor getPodcasts() {
        // Create the uri builder object for
        // finer filtering
        PodcastUriBuilder uriBuilder = new PodcastUriBuilder();
        switch (mMode) {
            // We only want get all the podcasts
            // that are not processed
            case MODE_CHECK_UNPROCESSED:
                uriBuilder.appendProcessed(false);
                break;
            // We only want to get all the podcasts
            // that are not downloaded yet
            case MODE_CHECK_UNDOWNLOADED:
                uriBuilder.appendDownloaded(false);
                break;
            // We simply get all the data
            case MODE_CHECK_ALL:
                break;
            default:
                break;
        }
        String[] projection = {
                Contract.PodcastEntry._ID,
                Contract.PodcastEntry.COLUMN_DATE,
                Contract.PodcastEntry.COLUMN_CLEAN_TITLE,
                Contract.PodcastEntry.COLUMN_CLEAN_DESCRIPTION,
                Contract.PodcastEntry.COLUMN_ENCLOSURE,
                Contract.PodcastEntry.COLUMN_PROCESSED
        };
        // Performing the query
        Cursor cursor = mContext.getContentResolver().query(
                // .. with our custom Uri
                uriBuilder.build(),
                // .. take the needed columns
                projection,
                // .. do not make any selection here
                null,
                // .. do not provide selection arguments
                null,
                // .. no need to sort the data
                null
        );
        // Instantiate the PodcastCursor with the Cursor object
        // and then return the PodcastCursor
        return new PodcastCursor(cursor);
    }

    /**
     * Only the processed column is put in the values, so the update leaves the podcast's other
     * columns unchanged.
     */
    private ContentValues getContentValues(Podcast podcast) {
        // We create a new ContentValues object
        ContentValues cv = new ContentValues();
        // And store the processed boolean value
        cv.put(Contract.PodcastEntry.COLUMN_PROCESSED, podcast.getProcessed());
        // Return the instance after all fields are filled.
        return cv;
    }
}
