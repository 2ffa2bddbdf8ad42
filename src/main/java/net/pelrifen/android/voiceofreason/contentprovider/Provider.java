/*
 * Serves feed, filter, podcast and rel rows from the SQLite database reached through DbHelper, as
 * an Android ContentProvider. A static UriMatcher turns each URI into a code for either a table's
 * collection or a single row. Every operation switches on that code and throws
 * UnsupportedOperationException for codes it does not handle. Collection URIs pass the caller's
 * selection through, single-row URIs build an _id clause from the last path segment, and podcast
 * collection queries also read filters from the URI's query string through PodcastUriBuilder.
 * Writes notify the resolver on the request URI so cursors registered in query can refresh.
 */
package net.pelrifen.android.voiceofreason.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import net.pelrifen.android.voiceofreason.utility.Helpers;

public class Provider extends ContentProvider {

    private static final String TAG = Provider.class.getSimpleName();

    /**
     * The match codes below are compile-time constants, so buildUriMatcher sees their values even
     * though this field's initializer sits above their declarations.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Each table has a collection code and a single-row code; the numbers only need to be
     * distinct, and every switch in this class keys on them.
     */
    private static final int FEED = 100;
    private static final int FEED_ID = 101;

    private static final int FILTER = 200;
    private static final int FILTER_ID = 201;

    private static final int PODCAST = 400;
    private static final int PODCAST_ID = 402;

    private static final int REL = 500;
    private static final int REL_ID = 501;

    /**
     * Created in onCreate, which the platform calls before the other methods; each operation asks
     * it for a database on every call instead of keeping one.
     */
    private DbHelper mOpenHelper;

    private static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Only URIs with Contract's authority match. Any other URI falls through to
        // UnsupportedOperationException.
        final String authority = Contract.CONTENT_AUTHORITY;

        uriMatcher.addURI(authority, Contract.PATH_FEED, FEED);
        // The # wildcard matches only a numeric segment, so feed/7 gives FEED_ID while feed/abc
        // gives NO_MATCH and reaches the default branch.
        uriMatcher.addURI(authority, Contract.PATH_FEED + "/#", FEED_ID);

        uriMatcher.addURI(authority, Contract.PATH_FILTER, FILTER);
        uriMatcher.addURI(authority, Contract.PATH_FILTER + "/#", FILTER_ID);

        uriMatcher.addURI(authority, Contract.PATH_PODCAST, PODCAST);
        uriMatcher.addURI(authority, Contract.PATH_PODCAST + "/#", PODCAST_ID);

        uriMatcher.addURI(authority, Contract.PATH_REL, REL);
        uriMatcher.addURI(authority, Contract.PATH_REL + "/#", REL_ID);

