/*
 * Exercises the sync service end to end under Robolectric. A local HTTP server serves a two-item
 * RSS feed, and setUp points the stored feed row 1 at it. Each test starts SyncService from an
 * intent and waits until it stops itself, then checks the podcast rows, the queued DownloadManager
 * requests and the broadcasts. The feed handler blocks on a latch, so tests that don't watch the
 * in-progress state count it down first. A shadow DownloadManager derives each download's local
 * file name from its local URI, which lets completion handling find the temporary file. Alarm
 * scheduling, download completion and cleanup of old files and rows are covered as well.
 */
package net.pelrifen.android.voiceofreason.syncservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.pelrifen.android.voiceofreason.MainActivity;
import net.pelrifen.android.voiceofreason.PodcastListFragment;
import net.pelrifen.android.voiceofreason.R;
import net.pelrifen.android.voiceofreason.TestSupport;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.FeedEntry;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.FilterEntry;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.PodcastEntry;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastCursor;
import net.pelrifen.android.voiceofreason.data.Podcast;
import net.pelrifen.android.voiceofreason.downloader.Downloader;
import net.pelrifen.android.voiceofreason.utility.Helpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTest.DeviceDownloadManager.class)
public class SyncTest {

    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000; the long literal keeps the product
     * in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Rounds down to whole seconds, e.g. 1,234,567 ms becomes 1,234,000, so a date written into
     * the feed text and parsed back can equal new Date(NOW - 2 * DAY).
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    /**
     * DownloadManager as the device reports a download: its local file name is the path of its
     * local URI. Robolectric's leaves that column unimplemented.
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        /**
         * Robolectric calls this in place of the real query; only the file-name column is changed,
         * and every other column passes through untouched.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    // Compares column indexes, so a caller that asks by index for
                    // COLUMN_LOCAL_FILENAME gets the derived path.
                    if (column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                        return Uri.parse(getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                    }
                    return super.getString(column);
                }
            };
        }
    }

    /**
     * The Robolectric application, which is fresh for each test, so preferences, rows and shadows
     * start empty.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Holds every feed response until it is counted down; a test that never releases it makes each
     * fetch stall for up to 10 seconds.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    /**
     * Incremented before the handler waits, so a held request is counted already.
     */
    private final AtomicInteger mFetches = new AtomicInteger();
    /** The feed's first item, the filter match, is this many days old. */
    private int mFirstAge = 2;
    /**
     * Started in setUp and stopped in tearDown; it runs on its own threads, apart from the
     * service.
     */
    private HttpServer mServer;
    private ShadowDownloadManager mDownloads;

