package net.pelrifen.android.voiceofreason.filter;

import android.content.Context;

import java.util.ArrayList;

import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.contentprovider.FilterCursor;
import net.pelrifen.android.voiceofreason.data.Filter;
import net.pelrifen.android.voiceofreason.data.Podcast;

/**
 * Shared instance holding every filter read from the content provider.
 */
public class FilterManager {

    private static final String TAG = FilterManager.class.getSimpleName();

    private static FilterManager sFilterManager;

    private final Context mContext;

    private ArrayList<Filter> mFilters;

    /**
     * Each call creates the instance anew, so every caller, such as each sync run, gets the
     * filters as stored in the provider at that moment.
     */
    public static FilterManager getInstance(Context ctx) {
        // Read the filters again, so saved and deleted filters take effect at once:
        sFilterManager = new FilterManager(ctx);
        // .. and return it.
        return sFilterManager;
    }

    private FilterManager(Context ctx) {
        // The application context is kept so the long-lived instance holds no activity.
        mContext = ctx.getApplicationContext();
        // Here we read in all filters and store them in the list
        FilterCursor filterCursor = new FilterCursor(
                mContext.getContentResolver().query(
                        Contract.FilterEntry.CONTENT_URI,
                        null,
                        null,
                        null,
                        null
                ));
        // Get the count of filter objects
        int count = filterCursor.getCount();
        // Create the list
        mFilters = new ArrayList<>();
        // If there are filters in the data base then
        // we must add them to the list
        // so that we can use them later
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                // Move the cursor to position
                filterCursor.moveToPosition(i);
                // Get the object
                Filter filter = filterCursor.getItem();
                // And add the object instance to the list
                mFilters.add(filter);
            }
        }
        // Close the cursor because we don't need it anymore
        filterCursor.close();
    }

    /**
     * Returns true if any filter accepts the podcast, and false when there are no filters.
     */
    public boolean checkPodcast(Podcast podcast) {
        // Iterate the filters and decide,
        // whether we need this podcast
        for (Filter filter : mFilters) {
            if (filter.checkPodcast(podcast)) {
                return true;
            }
        }
        // Else we don't need this podcast
        return false;
    }

    /**
     * Returns the live list, so changes by callers affect every later check.
     */
    public ArrayList<Filter> getFilters() {
        return mFilters;
    }
}
