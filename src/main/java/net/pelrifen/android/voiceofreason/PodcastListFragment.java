/*
 * Lists podcasts from the content provider, filtered by a selection mode given as a fragment
 * argument, and on a tap either plays the podcast's local file or queues its download. onCreate
 * reads the mode before onActivityCreated starts the loader, so onCreateLoader can turn it into a
 * WHERE clause. Each loaded cursor is wrapped in a PodcastCursor and swapped into the adapter.
 * Pull-to-refresh and the update menu item both start SyncService. Receivers registered from
 * onStart to onStop turn FeedUpdater start and finish broadcasts into the base class's
 * refresh-indicator calls, and turn scheduler broadcasts into hooks that are empty here.
 */
package net.pelrifen.android.voiceofreason;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.contentprovider.PodcastCursor;
import net.pelrifen.android.voiceofreason.data.Podcast;
import net.pelrifen.android.voiceofreason.downloader.Downloader;
import net.pelrifen.android.voiceofreason.feedupdater.FeedUpdater;
import net.pelrifen.android.voiceofreason.syncservice.ServiceScheduler;
import net.pelrifen.android.voiceofreason.syncservice.SyncService;

public class PodcastListFragment extends SwipeRefreshFragment
                                 implements LoaderManager.LoaderCallbacks<Cursor> {

    // Selection modes
    public static final int SELECT_ALL = 0;
    /**
     * Matches rows whose download_date is above zero; PodcastPopupClickListener writes 0 there
     * when an MP3 is deleted, so deleted podcasts leave this mode.
     */
    public static final int SELECT_DOWNLOADED = 1;
    /**
     * Matches rows whose processed column is 0; onCreateView sets no custom empty text for this
     * mode.
     */
    public static final int SELECT_NEW = 2;

    /**
     * Key under which newInstance stores the mode and onCreate reads it back.
     */
    private static final String EXTRA_SELECTION_MODE =
            "PodcastListFragment.extra.selection_mode";

    private static final String TAG = PodcastListFragment.class.getSimpleName();

    /**
     * Created in onStart and set to null in onStop, so it is non-null only while the fragment is
     * started.
     */
    private FeedUpdaterBR mFeedUpdaterBR;

    private ServiceSchedulerBR mServiceSchedulerBR;

    private int mSelectionMode;

    /**
     * Keeps the mode in the arguments Bundle rather than a field, because the framework restores
     * arguments when it recreates the fragment.
     */
    public static PodcastListFragment newInstance(int selectionMode) {
        PodcastListFragment f = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_SELECTION_MODE, selectionMode);
        f.setArguments(args);
        return f;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor; newInstance
     * then supplies the mode through arguments.
     */
    public PodcastListFragment() {}

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_podcast_list;
    }

    @Override
    public int getEmptyTextViewResId() {
        return R.id.tv_empty;
    }

    @Override
    protected int getSwipeRefreshLayoutResId() {
        return R.id.refresh;
    }

    @Override
    protected PodcastCursorAdapter createAdapter() {
        // The adapter starts without a cursor; onLoadFinished supplies one once the query
        // completes.
        return new PodcastCursorAdapter(getActivity(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is the only loader here; initLoader reuses an existing loader with that id
        // after a configuration change instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                Contract.PodcastEntry._ID,
                Contract.PodcastEntry.COLUMN_DATE,
                Contract.PodcastEntry.COLUMN_CLEAN_TITLE,
                Contract.PodcastEntry.COLUMN_CLEAN_DESCRIPTION,
                Contract.PodcastEntry.COLUMN_ENCLOSURE,
                Contract.PodcastEntry.COLUMN_LOCAL_PATH,
                Contract.PodcastEntry.COLUMN_DOWNLOAD_DATE,
        };
        // A null selection, used for SELECT_ALL and for any unknown mode, returns every row.
        String selection = null;
        switch (mSelectionMode) {
            case SELECT_ALL:
                break;
            case SELECT_DOWNLOADED:
                selection = "download_date > 0";
                break;
            case SELECT_NEW:
                selection = "processed = 0";
                break;
        }
        // Newest podcasts come first; no selection arguments are passed because both clauses are
        // literal.
        return new CursorLoader(
                getActivity(),
                Contract.PodcastEntry.CONTENT_URI,
                projection,
                selection,
                null,
                "date desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        PodcastCursor podcastCursor = null;
        // The wrapper gives onItemClick typed access through getItem(); a null cursor is passed
        // through as is and empties the list.
        if (data != null) {
            podcastCursor = new PodcastCursor(data);
        }
        ((CursorAdapter)getAdapter()).swapCursor(podcastCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter)getAdapter()).swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem moves the cursor to the position and returns it, so this cast
        // relies on onLoadFinished having swapped in a PodcastCursor.
        PodcastCursor podcastCursor = (PodcastCursor)getAdapter().getItem(position);
        Podcast podcast = podcastCursor.getItem();
        // A file already on disk is handed to any app that views audio; otherwise the tap queues a
        // download instead.
        if (podcast.getFile().exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(podcast.getFile()), "audio/*");
            // Broad catch, so a device with no matching player only logs the error instead of
            // crashing.
            try {
                getActivity().startActivity(intent);
            } catch(Exception e) {
                Log.e(TAG, "Exception occurred when starting player: ", e);
            }
        } else {
            Downloader downloader = new Downloader();
            downloader.enqueueDownload(getActivity(), podcast, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment; the mode falls back to
        // SELECT_ALL when the argument is absent.
        setHasOptionsMenu(true);
        mSelectionMode = getArguments().getInt(EXTRA_SELECTION_MODE, SELECT_ALL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Empty text is chosen by mode; SELECT_NEW and unknown modes leave it as the base class
        // set it.
        if (mSelectionMode == SELECT_ALL) {
            // Display different empty text if we are supposed to be displaying downloaded
            setEmptyText(getString(R.string.empty_no_podcasts));
        } else if (mSelectionMode == SELECT_DOWNLOADED) {
            setEmptyText(getString(R.string.empty_no_downloaded_podcasts));
        }

        TextView tvSource = (TextView)v.findViewById(R.id.tv_source);
        tvSource.setText(R.string.copyright);
        tvSource.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.podcast_list_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_item_update_feed:
                // The menu item takes the same path as a swipe.
                onRefresh();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRefresh() {
        // The spinner is not started here; it is driven by FeedUpdater broadcasts handled in
        // FeedUpdaterBR.
        SyncService.startSyncService(getActivity(), true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        // Both receivers are registered here and unregistered in onStop, so broadcasts reach this
        // fragment only while it is started.
        mServiceSchedulerBR = new ServiceSchedulerBR();
        IntentFilter serviceSchedulerFilter = new IntentFilter();
        serviceSchedulerFilter.addAction(ServiceScheduler.SERVICES_ENABLED);
        serviceSchedulerFilter.addAction(ServiceScheduler.SERVICES_DISABLED);
        activity.registerReceiver(mServiceSchedulerBR, serviceSchedulerFilter);

        mFeedUpdaterBR = new FeedUpdaterBR();
        IntentFilter feedUpdaterFilter = new IntentFilter();
        feedUpdaterFilter.addAction(FeedUpdater.UPDATE_STARTED);
        feedUpdaterFilter.addAction(FeedUpdater.UPDATE_FINISHED);
        activity.registerReceiver(mFeedUpdaterBR, feedUpdaterFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        activity.unregisterReceiver(mServiceSchedulerBR);
        mServiceSchedulerBR = null;

        activity.unregisterReceiver(mFeedUpdaterBR);
        mFeedUpdaterBR = null;
    }

    /**
     * Empty hooks that subclasses can override to react to scheduler broadcasts.
     */
    protected void onServicesEnabled() {
    }

    protected void onServicesDisabled() {
    }

    /**
     * Inner, not static, so onReceive can call the fragment's hook methods directly.
     */
    class ServiceSchedulerBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Broadcast from ServiceScheduler received: " + intent);
            String action = intent.getAction();
            if (ServiceScheduler.SERVICES_ENABLED.equals(action)) {
                onServicesEnabled();
            } else if (ServiceScheduler.SERVICES_DISABLED.equals(action)) {
                onServicesDisabled();
            }
        }
    }

    /**
     * Maps FeedUpdater broadcasts onto SwipeRefreshFragment's onRefreshStarted and
     * onRefreshFinished, which update the spinner and the saved refreshing flag.
     */
    class FeedUpdaterBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Broadcast from FeedUpdater received: " + intent);
            String action = intent.getAction();
            if (FeedUpdater.UPDATE_STARTED.equals(action)) {
                onRefreshStarted();
            } else if (FeedUpdater.UPDATE_FINISHED.equals(action)) {
                onRefreshFinished();
            }
        }
    }
}
