/*
 * Creates, upgrades and opens the app's SQLite database of feeds, podcasts, filters and the rels
 * table that links filters to podcasts. onCreate builds the four tables and then fills feeds and
 * filters from DefaultData. onUpgrade either rebuilds everything or adjusts the URL of the first
 * default feed. Foreign keys are switched on each time the database opens, by onConfigure on Jelly
 * Bean and later and by onOpen before that, so the ON DELETE CASCADE clauses take effect.
 */
package net.pelrifen.android.voiceofreason.contentprovider;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import net.pelrifen.android.voiceofreason.contentprovider.Contract.FeedEntry;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.FilterEntry;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.PodcastEntry;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.RelEntry;
import net.pelrifen.android.voiceofreason.data.DefaultData;
import net.pelrifen.android.voiceofreason.data.Filter;
import net.pelrifen.android.voiceofreason.utility.Helpers;

public class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = DbHelper.class.getSimpleName();

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers on
     * the next open, so each new version needs a matching step there.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "voiceofreason.db";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in an order where each referenced table exists before the table that
        // points to it: podcasts refer to feeds, and rels refer to filters and podcasts. The
        // default rows are inserted last, once all tables exist.
        createFeeds(db);
        createPodcasts(db);
        createFilters(db);
        createRelations(db);
        populate(db);
    }

    private void createFeeds(SQLiteDatabase db) {
        String sqlCreateFeedTable = "" +
                "CREATE TABLE " + FeedEntry.TABLE_NAME + " (" +
                FeedEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                FeedEntry.COLUMN_URL + " TEXT NOT NULL, " +
                FeedEntry.COLUMN_TITLE + " TEXT, " +
                FeedEntry.COLUMN_MAIN_DIR + " TEXT NOT NULL" +
                ");";
        Log.d(TAG, "Creating table: " + sqlCreateFeedTable);
        db.execSQL(sqlCreateFeedTable);
    }

    private void createFilters(SQLiteDatabase db) {
        String sqlCreateFilterTable = "" +
                "CREATE TABLE " + FilterEntry.TABLE_NAME + " (" +
                FilterEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                FilterEntry.COLUMN_TITLE + " TEXT, " +
                FilterEntry.COLUMN_STATUS + " INTEGER DEFAULT 0 NOT NULL, " +
                FilterEntry.COLUMN_KEYWORDS + " TEXT NOT NULL" +
                ");";
        Log.d(TAG, "Creating table: " + sqlCreateFilterTable);
        db.execSQL(sqlCreateFilterTable);
    }

    private void createPodcasts(SQLiteDatabase db) {
        // guid is UNIQUE, so SQLite rejects a second row with the same guid. feed_id must name an
        // existing feed, and deleting that feed deletes its podcasts by cascade. processed and
        // download_date default to 0, which are the values DatabaseCleaner tests for.
        String sqlCreatePodcastTable = "" +
                "CREATE TABLE " + PodcastEntry.TABLE_NAME + " (" +
                PodcastEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PodcastEntry.COLUMN_GUID + " TEXT NOT NULL UNIQUE, " +
                PodcastEntry.COLUMN_DATE + " INTEGER NOT NULL, " +
                PodcastEntry.COLUMN_TITLE + " TEXT, " +
                PodcastEntry.COLUMN_CLEAN_TITLE + " TEXT NOT NULL, " +
                PodcastEntry.COLUMN_DESCRIPTION + " TEXT, " +
                PodcastEntry.COLUMN_CLEAN_DESCRIPTION + " TEXT NOT NULL, " +
                PodcastEntry.COLUMN_AUTHOR + " TEXT, " +
                PodcastEntry.COLUMN_LINK + " TEXT, " +
                PodcastEntry.COLUMN_ENCLOSURE + " TEXT NOT NULL, " +
                PodcastEntry.COLUMN_LOCAL_PATH + " TEXT NOT NULL, " +
                PodcastEntry.COLUMN_DURATION + " TEXT DEFAULT 0, " +
                PodcastEntry.COLUMN_EXPLICIT + " INTEGER DEFAULT 0, " +
                PodcastEntry.COLUMN_PROCESSED + " INTEGER DEFAULT 0, " +
                PodcastEntry.COLUMN_DOWNLOADED + " INTEGER DEFAULT 0, " +
                PodcastEntry.COLUMN_DOWNLOAD_DATE + " INTEGER DEFAULT 0, " +
                PodcastEntry.COLUMN_FEED_KEY + " INTEGER NOT NULL, " +
                "FOREIGN KEY (" + PodcastEntry.COLUMN_FEED_KEY + ") REFERENCES " +
                FeedEntry.TABLE_NAME + "(" + FeedEntry._ID + ") ON DELETE CASCADE" +
                ");";
        Log.d(TAG, "Creating table: " + sqlCreatePodcastTable);
        db.execSQL(sqlCreatePodcastTable);
    }

    private void createRelations(SQLiteDatabase db) {
        // Each row links one filter to one podcast, and deleting either side deletes the link. The
        // UNIQUE pair with ON CONFLICT REPLACE makes an insert of an existing filter/podcast pair
        // replace the old row instead of failing, so there is at most one row per pair.
        String sqlCreateRelTable = "" +
                "CREATE TABLE " + RelEntry.TABLE_NAME + " (" +
                RelEntry._ID + " INTEGER PRIMARY KEY, " +
                RelEntry.COLUMN_FILTER_KEY + " INTEGER NOT NULL, " +
                RelEntry.COLUMN_PODCAST_KEY + " INTEGER NOT NULL, " +
                "FOREIGN KEY (" + RelEntry.COLUMN_FILTER_KEY + ") REFERENCES " +
                FilterEntry.TABLE_NAME + "(" + FilterEntry._ID + ") ON DELETE CASCADE, " +
                "FOREIGN KEY (" + RelEntry.COLUMN_PODCAST_KEY + ") REFERENCES " +
                PodcastEntry.TABLE_NAME + "(" + PodcastEntry._ID + ") ON DELETE CASCADE, " +
                "UNIQUE (" + RelEntry.COLUMN_FILTER_KEY + ", " +
                RelEntry.COLUMN_PODCAST_KEY + ") ON CONFLICT REPLACE" +
                ");";
        Log.d(TAG, "Creating table: " + sqlCreateRelTable);
        db.execSQL(sqlCreateRelTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String msg = String.format("Upgrading database from version %d to %d, which will destroy all old data", oldVersion, newVersion);
        Log.w(TAG, msg);
        // Only databases older than version 2 are rebuilt. For example, an upgrade from 1 to 3
        // drops and recreates everything, while an upgrade from 2 to 3 keeps all rows.
        if (oldVersion < 2) {
            updateTo2(db);
        }

        // updates from version 2 to the latest one
        updateFrom2(db);
    }

    /**
     * Drops the four tables and calls onCreate, which also reinserts the default feeds and
     * filters. All podcasts, links and user changes are lost.
     */
    private void updateTo2(SQLiteDatabase db) {
        dropFeeds(db);
        dropFilters(db);
        dropPodcasts(db);
        dropRelations(db);
        onCreate(db);
    }

    /**
     * Runs on every upgrade, including right after a rebuild. It sets the URL of the feed whose
     * title equals the first default feed's title to that default's URL. Feeds with any other
     * title are left alone, and if no title matches, nothing changes.
     */
    private void updateFrom2(SQLiteDatabase db) {
        String[] feed = DefaultData.FEEDS[0];
        ContentValues cv = new ContentValues();
        cv.put(FeedEntry.COLUMN_URL, feed[0]);
        String where = FeedEntry.COLUMN_TITLE + " = ?";
        db.update(FeedEntry.TABLE_NAME, cv, where, new String[]{feed[1]});
    }

    private void dropFeeds(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME);
    }

    private void dropFilters(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + FilterEntry.TABLE_NAME);
    }

    private void dropPodcasts(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + PodcastEntry.TABLE_NAME);
    }

    private void dropRelations(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + RelEntry.TABLE_NAME);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && !db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    private void populate(SQLiteDatabase db) {
        populateFeeds(db);
        populateFilters(db);
    }


    /**
     * Each DefaultData.FEEDS entry is read as URL, title and main directory at indexes 0, 1 and 2.
     */
    private void populateFeeds(SQLiteDatabase db) {
        for (String[] feed : DefaultData.FEEDS) {
            ContentValues cv = new ContentValues();
            cv.put(FeedEntry.COLUMN_URL, feed[0]);
            cv.put(FeedEntry.COLUMN_TITLE, feed[1]);
            cv.put(FeedEntry.COLUMN_MAIN_DIR, feed[2]);
            db.insert(FeedEntry.TABLE_NAME, null, cv);
        }
    }

    private void populateFilters(SQLiteDatabase db) {
        // Each DefaultData.FILTERS entry is an array of keywords, joined with Filter.DELIMITER
        // into one keywords string. Every default filter gets the same title and STATUS_OUTDATED.
        for (String[] filter : DefaultData.FILTERS) {
            ContentValues cv = new ContentValues();
            cv.put(FilterEntry.COLUMN_TITLE, DefaultData.DEFAULT_FILTER_TITLE);
            cv.put(FilterEntry.COLUMN_STATUS, Filter.STATUS_OUTDATED);
            String keywords = Helpers.joinStrings(Filter.DELIMITER, filter);
            cv.put(FilterEntry.COLUMN_KEYWORDS, keywords);
            db.insert(FilterEntry.TABLE_NAME, null, cv);
        }
    }
}