        return uriMatcher;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is constructed here; the database itself is opened by the first
        // getReadableDatabase or getWritableDatabase call, so start-up does no database work.
        // Returning true reports a successful load.
        mOpenHelper = new DbHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor retCursor;
        switch (sUriMatcher.match(uri)) {
            // "feed"
            case FEED: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        Contract.FeedEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            // "feed/#"
            case FEED_ID: {
                // Single-row cases ignore the caller's selection and sort order and select by the
                // URI's last segment, parsed as a long by ContentUris.parseId, so feed/7 selects
                // _id = '7'.
                retCursor = mOpenHelper.getReadableDatabase().query(
                        Contract.FeedEntry.TABLE_NAME,
                        projection,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        null);
                break;
            }
            // "filter"
            case FILTER: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        Contract.FilterEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            // "filter/#"
            case FILTER_ID: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        Contract.FilterEntry.TABLE_NAME,
                        projection,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        selectionArgs,
                        null,
                        null,
                        null);
                break;
            }
            // "podcast"
            case PODCAST: {
                // Filters come from the URI's query string rather than the selection argument,
                // decoded into where fragments by PodcastUriBuilder.
                String[] params = PodcastUriBuilder.getParamsFromUri(uri);

                // The join is needed only when a filter id is present, because that fragment names
                // a column of the rel table, which the plain podcast table does not have.
                SQLiteQueryBuilder builder = getPodcastQueryBuilder(!TextUtils.isEmpty(params[0]));

                String where = Helpers.joinStrings(" AND ", params);

                // When the joined text is empty nothing is appended, and only the caller's
                // selection, if any, restricts rows.
                if (!TextUtils.isEmpty(where)) {
                    builder.appendWhere(where);
                }

                // SQLiteQueryBuilder combines the appended clause and the caller's selection with
                // AND, so a URI with feed_id=3 plus a caller selection returns only rows meeting
                // both.
                retCursor = builder.query(
                        mOpenHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            // "podcast/#"
            case PODCAST_ID: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        Contract.PodcastEntry.TABLE_NAME,
                        projection,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        null);
                break;
            }
            // "rel"
            case REL: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        Contract.RelEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            // "rel/#"
            case REL_ID: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        Contract.RelEntry.TABLE_NAME,
                        projection,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        null);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }

        // Registering the request URI lets the cursor's observers hear the notifyChange calls that
        // insert, delete, update and bulkInsert make for the same URI.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return retCursor;
    }

    @Override
    public String getType(Uri uri) {
        // Collection codes map to the table's CONTENT_TYPE and single-row codes to
        // CONTENT_ITEM_TYPE, both taken from Contract.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case FEED:
                return Contract.FeedEntry.CONTENT_TYPE;
            case FEED_ID:
                return Contract.FeedEntry.CONTENT_ITEM_TYPE;
            case FILTER:
                return Contract.FilterEntry.CONTENT_TYPE;
            case FILTER_ID:
                return Contract.FilterEntry.CONTENT_ITEM_TYPE;
            case PODCAST:
                return Contract.PodcastEntry.CONTENT_TYPE;
            case PODCAST_ID:
                return Contract.PodcastEntry.CONTENT_ITEM_TYPE;
            case REL:
                return Contract.RelEntry.CONTENT_TYPE;
            case REL_ID:
                return Contract.RelEntry.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri returnUri;

        // Only collection URIs accept inserts; posting to a single-row URI such as podcast/5
        // reaches the default branch and throws.
        switch (match) {
            case FEED: {
                long _id = db.insert(Contract.FeedEntry.TABLE_NAME, null, values);
                // SQLiteDatabase.insert reports failure as -1 instead of throwing, so each case
                // turns that into an SQLException rather than return a URI built from -1.
                if (_id != -1) {
                    returnUri = Contract.FeedEntry.buildUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            case FILTER: {
                long _id = db.insert(Contract.FilterEntry.TABLE_NAME, null, values);
                if (_id != -1) {
                    returnUri = Contract.FilterEntry.buildUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            case PODCAST: {
                long _id = db.insert(Contract.PodcastEntry.TABLE_NAME, null, values);
                if (_id != -1) {
                    returnUri = Contract.PodcastEntry.buildUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            case REL: {
                long _id = db.insert(Contract.RelEntry.TABLE_NAME, null, values);
                if (_id != -1) {
                    returnUri = Contract.RelEntry.buildUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }

        // Reached only after a row was inserted, since each failure path throws first, so
        // observers are told once per successful insert.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsDeleted;

        // Collection cases delete with the caller's selection, and a null selection deletes every
        // row of the table; single-row cases replace the selection with an _id clause.
        switch (match) {
            case FEED: {
                rowsDeleted = db.delete(
                        Contract.FeedEntry.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;
            }
            case FEED_ID: {
                rowsDeleted = db.delete(
                        Contract.FeedEntry.TABLE_NAME,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        null);
                break;
            }
            case FILTER: {
                rowsDeleted = db.delete(Contract.FilterEntry.TABLE_NAME, selection, selectionArgs);
                break;
            }
            case FILTER_ID: {
                rowsDeleted = db.delete(
                        Contract.FilterEntry.TABLE_NAME,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        null);
                break;
            }
            case PODCAST: {
                rowsDeleted = db.delete(Contract.PodcastEntry.TABLE_NAME, selection, selectionArgs);
                break;
            }
            case PODCAST_ID: {
                rowsDeleted = db.delete(
                        Contract.PodcastEntry.TABLE_NAME,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        null);
                break;
            }
            case REL: {
                rowsDeleted = db.delete(Contract.RelEntry.TABLE_NAME, selection, selectionArgs);
                break;
            }
            case REL_ID: {
                rowsDeleted = db.delete(
                        Contract.RelEntry.TABLE_NAME,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        null);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }

        // SQLiteDatabase.delete reports 0 when called without a where clause even after rows were
        // removed, so a null selection always notifies; otherwise observers are told only when a
        // row was deleted. For a single-row URI the test still looks at the caller's selection,
        // not the built _id clause.
        if (selection == null || rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsUpdated;

        // Only feed, filter and podcast URIs are handled; rel URIs of either kind fall to the
        // default branch and throw.
        switch (match) {
            case FEED: {
                rowsUpdated = db.update(Contract.FeedEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
            }
            case FEED_ID: {
                rowsUpdated = db.update(
                        Contract.FeedEntry.TABLE_NAME,
                        values,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        selectionArgs);
                break;
            }
            case FILTER: {
                rowsUpdated = db.update(Contract.FilterEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
            }
            case FILTER_ID: {
                rowsUpdated = db.update(
                        Contract.FilterEntry.TABLE_NAME,
                        values,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        selectionArgs);
                break;
            }
            case PODCAST: {
                rowsUpdated = db.update(Contract.PodcastEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
            }
            case PODCAST_ID: {
                rowsUpdated = db.update(
                        Contract.PodcastEntry.TABLE_NAME,
                        values,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        selectionArgs);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }

        // Unlike delete, a null selection gets no special case: notification happens only when at
        // least one row changed.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int returnCount = 0;

        switch (match) {
            case PODCAST: {
                // One transaction wraps the whole batch, so the rows are committed together at
                // endTransaction rather than one by one.
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        try {
                            // insertOrThrow raises SQLiteConstraintException on a constraint
                            // violation, which the catch below turns into a skipped row. Any other
                            // SQLException leaves the loop and rolls the batch back. For example,
                            // 10 values with 3 duplicates return 7.
                            long _id = db.insertOrThrow(Contract.PodcastEntry.TABLE_NAME, null, value);
                            if (_id != -1) {
                                returnCount++;
                            }
                        } catch (SQLiteConstraintException e) {
                            // rows violating a constraint (e.g. duplicates) are skipped
                        }
                    }
                    // Reached only when the loop completes; endTransaction in the finally block
                    // commits when this flag was set and rolls back otherwise.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Observers are told once for the whole batch, even when every row was skipped and
                // the count is 0.
                getContext().getContentResolver().notifyChange(uri, null);

                break;
            }
            default:
                // Other URIs use ContentProvider's default, which calls insert once per value, so
                // each row gets its own notification and an unsupported URI still throws from
                // insert.
                returnCount = super.bulkInsert(uri, values);
        }

        return returnCount;
    }

    /**
     * Chooses the FROM part for podcast collection queries; the caller decides whether to join
     * based on whether a filter clause exists.
     */
    private SQLiteQueryBuilder getPodcastQueryBuilder(boolean join) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        String tables;
        if (join) {
            // An inner join keeps a podcast once for every rel row that points at it and drops
            // podcasts with no rel row; the filter clause then limits those rows to one filter
            // key.
            tables = "podcasts INNER JOIN rels ON podcasts._id = rels.podcast_id";
        } else {
            tables = Contract.PodcastEntry.TABLE_NAME;
        }

        builder.setTables(tables);

        return builder;
    }
}
