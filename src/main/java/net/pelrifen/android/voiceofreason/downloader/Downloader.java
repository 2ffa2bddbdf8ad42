/*
 * Downloads podcast audio files through the system DownloadManager and finishes them when it
 * broadcasts completion. enqueueDownload queues the enclosure URL into an app-private TEMP
 * directory and records the returned id as started in a private SharedPreferences file; onReceive
 * passes only started ids to onDownloadCompleted, which checks the result, moves the file to the
 * podcast's local path and stores the downloaded flag and date through the content provider.
 * Finished ids are marked cleanup-eligible so repeat broadcasts are ignored, and cleanPrefs later
 * drops those entries.
 */
package net.pelrifen.android.voiceofreason.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastCursor;
import net.pelrifen.android.voiceofreason.data.Podcast;
import net.pelrifen.android.voiceofreason.utility.Helpers;

public class Downloader extends BroadcastReceiver {
	private static final String TAG = Downloader.class.getSimpleName();

	/**
	 * Preferences file mapping each download id, as a decimal string key, to one of the STATUS
	 * values below.
	 */
	protected static final String DOWNLOAD_IDS_DATABASE = "downloadIds.xml";
	private static final String TEMP_DIR = "TEMP";
	protected static final int STATUS_UNKNOWN = -1;
	protected static final int STATUS_STARTED = 1;
	protected static final int STATUS_CLEANUP_ELIGIBLE = -2;
	private static final String KEY_SYNC_MOBILE = "sync_mobile";
	private static final String KEY_SYNC_ROAMING = "sync_roaming";
	
	public void enqueueDownload(Context context, Podcast podcast, boolean isUserInitiated){
		File tempDir = context.getExternalFilesDir(TEMP_DIR);
		// Gives up silently when external storage is unavailable (null) or the TEMP directory
		// cannot be created.
		if (tempDir == null || (!tempDir.exists() && !tempDir.mkdirs())) {
			return;
		}

		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isMobileAllowed = sp.getBoolean(KEY_SYNC_MOBILE, false);
		boolean isRoamingAllowed = sp.getBoolean(KEY_SYNC_ROAMING, false);
		String url = podcast.getEnclosure();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(podcast.getCleanTitle());
		request.setDescription(url);
		// Only automatic downloads honour the sync preferences; both default to false, so unless
		// enabled they run on Wi-Fi only and not while roaming. User-started downloads may use any
		// network.
		if (!isUserInitiated){
			if (!isMobileAllowed) {
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			}
			if (!isRoamingAllowed) {
				request.setAllowedOverRoaming(false);
			}
		}
		request.setVisibleInDownloadsUi(false);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		// The temp file name is the last path segment of the enclosure URL, e.g. an enclosure
		// ending in /a/ep.mp3 is saved as TEMP/ep.mp3.
		request.setDestinationInExternalFilesDir(context, TEMP_DIR, Uri.parse(url).getLastPathSegment());
		long id = downloadManager.enqueue(request);
		// Recorded right after enqueue so the completion broadcast for this id is recognised.
		setDownloadStatus(context, id, STATUS_STARTED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// Ids never recorded here or already removed by cleanPrefs read as STATUS_UNKNOWN and
			// fall through to default, so other downloads are ignored.
			switch (getDownloadStatus(context, downloadId)) {
				case STATUS_STARTED:
					onDownloadCompleted(context, downloadId);
					break;
				case STATUS_CLEANUP_ELIGIBLE:
					// The completion broadcast can arrive more than once for the same download.
					Log.d(TAG, "Buggy DownloadManager broadcast: " + downloadId);
					Log.d(TAG, "Just ignore this broadcast.");
					break;
				default:
					break;
			}
		}
	}

