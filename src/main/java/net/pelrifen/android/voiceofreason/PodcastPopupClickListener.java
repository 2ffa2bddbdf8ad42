/*
 * Handles a click on a podcast's view by showing a popup menu whose entries depend on whether the
 * podcast's file exists: play and delete when it does, download when it does not. The Podcast is
 * read from the clicked view's tag, so that tag must be set before any click. Play sends an audio
 * ACTION_VIEW intent, download queues the podcast through Downloader, and delete removes the file
 * and writes a zero download date to the provider on a background thread.
 */
package net.pelrifen.android.voiceofreason;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;

import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastUriBuilder;
import net.pelrifen.android.voiceofreason.data.Podcast;
import net.pelrifen.android.voiceofreason.downloader.Downloader;

public class PodcastPopupClickListener implements View.OnClickListener {

    private static final String TAG = PodcastPopupClickListener.class.getSimpleName();

    /**
     * Used to build the popup, start the player activity and reach the content resolver.
     */
    private final Context mContext;

    public PodcastPopupClickListener(Context context) {
        mContext = context;
    }

    @Override
    public void onClick(final View view) {
        // Show the popup on a later pass of the view's message queue
        view.post(new Runnable() {
            @Override
            public void run() {
                showPopupMenu(view);
            }
        });
    }

    private void showPopupMenu(View view) {
        // The clicked view's tag must hold the row's Podcast, or this cast fails.
        final Podcast podcast = (Podcast)view.getTag();
        PopupMenu popup = new PopupMenu(mContext, view);

        Menu menu = popup.getMenu();
        // File existence is checked when the menu is built, not again when an entry is chosen.
        if (podcast.getFile().exists()) {
            // Order values 100 and 110 put play above delete; download is the only entry when
            // there is no file.
            menu.add(0, R.id.menu_item_play_mp3, 100, R.string.action_play_mp3);
            menu.add(0, R.id.menu_item_delete_mp3, 110, R.string.action_delete_mp3);
        } else {
            menu.add(0, R.id.menu_item_download_mp3, 100, R.string.action_download_mp3);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = false;
                switch (menuItem.getItemId()) {
                    case R.id.menu_item_download_mp3:
                        downloadPodcast(podcast);
                        handled = true;
                        break;
                    case R.id.menu_item_play_mp3:
                        playPodcast(podcast);
                        handled = true;
                        break;
                    case R.id.menu_item_delete_mp3:
                        deleteMP3(podcast);
                        handled = true;
                        break;
                }
                // Unknown ids return false so that other listeners can handle them.
                return handled;
            }
        });

        popup.show();
    }

    private void downloadPodcast(Podcast podcast) {
        Downloader downloader = new Downloader();
        downloader.enqueueDownload(mContext, podcast, true);
    }

    private void playPodcast(Podcast podcast) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(podcast.getFile()), "audio/*");
        try {
            mContext.startActivity(intent);
        } catch(Exception e) {
            Log.e(TAG, "Exception occurred when starting player: ", e);
        }
    }

    private void deleteMP3(final Podcast podcast) {
        // Deletion and the provider update run on a new thread, keeping file and database work off
        // the UI thread.
        Thread deletion = new Thread(new Runnable() {
            @Override
            public void run() {
                File f = podcast.getFile();
                if (f.exists()) {
                    f.delete();
                }

                // A zero download date makes the row fail PodcastListFragment's "download_date >
                // 0" filter, so it leaves the downloaded list.
                podcast.setDownloadDate(0L);

                long id = podcast.getId();

                // Targets the single row URI built from the podcast id; no selection is needed.
                mContext.getContentResolver().update(
                        PodcastUriBuilder.buildUri(id),
                        getContentValues(podcast),
                        null,
                        null);
            }});
        deletion.start();
    }

    private static ContentValues getContentValues(Podcast podcast) {
        // Only this one column goes into the update, so the row's other stored fields stay as they
        // are.
        ContentValues cv = new ContentValues();
        cv.put(Contract.PodcastEntry.COLUMN_DOWNLOAD_DATE, podcast.getDownloadDate().getTime());
        return cv;
    }
}
