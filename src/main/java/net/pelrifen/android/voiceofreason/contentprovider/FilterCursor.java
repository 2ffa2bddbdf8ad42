/*
 * Wraps a cursor over filter rows and maps its current row to a Filter. The constructor records
 * where each filter column sits, and getItem copies only the columns it found, leaving fields for
 * absent columns at the Filter's own defaults.
 */
package net.pelrifen.android.voiceofreason.contentprovider;

import android.database.Cursor;
import android.database.CursorWrapper;

import net.pelrifen.android.voiceofreason.data.Filter;

public class FilterCursor extends CursorWrapper {

    private static final String TAG = FilterCursor.class.getSimpleName();
    private static final int NOT_INCLUDED = -1;

    private int mIdColumnIndex = NOT_INCLUDED;
    private int mTitleColumnIndex = NOT_INCLUDED;
    private int mStatusColumnIndex = NOT_INCLUDED;
    private int mKeywordsColumnIndex = NOT_INCLUDED;

    public FilterCursor(Cursor cursor) {
        super(cursor);

        // A column absent from the projection yields -1 here, and the checks in getItem treat that
        // as not included.
        mIdColumnIndex = cursor.getColumnIndex(Contract.FilterEntry._ID);
        mTitleColumnIndex = cursor.getColumnIndex(Contract.FilterEntry.COLUMN_TITLE);
        mStatusColumnIndex = cursor.getColumnIndex(Contract.FilterEntry.COLUMN_STATUS);
        mKeywordsColumnIndex = cursor.getColumnIndex(Contract.FilterEntry.COLUMN_KEYWORDS);
    }

    /**
     * Works on the current row only, so position the cursor first. status is read as an int, and
     * keywords as the single joined string stored in the table.
     */
    public Filter getItem() {
        Filter filter = new Filter();

        if (mIdColumnIndex != NOT_INCLUDED) {
            filter.setId(getLong(mIdColumnIndex));
        }
        if (mTitleColumnIndex != NOT_INCLUDED) {
            filter.setTitle(getString(mTitleColumnIndex));
        }
        if (mStatusColumnIndex != NOT_INCLUDED) {
            filter.setStatus(getInt(mStatusColumnIndex));
        }
        if (mKeywordsColumnIndex != NOT_INCLUDED) {
            filter.setKeywords(getString(mKeywordsColumnIndex));
        }

        return filter;
    }
}
