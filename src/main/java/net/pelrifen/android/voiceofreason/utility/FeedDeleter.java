package net.pelrifen.android.voiceofreason.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Process;

import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.data.Feed;

/**
 * Deletes feeds from the database.
 */
public class FeedDeleter {

    private final Context mContext;

    public FeedDeleter(Context context) {
        // The application context keeps the background thread from holding on to an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Deletes the feed's database entry on a background thread.
     * @param feedId  The Id of the feed to be deleted
     */
    public void deleteFeed(long feedId) {
        // Returns before the deletion happens; the caller gets no result or completion signal.
        final long id = feedId;

        Thread deletion = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                Uri uri = Contract.FeedEntry.buildUri(id);

                mContext.getContentResolver().delete(uri, null, null);
            }
        });

        deletion.start();
    }

    /**
     * Deletes the feed's database entry on a background thread.
     * @param feed  The item to be deleted
     */
    public void deleteFeed(Feed feed) {
        // -1 marks a feed with no database ID. It is checked on the calling thread, so the
        // exception reaches the caller rather than the worker thread.
        if (feed.getId() == -1) {
            throw new IllegalArgumentException("To be deleted, feed object must have database ID!");
        }

        final Feed feedCopy = feed;

        Thread deletion = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // The ID is read when the thread runs, not when deleteFeed is called.
                long id = feedCopy.getId();
                Uri uri = Contract.FeedEntry.buildUri(id);

                mContext.getContentResolver().delete(uri, null, null);
            }
        });

        deletion.start();
    }
}
