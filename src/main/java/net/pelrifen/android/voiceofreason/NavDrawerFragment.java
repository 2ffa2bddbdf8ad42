package net.pelrifen.android.voiceofreason;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drawer content with two section entries and a feedback entry. Every click is forwarded to the
 * host activity through NavDrawerCallbacks.
 */
public class NavDrawerFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = NavDrawerFragment.class.getSimpleName();

    // Helper interface definition for the callback function when a navdrawerfragment-view
    // is clicked.
    interface NavDrawerCallbacks {
        void onNavigationDrawerItemClicked(Object view);
    }

    // Variable to save the activity (activity implements NavDrawerCallbacks).
    private NavDrawerCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Check that the activity is using the NavDrawerCallbacks interface.
        try {
            // Fails at attach time with a clear message, rather than with a later error on the
            // first click.
            mCallbacks = (NavDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the old activity.
        mCallbacks = null;
    }

    public static NavDrawerFragment newInstance() {
        return new NavDrawerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Return resource ID for NavDrawerFragment.
     */
    public int getNavDrawerFragmentResId() {
        return R.layout.fragment_navdrawer;
    }

    @Nullable
    @Override
    /**
     * Create the navdrawer fragment.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain navdrawer_section1, navdrawer_section2 and navdrawer_feedback. A
        // missing id causes a NullPointerException below.
        View v = inflater.inflate(getNavDrawerFragmentResId(), container, false);

        // create a click listener in the fragementview
        View section1 = v.findViewById(R.id.navdrawer_section1);
        section1.setOnClickListener(this);
        View section2 = v.findViewById(R.id.navdrawer_section2);
        section2.setOnClickListener(this);

        // give the feedback layout a click-listener
        View feedbackRequest = v.findViewById(R.id.navdrawer_feedback);
        feedbackRequest.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // The clicked View itself is passed as the argument, so the callback can compare its id
        // with the three entry ids.
        mCallbacks.onNavigationDrawerItemClicked(v);
    }
}
