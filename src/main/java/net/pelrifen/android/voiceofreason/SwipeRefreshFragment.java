/*
 * Base list fragment that wraps its list in a swipe-to-refresh layout and keeps a refreshing flag,
 * so the spinner's state survives both view and instance recreation. Subclasses give the layout id
 * and implement onRefresh, and report progress through onRefreshStarted and onRefreshFinished.
 * These update the flag and, when a view exists, the spinner. The flag is saved in
 * onSaveInstanceState, restored in onCreate and applied in onCreateView.
 */
package net.pelrifen.android.voiceofreason;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.pelrifen.android.voiceofreason.swiperefresh.MultiSwipeRefreshLayout;

public abstract class SwipeRefreshFragment
        extends ListGridFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final String EXTRA_REFRESHING =
            "net.pelrifen.android.voiceofreason.swiperefreshfragment.extra.REFRESHING";

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Source of truth for the spinner, because refresh events can arrive when there is no view to
     * update.
     */
    private boolean mIsRefreshing = false;

    protected abstract int getSwipeRefreshLayoutResId();

    @Override
    public abstract void onRefresh();

    public MultiSwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mIsRefreshing = savedInstanceState.getBoolean(EXTRA_REFRESHING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The subclass's id must point to a MultiSwipeRefreshLayout inside the inflated layout.
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(getSwipeRefreshLayoutResId());
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.green,
                R.color.red,
                R.color.blue,
                R.color.yellow);

        // Reapplies the restored or last reported state to the new view.
        mSwipeRefreshLayout.setRefreshing(mIsRefreshing);

        // Both the list and the empty view can start a swipe, so refreshing also works when the
        // list is empty.
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_REFRESHING, mIsRefreshing);
    }

    protected void onRefreshStarted() {
        // The view may not exist yet; the flag is still set so that onCreateView applies it later.
        // The isRefreshing check skips redundant calls.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        mIsRefreshing = true;
    }

    protected void onRefreshFinished() {
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsRefreshing = false;
    }
}
