/*
 * Exercises the app's content provider through ContentResolver under Robolectric. The tests cover
 * the default feed and filters of a new database, duplicate and failing inserts, PodcastUriBuilder
 * parameters that narrow podcast queries, the filter-podcast link table and its cascade, and the
 * upgrade of a version-2 database. The counts assume the database holds only its default rows when
 * each test starts. Rows are read back through FeedCursor, FilterCursor and PodcastCursor, which
 * turn cursor rows into data objects.
 */
package net.pelrifen.android.voiceofreason.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.pelrifen.android.voiceofreason.TestSupport;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.FeedEntry;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.FilterEntry;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.PodcastEntry;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.RelEntry;
import net.pelrifen.android.voiceofreason.data.DefaultData;
import net.pelrifen.android.voiceofreason.data.Feed;
import net.pelrifen.android.voiceofreason.data.Filter;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * A minimal podcast row of feed 1. Rows differ only by guid, which is what duplicates are
     * judged on.
     */
    private ContentValues podcast(String guid) {
        ContentValues cv = new ContentValues();
        cv.put("guid", guid);
        cv.put("date", 1L);
        cv.put("clean_title", guid);
        cv.put("clean_description", "");
        cv.put("enclosure", "http://127.0.0.1/" + guid + ".mp3");
        cv.put("local_path", "/none/" + guid);
        cv.put("feed_id", 1);
        return cv;
    }

    @Test
    public void freshDatabaseHoldsDefaultFeedAndFilters() {
        FeedCursor feeds = new FeedCursor(mResolver.query(FeedEntry.CONTENT_URI, null, null, null, null));
        assertEquals(1, feeds.getCount());
        feeds.moveToFirst();
        Feed feed = feeds.getItem();
        // In a DefaultData.FEEDS row, index 0 is the URL and index 2 the folder. The upgrade test
        // below uses index 1 as the title.
        assertEquals(DefaultData.FEEDS[0][0], feed.getUrl());
        assertEquals(DefaultData.FEEDS[0][2], feed.getMainDir());
        feeds.close();

        // Sorting by _id makes the last row the last default filter, FILTERS[11].
        FilterCursor filters = new FilterCursor(mResolver.query(FilterEntry.CONTENT_URI, null, null, null, "_id"));
        assertEquals(12, filters.getCount());
        filters.moveToLast();
        Filter filter = filters.getItem();
        assertEquals(2, filter.getKeywords().size());
        // The stored keywords keep the order of the default row, so keyword 1 matches column 1.
        assertEquals(DefaultData.FILTERS[11][1], filter.getKeywords().get(1));
        filters.close();
    }

    @Test
    public void bulkInsertSkipsDuplicateGuidAndOtherFailuresAreReported() throws InterruptedException {
        // The third value repeats guid a. It is skipped without failing the batch, and the return
        // value counts only the two rows stored.
        int inserted = mResolver.bulkInsert(PodcastEntry.CONTENT_URI,
                new ContentValues[]{podcast("a"), podcast("b"), podcast("a")});
        assertEquals(2, inserted);
        assertEquals(2, TestSupport.count(PodcastEntry.CONTENT_URI));

        // A single insert that is refused fails instead of giving a row id of -1.
        assertThrows(SQLException.class, () -> mResolver.insert(PodcastEntry.CONTENT_URI, podcast("a")));
        // Any other error in a batch rolls it back and leaves the database to other writers.
        ContentValues broken = podcast("c");
        // A column missing from the table makes this row fail inside SQLite, which is not a
        // duplicate.
        broken.put("no_such_column", 1);
        // The whole batch rolls back, so d is not stored even though its own row was valid.
        assertThrows(SQLException.class, () -> mResolver.bulkInsert(PodcastEntry.CONTENT_URI,
                new ContentValues[]{podcast("d"), broken}));
        // A daemon thread cannot keep the test JVM alive if its write hangs, and join waits at
        // most five seconds for it.
        Thread writer = new Thread(() -> mResolver.bulkInsert(PodcastEntry.CONTENT_URI, new ContentValues[]{podcast("e")}));
        writer.setDaemon(true);
        writer.start();
        writer.join(5000);
        assertFalse(writer.isAlive());
        // a, b and e are stored; c and d were rolled back.
        assertEquals(3, TestSupport.count(PodcastEntry.CONTENT_URI));
    }

    @Test
    public void uriParametersSelectRowsAndRelsFollowTheirFilter() {
        // insert returns the new row's URI, whose last path segment is its id.
        long processed = Long.parseLong(TestSupport.insertPodcast("p", 1L, "P", "/none/p", 0, true).getLastPathSegment());
        long fresh = Long.parseLong(TestSupport.insertPodcast("f", 2L, "F", "/none/f", 0, false).getLastPathSegment());

        // appendProcessed(false) narrows the query to unprocessed rows, so only f matches.
        PodcastCursor unprocessed = new PodcastCursor(mResolver.query(
                new PodcastUriBuilder().appendProcessed(false).build(), null, null, null, null));
        assertEquals(1, unprocessed.getCount());
        unprocessed.moveToFirst();
        assertEquals(fresh, unprocessed.getItem().getId());
        unprocessed.close();

        ContentValues rel = new ContentValues();
        // Filter 3 is one of the twelve default filters, so the link points at a real filter row.
        rel.put(RelEntry.COLUMN_FILTER_KEY, 3);
        rel.put(RelEntry.COLUMN_PODCAST_KEY, processed);
        mResolver.insert(RelEntry.CONTENT_URI, rel);
        Uri byFilter = new PodcastUriBuilder().appendFilterId(3).build();
        PodcastCursor linked = new PodcastCursor(mResolver.query(byFilter, new String[]{"podcasts._id"}, null, null, null));
        assertEquals(1, linked.getCount());
        linked.moveToFirst();
        assertEquals(processed, linked.getItem().getId());
        linked.close();
        // Filter 4 has no link, so its query finds nothing even though podcasts exist.
        assertEquals(0, TestSupport.count(new PodcastUriBuilder().appendFilterId(4).build()));

        // Deleting the filter removes its link by cascade; the podcast stays.
        mResolver.delete(FilterEntry.buildUri(3), null, null);
        assertEquals(0, TestSupport.count(RelEntry.CONTENT_URI));
        assertEquals(0, TestSupport.count(byFilter));
        assertEquals(2, TestSupport.count(PodcastEntry.CONTENT_URI));
    }

    @Test
    public void upgradeFromVersion2ResetsDefaultFeedUrl() {
        // Builds by hand the database file the provider opens, with the version-2 feeds table and
        // a stale URL. The provider query below is what opens it.
        SQLiteDatabase db = mContext.openOrCreateDatabase("voiceofreason.db", 0, null);
        db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY, url TEXT, title TEXT, main_dir TEXT)");
        ContentValues cv = new ContentValues();
        cv.put("url", "http://127.0.0.1/old.xml");
        cv.put("title", DefaultData.FEEDS[0][1]);
        cv.put("main_dir", DefaultData.FEEDS[0][2]);
        db.insert("feeds", null, cv);
        // A stored version below the current one makes the next open run the upgrade.
        db.setVersion(2);
        db.close();

        Cursor c = mResolver.query(FeedEntry.CONTENT_URI, new String[]{"url"}, null, null, null);
        c.moveToFirst();
        // The upgrade replaced the stale URL with the default one, keeping the row.
        assertEquals(DefaultData.FEEDS[0][0], c.getString(0));
        c.close();
    }
}
