/*
 * Wraps a cursor over feed rows and turns the current row into a Feed. Column positions are looked
 * up once in the constructor, and getItem copies only the columns that are present, so a query
 * with a narrow projection yields a Feed whose other fields stay unset.
 */
package net.pelrifen.android.voiceofreason.contentprovider;

import android.database.Cursor;
import android.database.CursorWrapper;

import net.pelrifen.android.voiceofreason.data.Feed;

public class FeedCursor extends CursorWrapper {

    private static final String TAG = FeedCursor.class.getSimpleName();
    private static final int NOT_INCLUDED = -1;

    private int mIdColumnIndex = NOT_INCLUDED;
    private int mUrlColumnIndex = NOT_INCLUDED;
    private int mTitleColumnIndex = NOT_INCLUDED;
    private int mMainDirColumnIndex = NOT_INCLUDED;

    public FeedCursor(Cursor cursor) {
        super(cursor);

        // getColumnIndex returns -1 for a column that is missing from the result, which is the
        // same value as NOT_INCLUDED.
        mIdColumnIndex = cursor.getColumnIndex(Contract.FeedEntry._ID);
        mUrlColumnIndex = cursor.getColumnIndex(Contract.FeedEntry.COLUMN_URL);
        mTitleColumnIndex = cursor.getColumnIndex(Contract.FeedEntry.COLUMN_TITLE);
        mMainDirColumnIndex = cursor.getColumnIndex(Contract.FeedEntry.COLUMN_MAIN_DIR);
    }

    /**
     * Reads the row the cursor is on, so the caller must move the cursor first; each call builds a
     * new Feed.
     */
    public Feed getItem() {
        Feed feed = new Feed();

        if (mIdColumnIndex != NOT_INCLUDED) {
            feed.setId(getLong(mIdColumnIndex));
        }
        if (mUrlColumnIndex != NOT_INCLUDED) {
            feed.setUrl(getString(mUrlColumnIndex));
        }
        if (mTitleColumnIndex != NOT_INCLUDED) {
            feed.setTitle(getString(mTitleColumnIndex));
        }
        if (mMainDirColumnIndex != NOT_INCLUDED) {
            feed.setMainDir(getString(mMainDirColumnIndex));
        }

        return feed;
    }
}
