/*
 * Refreshes every stored feed: after a network check it broadcasts UPDATE_STARTED, reads all Feed
 * rows through a FeedCursor, fetches each feed's items with a fresh EchoParser, fills in
 * local-file and status fields, and bulk-inserts them as podcast rows tied to that feed. Each
 * return path of performAction, early exits included, closes any cursor it opened and broadcasts
 * UPDATE_FINISHED, so listeners learn when the update has ended.
 */
package net.pelrifen.android.voiceofreason.feedupdater;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.contentprovider.FeedCursor;
import net.pelrifen.android.voiceofreason.data.Feed;
import net.pelrifen.android.voiceofreason.data.Podcast;
import net.pelrifen.android.voiceofreason.utility.Helpers;

public class FeedUpdater {

	public static final String UPDATE_STARTED = "net.pelrifen.android.voiceofreason.feedupdater.action.UPDATE_STARTED";
	public static final String UPDATE_FINISHED = "net.pelrifen.android.voiceofreason.feedupdater.action.UPDATE_FINISHED";

	private static final String TAG = FeedUpdater.class.getSimpleName();

	/**
	 * Application context, so the updater does not keep a caller's Activity alive.
	 */
	private final Context mContext;

	public FeedUpdater(Context context) {
		mContext = context.getApplicationContext();
	}

	public void performAction(boolean isManualUpdate) {
		// Still ends with UPDATE_FINISHED, so a spinner shown by a pull stops.
		if (!Helpers.isNetworkAvailable(mContext, isManualUpdate)) {
			Log.d(TAG, "Network operations not allowed, cannot continue.");
			sendUpdateFinishedBroadcast();
			return;
		}

		Log.d(TAG, "Network operations are allowed, update started.");
		sendUpdateStartedBroadcast();

		Uri feedUri = Contract.FeedEntry.CONTENT_URI;
		// Queries every feed row, with no selection or sort order.
		FeedCursor cursor = new FeedCursor(mContext.getContentResolver().query(
				feedUri, null, null, null, null));
		final int count = cursor.getCount();

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				Feed feed = cursor.getItem();
				File destDir = mContext.getExternalFilesDir(feed.getMainDir());
				// getExternalFilesDir returns null when external storage is unavailable. The whole
				// update then stops at this feed, and UPDATE_FINISHED is still sent.
				if (destDir == null) {
					cursor.close();
					sendUpdateFinishedBroadcast();
					return;
				}
				destDir.mkdirs();

				// A new parser for each feed, since EchoParser keeps the current feed in a field.
				EchoParser parser = new EchoParser();
				ArrayList<Podcast> podcasts = parser.fetchItems(feed);
				if (podcasts != null && podcasts.size() != 0) {
					Uri podcastUri = Contract.PodcastEntry.CONTENT_URI;
					// Reversed so the last item in the feed document is inserted first.
					Collections.reverse(podcasts);
					ContentValues[] cvArray = new ContentValues[podcasts
							.size()];
					for (int j = 0; j < podcasts.size(); j++) {
						Podcast podcast = podcasts.get(j);
						// The local file is the last path segment of the enclosure URL inside the
						// feed's directory: an enclosure ending in /media/ep1.mp3 maps to
						// destDir/ep1.mp3.
						File localPath = new File(destDir, Uri
								.parse(podcast.getEnclosure())
								.getLastPathSegment());
						podcast.setLocalPath(localPath.toString());
						// New rows start unprocessed and not downloaded, with download date 0 and
						// the parent feed's id as their feed key.
						podcast.setProcessed(false);
						podcast.setDownloaded(false);
						podcast.setDownloadDate(0L);
						podcast.setFeedId(feed.getId());
						cvArray[j] = getContentValues(podcast);
					}

					// One bulk insert per feed; a feed that yields no items skips the insert.
					mContext.getContentResolver().bulkInsert(podcastUri,
							cvArray);
				}
			}

			cursor.close();
			sendUpdateFinishedBroadcast();
		} else {
			cursor.close();
			sendUpdateFinishedBroadcast();
		}
	}

	private void sendUpdateStartedBroadcast() {
		Intent intent = new Intent();
		intent.setAction(UPDATE_STARTED);
		mContext.sendBroadcast(intent);
	}

	private void sendUpdateFinishedBroadcast() {
		Intent intent = new Intent();
		intent.setAction(UPDATE_FINISHED);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Maps a Podcast to podcast columns; both dates are stored as epoch milliseconds through
	 * getTime.
	 */
	private ContentValues getContentValues(Podcast podcast) {
		ContentValues cv = new ContentValues();
		cv.put(Contract.PodcastEntry.COLUMN_GUID, podcast.getGuid());
		cv.put(Contract.PodcastEntry.COLUMN_DATE, podcast.getDate().getTime());
		cv.put(Contract.PodcastEntry.COLUMN_TITLE, podcast.getTitle());
		cv.put(Contract.PodcastEntry.COLUMN_CLEAN_TITLE, podcast.getCleanTitle());
		cv.put(Contract.PodcastEntry.COLUMN_DESCRIPTION, podcast.getDescription());
		cv.put(Contract.PodcastEntry.COLUMN_CLEAN_DESCRIPTION, podcast.getCleanDescription());
		cv.put(Contract.PodcastEntry.COLUMN_AUTHOR, podcast.getAuthor());
		cv.put(Contract.PodcastEntry.COLUMN_LINK, podcast.getLink());
		cv.put(Contract.PodcastEntry.COLUMN_ENCLOSURE, podcast.getEnclosure());
		cv.put(Contract.PodcastEntry.COLUMN_LOCAL_PATH, podcast.getLocalPath());
		cv.put(Contract.PodcastEntry.COLUMN_DURATION, podcast.getDuration());
		cv.put(Contract.PodcastEntry.COLUMN_EXPLICIT, podcast.getExplicit());
		cv.put(Contract.PodcastEntry.COLUMN_PROCESSED, podcast.getProcessed());
		cv.put(Contract.PodcastEntry.COLUMN_DOWNLOADED, podcast.getDownloaded());
		cv.put(Contract.PodcastEntry.COLUMN_DOWNLOAD_DATE, podcast.getDownloadDate()
				.getTime());
		cv.put(Contract.PodcastEntry.COLUMN_FEED_KEY, podcast.getFeedId());
		return cv;
	}

}
