/*
 * Tests app utilities directly under Robolectric. It covers the podcast and feed deleters,
 * Helpers' copying and deleting of file trees, string joining, the network rules built on the
 * sync_mobile and sync_roaming preferences, and the keyword filter. The deleters may finish on
 * another thread, so their tests poll with TestSupport.waitFor until both the files and the rows
 * are gone.
 */
package net.pelrifen.android.voiceofreason.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.pelrifen.android.voiceofreason.TestSupport;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.FeedEntry;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.PodcastEntry;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastCursor;
import net.pelrifen.android.voiceofreason.data.Feed;
import net.pelrifen.android.voiceofreason.data.Filter;
import net.pelrifen.android.voiceofreason.data.Podcast;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * The Robolectric application context, which is fresh for each test, so preferences and
     * provider rows start empty.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    @Test
    public void podcastDeleterRemovesFileAndRow() throws Exception {
        final File file = new File(mContext.getExternalFilesDir("Echo_of_Moscow"), "a.mp3");
        new FileOutputStream(file).close();
        // The returned row URI is used both to read the podcast back and to count whether its row
        // still exists.
        final Uri uri = TestSupport.insertPodcast("a", 1L, "A", file.getPath(), 2L, true);
        PodcastCursor cursor = new PodcastCursor(mResolver.query(uri, null, null, null, null));
        cursor.moveToFirst();
        Podcast podcast = cursor.getItem();
        cursor.close();

        new PodcastDeleter(mContext).deletePodcast(podcast);
        // Polls because the deletion may still be running when deletePodcast returns.
        TestSupport.waitFor(() -> !file.exists() && TestSupport.count(uri) == 0);
    }

    @Test
    public void feedDeleterRemovesFeedWithItsPodcasts() throws Exception {
        TestSupport.insertPodcast("a", 1L, "A", "/none/a.mp3", 0, false);
        Feed unstored = new Feed();
        // A Feed that was never given an id is rejected before anything is deleted.
        assertThrows(IllegalArgumentException.class, () -> new FeedDeleter(mContext).deleteFeed(unstored));

        Feed feed = new Feed();
        feed.setId(1);
        new FeedDeleter(mContext).deleteFeed(feed);
        // Both tables empty shows the feed's podcast row went with the feed.
        TestSupport.waitFor(() -> TestSupport.count(FeedEntry.CONTENT_URI) == 0 && TestSupport.count(PodcastEntry.CONTENT_URI) == 0);
    }

    @Test
    public void filesAreCopiedAndDeletedAsTrees() throws Exception {
        File root = Files.createTempDirectory("tree").toFile();
        File source = new File(root, "source");
        new File(source, "sub").mkdirs();
        Files.write(new File(source, "sub/a.txt").toPath(), "a".getBytes(UTF_8));
        Files.write(new File(source, "b.txt").toPath(), "b".getBytes(UTF_8));

        // The target is two levels deep and doesn't exist yet, so the copy creates the missing
        // folders.
        File copy = new File(root, "copy/of");
        Helpers.copyFilesAndFolders(source, copy);
        assertEquals("a", new String(Files.readAllBytes(new File(copy, "sub/a.txt").toPath()), UTF_8));
        assertEquals("b", new String(Files.readAllBytes(new File(copy, "b.txt").toPath()), UTF_8));

        Helpers.deleteRecursively(copy);
        assertFalse(copy.exists());
        // Deleting the copy leaves the source tree intact.
        assertTrue(new File(source, "sub/a.txt").exists());
    }

    @Test
    public void joinStringsSkipsEmptyTokens() {
        // Empty and null tokens are skipped without leaving doubled separators.
        assertEquals("a, b", Helpers.joinStrings(", ", new String[]{"", "a", null, "b", ""}));
        assertEquals("", Helpers.joinStrings(", ", new String[0]));
    }

    /**
     * Builds a connected network of the given type with the given roaming flag, then asks whether
     * a manual or a background sync may use it.
     */
    private boolean allowed(int type, boolean roaming, boolean manual) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setBackgroundDataSetting(true);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf(cm).setActiveNetworkInfo(info);
        return Helpers.isNetworkAvailable(mContext, manual);
    }

    @Test
    public void networkRulesFollowPreferences() {
        // With default preferences: Wi-Fi is allowed, background sync on mobile is not, and a
        // manual sync is allowed even on roaming mobile.
        assertTrue(allowed(ConnectivityManager.TYPE_WIFI, false, false));
        assertFalse(allowed(ConnectivityManager.TYPE_MOBILE, false, false));
        assertTrue(allowed(ConnectivityManager.TYPE_MOBILE, true, true));

        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("sync_mobile", true).commit();
        // With sync_mobile set, background mobile sync is allowed, but roaming stays blocked and
        // WiMAX is not treated as mobile.
        assertTrue(allowed(ConnectivityManager.TYPE_MOBILE, false, false));
        assertFalse(allowed(ConnectivityManager.TYPE_MOBILE, true, false));
        assertFalse(allowed(ConnectivityManager.TYPE_WIMAX, false, false));

        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("sync_roaming", true).commit();
        // Roaming also needs sync_roaming.
        assertTrue(allowed(ConnectivityManager.TYPE_MOBILE, true, false));

        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network even a manual sync is refused.
        assertFalse(Helpers.isNetworkAvailable(mContext, true));
    }

    @Test
    public void filterNeedsEveryKeywordInTitleOrDescription() {
        Filter filter = new Filter();
        // Every keyword must appear in the title or the description, and case is ignored: one
        // keyword is found in each here.
        filter.setKeywords(new ArrayList<>(Arrays.asList("венедиктов", "Особое мнение")));
        Podcast podcast = new Podcast();
        podcast.setCleanTitle("Алексей Венедиктов");
        podcast.setCleanDescription("Программа «особое мнение»");
        assertTrue(filter.checkPodcast(podcast));
        podcast.setCleanDescription("Программа «Точка»");
        // Once the description loses the second keyword, the filter fails even though the title
        // still matches.
        assertFalse(filter.checkPodcast(podcast));
    }
}
