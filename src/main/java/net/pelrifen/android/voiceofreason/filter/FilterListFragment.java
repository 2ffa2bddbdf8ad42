/*
 * Shows every stored filter as one line of comma-joined keywords, read through a CursorLoader
 * started in onActivityCreated. onLoadFinished wraps each new cursor in a FilterCursor so that
 * bindView and onItemClick can read whole Filter objects, and onLoaderReset detaches the cursor. A
 * row click passes that row's Filter and view to the host's Callbacks. The new-filter menu item
 * passes a fresh Filter with a null view. The host must implement Callbacks: onAttach checks this
 * and onDetach clears the reference.
 */
package net.pelrifen.android.voiceofreason.filter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import net.pelrifen.android.voiceofreason.ListGridFragment;
import net.pelrifen.android.voiceofreason.R;
import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.contentprovider.FilterCursor;
import net.pelrifen.android.voiceofreason.data.Filter;
import net.pelrifen.android.voiceofreason.utility.Helpers;

/**
 * Lists the stored filters by their keywords. A click on a filter, or on the new-filter item,
 * asks the host activity to open the editor.
 */
public class FilterListFragment extends ListGridFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FilterListFragment.class.getSimpleName();

    /**
     * Non-null only between onAttach and onDetach. The click and menu handlers use it without a
     * null check, so they rely on the fragment being attached.
     */
    private Callbacks mCallbacks;

    public interface Callbacks {
        void openFilterEditor(View view, Filter filter);
    }

    public static FilterListFragment newInstance() {
        return new FilterListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time makes a host that lacks the interface fail at once, with the
            // activity named in the message, instead of at the first click.
            mCallbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called and the new-filter item
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_filter_list;
    }

    @Override
    public int getEmptyTextViewResId() {
        return android.R.id.empty;
    }

    @Override
    protected CursorAdapter createAdapter() {
        // The adapter starts without a cursor and gets one in onLoadFinished.
        return new CursorAdapter(getActivity(), null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // The root of simple_list_item_1 is a TextView, which bindView relies on when it
                // casts the view it gets.
                return LayoutInflater.from(context)
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // The cursor is the FilterCursor set in onLoadFinished; a plain Cursor here would
                // throw ClassCastException. Keywords ["a", "b"] show as "a, b".
                Filter filter = ((FilterCursor) cursor).getItem();
                ((TextView) view).setText(Helpers.joinStrings(", ", filter.getKeywords()));
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is this fragment's only loader. initLoader reuses an existing loader after
        // recreation instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and sort order: all columns of all filters, in the provider's
        // default order.
        return new CursorLoader(getActivity(), Contract.FilterEntry.CONTENT_URI,
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Wrapped so that bindView and onItemClick read Filters from the rows.
        ((CursorAdapter) getAdapter()).swapCursor(data == null ? null : new FilterCursor(data));
    }

    /**
     * The cursor is detached before the loader closes it, so the list never reads from a closed
     * cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) getAdapter()).swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem returns the adapter's cursor moved to this position, so getItem()
        // on it yields the clicked row's Filter.
        FilterCursor filterCursor = (FilterCursor) getAdapter().getItem(position);
        mCallbacks.openFilterEditor(view, filterCursor.getItem());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter_list_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_new_filter) {
            // No row was clicked, so there is no view to pass. The new Filter carries id -1 and no
            // keywords until it is saved.
            mCallbacks.openFilterEditor(null, new Filter());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