    @Before
    public void setUp() throws IOException {
        // The shadow records each enqueued request, which the tests then count and inspect by id.
        mDownloads = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));

        // The stored feed points at this machine, where the feed is served.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs on a server thread for each request to /rss.xml, so the count and the wait happen
        // there, not in the test.
        mServer.createContext("/rss.xml", exchange -> {
            mFetches.incrementAndGet();
            try {
                // The timeout and the ignored interrupt both fall through, so a response is always
                // sent, just late.
                mRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            // The body is rebuilt on each request, so a change to mFirstAge made before a sync
            // shows in the served feed.
            byte[] body = rss().getBytes(UTF_8);
            // The length is given in bytes, not chars, because the Cyrillic title takes two bytes
            // per letter in UTF-8.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        // Only the url column of feed 1 is rewritten; the rest of the row stays as the provider
        // already holds it.
        ContentValues cv = new ContentValues();
        cv.put("url", base() + "/rss.xml");
        mApp.getContentResolver().update(FeedEntry.buildUri(1), cv, null, null);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String base() {
        // Port 0 was requested, so the real port is read back from the bound address.
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Formats NOW minus a whole number of days; e.g. 2 gives NOW - 172,800,000 ms.
     */
    private static String daysAgo(int days) {
        return Helpers.getFormatterEcho().format(new Date(NOW - days * DAY));
    }

    /**
     * The first item is the one the stored filter matches. Its title has a line break with
     * indentation, and its description has escaped HTML with odd spacing. The second item's
     * enclosure URL carries a query string, and its date is newer.
     */
    private String rss() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Interviews</title>"
                + "<item><title>Особое мнение:\n  Екатерина Шульман</title><guid>g1</guid>"
                + "<description>&lt;p&gt;Talk ,about  things&lt;/p&gt; &lt;p&gt;&amp;quot;Second&amp;quot;&lt;/p&gt;</description>"
                + "<enclosure url=\"" + base() + "/one.mp3\" type=\"audio/mpeg\"/><pubDate>" + daysAgo(mFirstAge) + "</pubDate></item>"
                + "<item><title>Weather</title><guid>g2</guid><description>Rain</description>"
                + "<enclosure url=\"" + base() + "/two.mp3?x=1\"/><pubDate>" + daysAgo(1) + "</pubDate></item>"
                + "</channel></rss>";
    }

    /** The network as the device reports it; since Android 4.0 background data is always on. */
    private void setNetwork(int type) {
        // Turning background data on leaves the network type and the preferences as the only
        // factors the sync weighs.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setBackgroundDataSetting(true);
        // A negative type stands for no active network at all, which is a null NetworkInfo.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs a start intent through the service as the device does, until it stops itself. */
    private void runService(Intent intent) throws InterruptedException {
        // Robolectric does not run started services by itself, so the intent is delivered with
        // start id 1.
        final SyncService service = Robolectric.buildService(SyncService.class, intent)
                .create().startCommand(0, 1).get();
        // Polls until stopSelf has been called, so assertions after this see the finished sync.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private PodcastCursor podcasts() {
        // Sorted by the date column ascending, so the older feed item (the match) comes first and
        // the newer one second.
        return new PodcastCursor(mApp.getContentResolver().query(
                PodcastEntry.CONTENT_URI, null, null, null, "date"));
    }

    private String lastBroadcast() {
        // Throws if nothing was broadcast; callers use it only after an action that must
        // broadcast.
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void updateFeedItemStoresPodcastsAndDownloadsFilterMatches() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // An active Wi-Fi network is set first, so the sync may fetch and queue.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh);
        final ListView list = (ListView) activity.findViewById(android.R.id.list);

        shadowOf(activity).clickMenuItem(R.id.menu_item_update_feed);
        // The menu click only records the start request, and this picks up its intent for the test
        // to run.
        Intent sync = shadowOf(mApp).getNextStartedService();
        runServiceWhileFeedIsHeld(sync, refresh);
        // The spinner turning off and the list showing both rows prove the UI got the finishing
        // broadcast and reloaded.
        TestSupport.waitFor(() -> !refresh.isRefreshing() && list.getCount() == 2);

        PodcastCursor rows = podcasts();
        assertEquals(2, rows.getCount());
        File dir = mApp.getExternalFilesDir("Echo_of_Moscow");
        rows.moveToFirst();
        Podcast match = rows.getItem();
        // The line break and the indentation in the feed title collapse into a single space.
        assertEquals("Особое мнение: Екатерина Шульман", match.getCleanTitle());
        // The HTML tags are dropped and each paragraph becomes its own line; the double-escaped
        // quotes decode to plain ones, the space before the comma goes and the double space
        // shrinks to one.
        assertEquals("Talk,about things\n\"Second\"", match.getCleanDescription());
        assertEquals(new Date(NOW - 2 * DAY), match.getDate());
        // The local path is the app's folder plus the last segment of the enclosure URL; the
        // second item's query string is dropped, giving two.mp3.
        assertEquals(new File(dir, "one.mp3").getPath(), match.getLocalPath());
        assertTrue(match.getProcessed());
        rows.moveToNext();
        Podcast other = rows.getItem();
        assertEquals(new File(dir, "two.mp3").getPath(), other.getLocalPath());
        assertFalse(other.getProcessed());
        rows.close();
        // Only the match was queued, for its enclosure.
        assertEquals(1, mDownloads.getRequestCount());
        // Request 0 targets exactly the match's enclosure URL.
        assertEquals(match.getEnclosure(), shadowOf(mDownloads.getRequest(0)).getUri().toString());

        // A filter saved now is matched by the next sync, which queues nothing twice.
        ContentValues filter = new ContentValues();
        // The keyword is lowercase while the item title is "Weather", so this relies on the filter
        // ignoring case.
        filter.put("keywords", "weather");
        mApp.getContentResolver().insert(FilterEntry.CONTENT_URI, filter);
        // The latch is already released, so this rerun of the same intent fetches at once.
        runService(sync);
        assertEquals(2, mFetches.get());
        // Still two rows: the refetched items are not stored again.
        assertEquals(2, podcasts().getCount());
        // A single new request, so the first match, already queued, is not queued twice.
        assertEquals(2, mDownloads.getRequestCount());
        assertEquals(other.getEnclosure(), shadowOf(mDownloads.getRequest(1)).getUri().toString());
    }

    @Test
    public void oldMatchIsDownloadedOnceAndKept() throws Exception {
        // Released at once, since this test does not need to watch a held fetch.
        mRelease.countDown();
        // Set before any fetch, because the body is built from it on each request.
        mFirstAge = 40;
        setNetwork(ConnectivityManager.TYPE_WIFI);
        SyncService.startSyncService(mApp, false);
        Intent sync = shadowOf(mApp).getNextStartedService();
        runService(sync);
        // Even at 40 days old the match is queued.
        assertEquals(1, mDownloads.getRequestCount());
        PodcastCursor rows = podcasts();
        rows.moveToFirst();
        Podcast match = rows.getItem();
        rows.close();

        // Completes request 0 with the guid written as the file contents, which lets the move be
        // checked by reading the file back.
        downloaded(match, 0, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("g1", new String(Files.readAllBytes(match.getFile().toPath()), UTF_8));
        runService(sync);
        // The second sync finds the match already downloaded and queues no second request.
        assertEquals(1, mDownloads.getRequestCount());
    }

    /** The feed is answered only once the list shows the spinner that UPDATE_STARTED turned on. */
    private void runServiceWhileFeedIsHeld(Intent sync, final SwipeRefreshLayout refresh)
            throws InterruptedException {
        final SyncService service = Robolectric.buildService(SyncService.class, sync)
                .create().startCommand(0, 1).get();
        TestSupport.waitFor(refresh::isRefreshing);
        // Releasing only after the spinner is on proves the start broadcast reached the UI before
        // any feed data came back.
        mRelease.countDown();
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void schedulerAlarmRunsBackgroundSyncWithinNetworkRules() throws Exception {
        mRelease.countDown();
        // A stored, not yet downloaded row whose title holds the name the filter matches, so each
        // allowed sync should queue it.
        TestSupport.insertPodcast("m", System.currentTimeMillis(), "Екатерина Шульман", "/none/m.mp3", 0, false);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

        mApp.sendBroadcast(new Intent(ServiceScheduler.START_SERVICES));
        // The broadcast receiver runs on the main looper, which must be idled before its alarm and
        // reply can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With no sync_frequency saved the repeat interval is 30 minutes, 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, alarm.interval);
        assertEquals(ServiceScheduler.SERVICES_ENABLED, lastBroadcast());

        // On a mobile network without sync_mobile the background sync fetches and queues nothing.
        Intent background = shadowOf(alarm.operation).getSavedIntent();
        // Runs the very intent the alarm would fire, not one built by the test.
        runService(background);
        // Neither a fetch nor a request: on mobile without sync_mobile, background sync does
        // nothing.
        assertEquals(0, mFetches.get());
        assertEquals(0, mDownloads.getRequestCount());
        // With sync_mobile allowed it goes ahead: the stored match and the feed's.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("sync_mobile", true).commit();
        runService(background);
        // One fetch, and two requests: the stored match plus the feed's match.
        assertEquals(1, mFetches.get());
        assertEquals(2, mDownloads.getRequestCount());

        // With no network a pull's spinner stops once the sync has run.
        setNetwork(-1);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh);
        // A pull shows the layout's spinner, then calls its listener, the list fragment.
        refresh.setRefreshing(true);
        ((PodcastListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // The fragment's refresh asked for a sync even with no network, and this runs that
        // request.
        runService(shadowOf(mApp).getNextStartedService());
        // The spinner still turns off, so the service reports an end even when it could not sync.
        TestSupport.waitFor(() -> !refresh.isRefreshing());

        mApp.sendBroadcast(new Intent(ServiceScheduler.STOP_SERVICES));
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping cancels the repeating alarm.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(ServiceScheduler.SERVICES_DISABLED, lastBroadcast());
    }

    @Test
    public void neverFrequencyLeavesSyncOff() {
        // A frequency of -1 means never, so starting services schedules no alarm and reports them
        // disabled.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("sync_frequency", "-1").commit();
        mApp.sendBroadcast(new Intent(ServiceScheduler.START_SERVICES));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(ServiceScheduler.SERVICES_DISABLED, lastBroadcast());
    }

    /**
     * Writes the podcast's guid into the request's temporary destination, sets the request status
     * and sends the completion broadcast for that id. Idling the main looper makes the receiver
     * finish before the caller checks anything. The id also indexes the shadow's requests; here it
     * matches the order of enqueueing, starting at 0. Returns the temporary file so callers can
     * see whether it was moved.
     */
    private File downloaded(Podcast podcast, long id, int status) throws IOException {
        File temp = new File(shadowOf(mDownloads.getRequest(id)).getDestination().getPath());
        Files.write(temp.toPath(), podcast.getGuid().getBytes(UTF_8));
        shadowOf(mDownloads.getRequest(id)).setStatus(status);
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return temp;
    }

    @Test
    public void downloadCompleteMovesFileOnceAndFailedOnesMoveNothing() throws Exception {
        File dir = mApp.getExternalFilesDir("Echo_of_Moscow");
        // A file stands where the third podcast's folder should be, so its file cannot go there.
        File blocker = new File(dir, "blocker");
        // A plain file named blocker now sits where the third podcast's parent folder would be.
        new FileOutputStream(blocker).close();
        // Dates 1, 2 and 3 fix the order the rows are read in: done, fail, blocked.
        TestSupport.insertPodcast("done", 1L, "Done", new File(dir, "done.mp3").getPath(), 0, false);
        TestSupport.insertPodcast("fail", 2L, "Fail", new File(dir, "fail.mp3").getPath(), 0, false);
        TestSupport.insertPodcast("blocked", 3L, "Blocked", new File(blocker, "blocked.mp3").getPath(), 0, false);
        PodcastCursor rows = podcasts();
        rows.moveToFirst();
        Podcast done = rows.getItem();
        rows.moveToNext();
        Podcast fail = rows.getItem();
        rows.moveToNext();
        Podcast blocked = rows.getItem();
        rows.close();
        new Downloader().enqueueDownload(mApp, done, true);
        new Downloader().enqueueDownload(mApp, fail, true);
        new Downloader().enqueueDownload(mApp, blocked, true);

        File temp = downloaded(done, 0, DownloadManager.STATUS_SUCCESSFUL);
        // On success the temporary file is moved, not copied.
        assertFalse(temp.exists());
        assertEquals("done", new String(Files.readAllBytes(done.getFile().toPath()), UTF_8));
        rows = podcasts();
        rows.moveToFirst();
        Podcast stored = rows.getItem();
        rows.close();
        assertTrue(stored.getDownloaded());
        // The completion handler marks the row downloaded and stamps a nonzero download date.
        assertTrue(stored.getDownloadDate().getTime() > 0);

        // A repeated broadcast for the same id is ignored.
        temp = downloaded(done, 0, DownloadManager.STATUS_SUCCESSFUL);
        // The temporary file is written again but stays put, since that id was already handled.
        assertTrue(temp.exists());

        temp = downloaded(fail, 1, DownloadManager.STATUS_FAILED);
        assertTrue(temp.exists());
        // A failed download leaves the temporary file and creates nothing at the podcast's path.
        assertFalse(fail.getFile().exists());

        temp = downloaded(blocked, 2, DownloadManager.STATUS_SUCCESSFUL);
        // The move fails because the parent path is a file, so the temporary file remains.
        assertTrue(temp.exists());
        rows = podcasts();
        rows.moveToLast();
        // The last row by date is blocked, and it is not marked downloaded.
        assertFalse(rows.getItem().getDownloaded());
        rows.close();
    }

    @Test
    public void syncCleansOldDownloadsAndOldRows() throws Exception {
        // No active network, so this run's visible effects are its cleanup.
        setNetwork(-1);
        long now = System.currentTimeMillis();
        File dir = mApp.getExternalFilesDir("Echo_of_Moscow");
        File old = new File(dir, "old.mp3");
        File fresh = new File(dir, "fresh.mp3");
        new FileOutputStream(old).close();
        new FileOutputStream(fresh).close();
        // Published 10 days ago and downloaded 8 days ago, with a real file: the file should go,
        // but the row should stay.
        TestSupport.insertPodcast("old", now - 10 * DAY, "Old", old.getPath(), now - 8 * DAY, true);
        // Published 40 days ago, but downloaded only a day ago: both the file and the row should
        // stay.
        TestSupport.insertPodcast("fresh", now - 40 * DAY, "Fresh", fresh.getPath(), now - DAY, true);
        // 40 days old and never downloaded: the row should be removed.
        TestSupport.insertPodcast("stale", now - 40 * DAY, "Stale", "/none/stale.mp3", 0, false);
        TestSupport.insertPodcast("recent", now - DAY, "Recent", "/none/recent.mp3", 0, true);
        // Download ids: one finished, one still running.
        mApp.getSharedPreferences("downloadIds.xml", 0).edit().putInt("7", -2).putInt("8", 1).commit();

        SyncService.startSyncService(mApp, false);
        runService(shadowOf(mApp).getNextStartedService());

        assertFalse(old.exists());
        assertTrue(fresh.exists());
        PodcastCursor rows = podcasts();
        // Three rows remain, since only stale is gone.
        assertEquals(3, rows.getCount());
        rows.moveToFirst();
        // In date order: fresh at -40 days, old at -10 days, recent at -1 day.
        assertEquals("fresh", rows.getItem().getGuid());
        rows.moveToNext();
        assertEquals("old", rows.getItem().getGuid());
        // The removed file also clears the download date back to 0.
        assertEquals(0, rows.getItem().getDownloadDate().getTime());
        rows.moveToNext();
        assertEquals("recent", rows.getItem().getGuid());
        rows.close();
        // Only the running download's id survives; the finished one's entry is removed.
        assertEquals("{8=1}", mApp.getSharedPreferences("downloadIds.xml", 0).getAll().toString());
    }
}
