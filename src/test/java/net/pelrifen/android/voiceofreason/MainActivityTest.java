/*
 * Drives MainActivity through Robolectric as a user would. Each test stores podcast rows through
 * the provider with TestSupport, starts the activity, waits until the list adapter holds a cursor,
 * then lays out the list so its rows exist as child views. The tests cover the drawer texts and
 * the drawer's first-use opening, newest-first ordering, default preferences and the sync alarm,
 * switching lists, the feedback mail intent, tapping to play or download, and the row popup menu.
 * start() sets mActivity, which shownList and the tests then read.
 */
package net.pelrifen.android.voiceofreason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;

import net.pelrifen.android.voiceofreason.syncservice.SyncService;
import net.pelrifen.android.voiceofreason.utility.Helpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private MainActivity mActivity;

    /** Starts the launcher and waits for its list to load. */
    private ListView start() throws InterruptedException {
        // setupActivity runs create, start and resume, so MainActivity.onCreate has already stored
        // preferences and sent the start-services broadcast.
        mActivity = Robolectric.setupActivity(MainActivity.class);
        return shownList();
    }

    private ListView shownList() throws InterruptedException {
        // Fragment commits run later on the main looper. Idling first makes a just-replaced list
        // fragment present before its ListView is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null);
        // Without a layout pass the ListView creates no child views. A height of 1600 leaves room
        // for every row the tests inspect.
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** An older downloaded podcast whose file exists, and a newer one not downloaded yet. */
    private File haveAndWant() throws Exception {
        // The file must really exist, because a tap on this row is expected to play it locally
        // rather than download it.
        File file = new File(mApp.getExternalFilesDir("Echo_of_Moscow"), "have.mp3");
        new FileOutputStream(file).close();
        // Have has date 1000, download date 5000 and is processed. Want is newer (2000), not
        // downloaded and unprocessed, so the newest-first list puts Want at position 0 and Have at
        // 1.
        TestSupport.insertPodcast("have", 1000L, "Have", file.getPath(), 5000L, true);
        TestSupport.insertPodcast("want", 2000L, "Want", "/none/want.mp3", 0, false);
        return file;
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void startShowsDrawerAndNewestPodcastFirst() throws Exception {
        // The rows are inserted oldest first, so the reversed order on screen comes from sorting
        // by date, not from insertion order.
        TestSupport.insertPodcast("a", 1000L, "Older", "/none/a.mp3", 0, false);
        TestSupport.insertPodcast("b", 2000L, "Newer", "/none/b.mp3", 0, false);
        ListView list = start();

        assertEquals("All podcasts", text(mActivity.getWindow().getDecorView(), R.id.navdrawer_section1));
        assertEquals("Downloaded", text(mActivity.getWindow().getDecorView(), R.id.navdrawer_section2));
        assertEquals("Send feedback", text(mActivity.getWindow().getDecorView(), R.id.navdrawer_feedback));
        assertEquals(2, list.getCount());
        assertEquals("Newer", text(list.getChildAt(0), R.id.tv_podcastitem_title));
        assertEquals("Older", text(list.getChildAt(1), R.id.tv_podcastitem_title));
        // Default preferences are applied and the background sync is set going.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // These are the values Helpers.setDefaultPreferences stores when nothing was set before.
        assertEquals("30", prefs.getString("sync_frequency", null));
        assertEquals("7", prefs.getString("cleanup_age", null));
        assertTrue(SyncService.isServiceAlarmOn(mActivity));
        // The drawer opens by itself on first use only.
        assertTrue(((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertTrue(prefs.getBoolean("navigation_drawer_learned2", false));

        // Neither row has a download date, so the downloaded list is empty and its own empty text
        // is shown.
        mActivity.findViewById(R.id.navdrawer_section2).performClick();
        list = shownList();
        assertEquals(0, list.getCount());
        assertEquals(mActivity.getString(R.string.empty_no_downloaded_podcasts), text(mActivity.getWindow().getDecorView(), R.id.tv_empty));
        assertEquals(View.VISIBLE, mActivity.findViewById(android.R.id.empty).getVisibility());

        mActivity.findViewById(R.id.navdrawer_feedback).performClick();
        Intent mail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("Voice of Reason", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A second start reads the learned flag set above, so the drawer stays closed.
        start();
        assertFalse(((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void rowsShowCleanTextsDateAndStarAndNewModeListsUnprocessed() throws Exception {
        haveAndWant();
        ListView list = start();

        View want = list.getChildAt(0);
        assertEquals("Want", text(want, R.id.tv_podcastitem_title));
        assertEquals("About Want", text(want, R.id.tv_podcastitem_description));
        // The expected date is formatted with the same helper as the row, so the check holds in
        // any locale or time zone.
        assertEquals(Helpers.dateToLocalString(new Date(2000L)), text(want, R.id.tv_podcastitem_date));
        ImageView star = (ImageView) want.findViewById(R.id.iv_star);
        // getCreatedFromResId tells which framework star drawable each row was given: off for
        // Want, on for Have.
        assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());
        star = (ImageView) list.getChildAt(1).findViewById(R.id.iv_star);
        assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());

        // SELECT_NEW keeps only unprocessed podcasts, so Have, which is stored as processed, drops
        // out.
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                PodcastListFragment.newInstance(PodcastListFragment.SELECT_NEW)).commit();
        list = shownList();
        assertEquals(1, list.getCount());
        assertEquals("Want", text(list.getChildAt(0), R.id.tv_podcastitem_title));
    }

    @Test
    public void tapPlaysLocalFileOrQueuesDownload() throws Exception {
        File file = haveAndWant();
        ListView list = start();

        // Want has no local file, so the tap queues one DownloadManager request for its enclosure
        // URL, which insertPodcast builds from the guid.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(1, downloads().getRequestCount());
        assertEquals("http://127.0.0.1/want.mp3", shadowOf(downloads().getRequest(0)).getUri().toString());

        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(file), play.getData());
        assertEquals("audio/*", play.getType());
    }

    /**
     * Clicks the row's popup button, idles so the popup is created, and returns the one
     * Robolectric saw last.
     */
    private PopupMenu popup(View row) {
        row.findViewById(R.id.button_popup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void click(PopupMenu popup, int id) {
        // Calls the popup's click listener directly with the item found by id, the same handler a
        // tap on that item reaches.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void popupDownloadsPlaysAndDeletes() throws Exception {
        final File file = haveAndWant();
        ListView list = start();

        Menu menu = popup(list.getChildAt(0)).getMenu();
        // A row that is not downloaded offers only the download item.
        assertEquals(1, menu.size());
        click(ShadowPopupMenu.getLatestPopupMenu(), R.id.menu_item_download_mp3);
        assertEquals(1, downloads().getRequestCount());

        mActivity.findViewById(R.id.navdrawer_section2).performClick();
        final ListView downloaded = shownList();
        assertEquals(1, downloaded.getCount());
        PopupMenu popup = popup(downloaded.getChildAt(0));
        // A downloaded row offers two items, play and delete.
        assertEquals(2, popup.getMenu().size());
        click(popup, R.id.menu_item_play_mp3);
        assertEquals(Uri.fromFile(file), shadowOf(mActivity).getNextStartedActivity().getData());

        click(popup, R.id.menu_item_delete_mp3);
        // Both the file removal and the list shrinking to zero are awaited, because the list only
        // changes when its loader reloads.
        TestSupport.waitFor(() -> !file.exists() && downloaded.getCount() == 0);
    }
}
