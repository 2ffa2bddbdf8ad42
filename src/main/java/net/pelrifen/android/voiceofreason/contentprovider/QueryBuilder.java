/*
 * Keeps the Uri handed to its constructor; the table and condition fields have no setter here and
 * stay null.
 */
package net.pelrifen.android.voiceofreason.contentprovider;

import android.net.Uri;

import java.util.ArrayList;

public class QueryBuilder {
    private String mMainTable;
    private String mSecondaryTable;
    private Uri mUri;
    private ArrayList<String> mConditions;

    public QueryBuilder(Uri uri) {
        mUri = uri;
    }
}