	private void onDownloadCompleted(Context context, long downloadId) {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = dm.query(query);
		int uriCol = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
		int filenameCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
		int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		int reasonCol = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
		// With no row for the id nothing is moved, but the id is still marked cleanup-eligible
		// below.
		if (cursor.moveToFirst()) {
			String enclosure = cursor.getString(uriCol);
			String tempFilePath = cursor.getString(filenameCol);
			int status = cursor.getInt(statusCol);
			int reason = cursor.getInt(reasonCol);

			switch (status) {
				case DownloadManager.STATUS_SUCCESSFUL:
					// The podcast is found by matching its enclosure column against the URI
					// DownloadManager reports for this download.
					PodcastCursor podcastCursor = new PodcastCursor(
							context.getContentResolver().query(Contract.PodcastEntry.CONTENT_URI, null, "enclosure = ?", new String[]{String.valueOf(enclosure)}, null)
					);
					if (!podcastCursor.moveToFirst()) {
						Log.e(TAG, "Something is wrong! A file was downloaded but there is no associated podcast in the database: " + enclosure);
						podcastCursor.close();
						return;
					}

					Podcast podcast = podcastCursor.getItem();
					podcast.setDownloaded(true);
					podcast.setDownloadDate(new Date().getTime());

					File dest = podcast.getFile();
					// A leftover file at the destination is deleted before the move; the warning
					// is logged only when that deletion succeeds.
					if (dest.exists() && dest.delete()) {
						Log.w(TAG, "Destination file already existed and was deleted!");
					}
					File temp = new File(tempFilePath);
					// renameTo fails across storage volumes, so the file is then copied. If that fails
					// too, the podcast is not marked downloaded.
					if (!temp.renameTo(dest)) {
						try {
							Helpers.copyFilesAndFolders(temp, dest);
							temp.delete();
						} catch (IOException e) {
							Log.e(TAG, "Could not move " + tempFilePath + " to " + dest, e);
							podcastCursor.close();
							break;
						}
					}

					// Only the downloaded flag and download date are written back; other podcast
					// columns are left as stored.
					context.getContentResolver().update(Contract.PodcastEntry.buildUri(podcast.getId()), getContentValues(podcast), null, null);

					podcastCursor.close();
					break;
				case DownloadManager.STATUS_FAILED:
					Log.w(TAG, "Download (" + enclosure + ") failed! Reason: " + reason);
					setDownloadStatus(context, downloadId, STATUS_CLEANUP_ELIGIBLE);
					break;
				default:
					Log.d(TAG, "DownloadManager reported unknown status: " + status);
					break;
			}
		}
		cursor.close();
		// Reached after every switch outcome but the missing-podcast return, so a repeat broadcast
		// for this id then hits the cleanup-eligible branch in onReceive.
		setDownloadStatus(context, downloadId, STATUS_CLEANUP_ELIGIBLE);
	}

	private static int getDownloadStatus(Context context, long id) {
		return context.getSharedPreferences(DOWNLOAD_IDS_DATABASE, Context.MODE_PRIVATE).getInt("" + id, STATUS_UNKNOWN);
	}
	private static void setDownloadStatus(Context context, long id, int value) {
		// commit writes synchronously, so the status is stored before enqueueDownload or
		// onDownloadCompleted returns.
		context.getSharedPreferences(DOWNLOAD_IDS_DATABASE, Context.MODE_PRIVATE).edit().putInt("" + id, value).commit();
	}

	/**
	 * Removes every entry marked cleanup-eligible and keeps started ones; the cast assumes every
	 * value in the file is an Integer, as setDownloadStatus writes.
	 */
	public static void cleanPrefs(Context context) {
		SharedPreferences sp = context.getSharedPreferences(DOWNLOAD_IDS_DATABASE, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		Map<String, ?> kv = sp.getAll();
		for(Map.Entry<String,?> entry : kv.entrySet()){
			if (STATUS_CLEANUP_ELIGIBLE == ((Integer)entry.getValue()).intValue()){
				ed.remove(entry.getKey());
			}
		}
		ed.apply();
	}

	private ContentValues getContentValues(Podcast podcast) {
		ContentValues cv = new ContentValues();
		cv.put(Contract.PodcastEntry.COLUMN_DOWNLOADED, podcast.getDownloaded());
		cv.put(Contract.PodcastEntry.COLUMN_DOWNLOAD_DATE, podcast.getDownloadDate().getTime());

		return cv;
	}
}
