/*
 * Removes podcast episodes, first the downloaded file and then the content-provider row, each on a
 * new background-priority thread that is started and not joined, so the caller returns before
 * deletion finishes. One entry point takes a Podcast that already has an id and an enclosure. The
 * other takes only an id and queries the local-path column to find the file before deleting.
 */
package net.pelrifen.android.voiceofreason.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Process;

import java.io.File;

import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastCursor;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastUriBuilder;
import net.pelrifen.android.voiceofreason.data.Podcast;

/**
 * Deletes podcast episodes: local file and database entry.
 */
public class PodcastDeleter {

    /**
     * The application context is kept so the worker threads do not hold a reference to a
     * shorter-lived context.
     */
    private final Context mContext;

    public PodcastDeleter(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Deletes podcast completely: local file, database entry, etc.
     * @param podcast  The item to be deleted
     */
    public void deletePodcast(Podcast podcast) {
        // Validation runs on the caller's thread, so bad input throws immediately instead of
        // failing inside the worker.
        if (podcast.getId() == -1 || podcast.getEnclosure() == null) {
            throw new IllegalArgumentException("To be deleted, podcast object must have database ID and enclosure!");
        }

        final Podcast p = podcast;

        Thread deletion = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only this worker thread's priority is lowered.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                File f = p.getFile();

                // Delete physical file
                if(f.exists()) {
                    // The result of delete is ignored; the database row below is removed even if
                    // the file stays on disk.
                    f.delete();
                }

                long id = p.getId();
                Uri uri = PodcastUriBuilder.buildUri(id);

                // Delete from database
                mContext.getContentResolver().delete(uri, null, null);
            }
        });

        deletion.start();
    }

    /**
     * Deletes podcast completely: local file, database entry, etc.
     * @param podcastId  The Id of the item to be deleted
     */
    public void deletePodcast(long podcastId) {
        final long id = podcastId;

        Thread deletion = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Uri uri = PodcastUriBuilder.buildUri(id);
                // Only the local-path column is requested, so the Podcast read from this cursor
                // has just that field filled in for getFile.
                String columns [] = new String [] { Contract.PodcastEntry.COLUMN_LOCAL_PATH };

                PodcastCursor cursor = new PodcastCursor(
                        mContext.getContentResolver().query(uri, columns, null, null, null));

                // When no row matches the id, neither the file nor the row is touched.
                if (cursor.moveToFirst()) {

                    Podcast p = cursor.getItem();

                    // Delete physical file
                    File f = p.getFile();

                    if(f.exists()) {
                        f.delete();
                    }

                    // The row is deleted only after the file has been tried, using the same URI as
                    // the query.
                    mContext.getContentResolver().delete(uri, null, null);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        });

        deletion.start();
    }
}
