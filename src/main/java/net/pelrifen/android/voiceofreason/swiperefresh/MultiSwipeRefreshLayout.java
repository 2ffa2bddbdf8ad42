package net.pelrifen.android.voiceofreason.swiperefresh;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwipeRefreshLayout whose swipe is judged on several children, such as a list and its empty
 * view, instead of only its first child.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private static final String TAG = MultiSwipeRefreshLayout.class.getSimpleName();

    private View[] mSwipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ids of the children that accept the swipe. They must be inside this layout.
     */
    public void setSwipeableChildren(final int... ids) {
        mSwipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mSwipeableChildren[i] = findViewById(ids[i]);
        }
    }

    /**
     * A pull refreshes only when no shown swipeable child can still scroll up.
     */
    @Override
    public boolean canChildScrollUp() {
        if (mSwipeableChildren != null && mSwipeableChildren.length > 0) {
            for (View view : mSwipeableChildren) {
                if (view != null && view.isShown() && ViewCompat.canScrollVertically(view, -1)) {
                    return true;
                }
            }
            return false;
        }
        return super.canChildScrollUp();
    }
}
