package net.pelrifen.android.voiceofreason;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import net.pelrifen.android.voiceofreason.contentprovider.Contract.PodcastEntry;

/**
 * Shared steps of the tests: waiting as a user waits for the screen, and rows as the feed updater
 * stores them.
 */
public class TestSupport {

    /**
     * Runs the main looper until the condition holds; loaders and services work on other threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public static int count(Uri uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Stores a podcast of the default feed (id 1) through the provider.
     */
    public static Uri insertPodcast(String guid, long date, String title, String localPath,
                                    long downloadDate, boolean processed) {
        ContentValues cv = new ContentValues();
        cv.put("guid", guid);
        cv.put("date", date);
        cv.put("title", title);
        cv.put("clean_title", title);
        cv.put("clean_description", "About " + title);
        cv.put("enclosure", "http://127.0.0.1/" + guid + ".mp3");
        cv.put("local_path", localPath);
        cv.put("download_date", downloadDate);
        cv.put("processed", processed);
        cv.put("feed_id", 1);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PodcastEntry.CONTENT_URI, cv);
    }
}
