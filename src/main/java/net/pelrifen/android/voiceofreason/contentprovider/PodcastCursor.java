/*
 * Wraps a cursor over podcast rows and maps the current row to a Podcast, as DownloadCleaner does
 * when it walks old downloads. The constructor looks up all seventeen column positions once.
 * getItem checks each position against NOT_INCLUDED and sets only the fields whose columns are
 * present, so the same class serves full and partial projections. The wrapper never moves the
 * cursor itself: callers position it, for example with moveToPosition, before each getItem.
 */
package net.pelrifen.android.voiceofreason.contentprovider;

import android.database.Cursor;
import android.database.CursorWrapper;

import net.pelrifen.android.voiceofreason.data.Podcast;

public class PodcastCursor extends CursorWrapper {

    /**
     * The same value getColumnIndex returns for a column absent from the result.
     */
    private static final int NOT_INCLUDED = -1;

    private int mIdColumnIndex = NOT_INCLUDED;
    /**
     * Index of the date column, a time in milliseconds, which DatabaseCleaner compares against a
     * millisecond threshold.
     */
    private int mDateColumnIndex = NOT_INCLUDED;
    private int mTitleColumnIndex = NOT_INCLUDED;
    private int mCleanTitleColumnIndex = NOT_INCLUDED;
    private int mDescriptionColumnIndex = NOT_INCLUDED;
    private int mCleanDescriptionColumnIndex = NOT_INCLUDED;
    private int mAuthorColumnIndex = NOT_INCLUDED;
    private int mLinkColumnIndex = NOT_INCLUDED;
    private int mGuidColumnIndex = NOT_INCLUDED;
    private int mEnclosureColumnIndex = NOT_INCLUDED;
    private int mLocalPathColumnIndex = NOT_INCLUDED;
    private int mDurationColumnIndex = NOT_INCLUDED;
    private int mExplicitColumnIndex = NOT_INCLUDED;
    private int mProcessedColumnIndex = NOT_INCLUDED;
    private int mDownloadedColumnIndex = NOT_INCLUDED;
    private int mDownloadDateColumnIndex = NOT_INCLUDED;
    private int mFeedKeyColumnIndex = NOT_INCLUDED;

    public PodcastCursor(Cursor cursor) {
        super(cursor);

        // Each index is the column's position in this cursor's own projection, so it is valid only
        // for this cursor; a different query needs a new PodcastCursor.
        mIdColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry._ID);
        mDateColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_DATE);
        mTitleColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_TITLE);
        mCleanTitleColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_CLEAN_TITLE);
        mDescriptionColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_DESCRIPTION);
        mCleanDescriptionColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_CLEAN_DESCRIPTION);
        mAuthorColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_AUTHOR);
        mLinkColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_LINK);
        mGuidColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_GUID);
        mEnclosureColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_ENCLOSURE);
        mLocalPathColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_LOCAL_PATH);
        mDurationColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_DURATION);
        mExplicitColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_EXPLICIT);
        mProcessedColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_PROCESSED);
        mDownloadedColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_DOWNLOADED);
        mDownloadDateColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_DOWNLOAD_DATE);
        mFeedKeyColumnIndex = cursor.getColumnIndex(Contract.PodcastEntry.COLUMN_FEED_KEY);
    }

    /**
     * Builds a new Podcast on each call from the current row; call it only while the cursor is on
     * a row.
     */
    public Podcast getItem() {
        Podcast podcast = new Podcast();

        if (mIdColumnIndex != NOT_INCLUDED) {
            podcast.setId(getLong(mIdColumnIndex));
        }
        if (mGuidColumnIndex != NOT_INCLUDED) {
            podcast.setGuid(getString(mGuidColumnIndex));
        }
        if (mDateColumnIndex != NOT_INCLUDED) {
            podcast.setDate(getLong(mDateColumnIndex));
        }
        if (mTitleColumnIndex != NOT_INCLUDED) {
            podcast.setTitle(getString(mTitleColumnIndex));
        }
        if (mCleanTitleColumnIndex != NOT_INCLUDED) {
            podcast.setCleanTitle(getString(mCleanTitleColumnIndex));
        }
        if (mDescriptionColumnIndex != NOT_INCLUDED) {
            podcast.setDescription(getString(mDescriptionColumnIndex));
        }
        if (mCleanDescriptionColumnIndex != NOT_INCLUDED) {
            podcast.setCleanDescription(getString(mCleanDescriptionColumnIndex));
        }
        if (mAuthorColumnIndex != NOT_INCLUDED) {
            podcast.setAuthor(getString(mAuthorColumnIndex));
        }
        if (mLinkColumnIndex != NOT_INCLUDED) {
            podcast.setLink(getString(mLinkColumnIndex));
        }
        if (mEnclosureColumnIndex != NOT_INCLUDED) {
            podcast.setEnclosure(getString(mEnclosureColumnIndex));
        }
        if (mLocalPathColumnIndex != NOT_INCLUDED) {
            podcast.setLocalPath(getString(mLocalPathColumnIndex));
        }
        if (mDurationColumnIndex != NOT_INCLUDED) {
            // duration is declared TEXT with default 0, so it is read as a string.
            podcast.setDuration(getString(mDurationColumnIndex));
        }
        if (mExplicitColumnIndex != NOT_INCLUDED) {
            // explicit is declared INTEGER but read with getString; an SQLite cursor returns the
            // number in text form, for example "0".
            podcast.setExplicit(getString(mExplicitColumnIndex));
        }
        if (mProcessedColumnIndex != NOT_INCLUDED) {
            // processed and downloaded are read as ints. processed 0 marks a row that was never
            // processed, which DatabaseCleaner relies on when it picks rows to delete.
            podcast.setProcessed(getInt(mProcessedColumnIndex));
        }
        if (mDownloadedColumnIndex != NOT_INCLUDED) {
            podcast.setDownloaded(getInt(mDownloadedColumnIndex));
        }
        // download_date is read as a long in milliseconds. It is 0 for a podcast with no download
        // on record, which is the value DownloadCleaner writes back.
        if (mDownloadDateColumnIndex != NOT_INCLUDED) {
            podcast.setDownloadDate(getLong(mDownloadDateColumnIndex));
        }
        if (mFeedKeyColumnIndex != NOT_INCLUDED) {
            // feed_id links the podcast to its row in the feeds table.
            podcast.setFeedId(getLong(mFeedKeyColumnIndex));
        }

        return podcast;
    }
}
