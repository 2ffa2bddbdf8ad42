/*
 * Base fragment for screens built around an AbsListView. onCreateView inflates the subclass
 * layout, asks createAdapter for the adapter, and wires that adapter and this fragment (as item
 * click listener) to the view with id android.R.id.list. An optional android.R.id.empty view is
 * shown by the list whenever the adapter has no items.
 */
package net.pelrifen.android.voiceofreason;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A base fragment with a GridView or ListView and an Empty-View (textview),
 * which is activated when the data is not available.
 */
public abstract class ListGridFragment extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * All three fields stay null until onCreateView runs, so the getters return null before then.
     */
    private BaseAdapter mAdapter;
    private AbsListView mListView;
    private View mEmptyView;

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public AbsListView getListView() {
        return mListView;
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    /**
     * Does nothing when the layout has no empty view or the view is not built yet.
     * getEmptyTextViewResId must name a TextView inside the empty view.
     */
    public void setEmptyText(CharSequence text) {
        if (mEmptyView != null) {
            TextView tv = (TextView) mEmptyView.findViewById(getEmptyTextViewResId());
            tv.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        // create and set adapter
        mAdapter = createAdapter();

        // Assign the views
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        // The layout must contain android.R.id.list. Casting to AbsListView lets it be either a
        // ListView or a GridView.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Set empty view
        mEmptyView = view.findViewById(android.R.id.empty);
        // Once set, the list hides itself and shows this view while the adapter is empty.
        if (mEmptyView != null)
            mListView.setEmptyView(mEmptyView);

        return view;
    }

    abstract protected BaseAdapter createAdapter();

    abstract public int getLayoutResId();

    abstract public void onItemClick(AdapterView<?> parent, View view, int position, long id);

    public abstract int getEmptyTextViewResId();
}
