package net.pelrifen.android.voiceofreason;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;

/**
 * Adds a navigation drawer to a single-pane activity. The layout must contain R.id.drawer_layout
 * and R.id.drawer_container. Subclasses supply the drawer content through
 * createNavDrawerFragment().
 */
public abstract class AbstractNavDrawerActivity extends AbstractSinglePaneActivity implements NavDrawerFragment.NavDrawerCallbacks {
    private static final String TAG = AbstractNavDrawerActivity.class.getSimpleName();
    /**
     * Renaming this key makes every user count as new, so the drawer auto-opens once again.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned2";

    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mDrawerContainerView;
    private CharSequence mTitle;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable the up button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Remembered so the screen title can be put back when the drawer closes.
        mTitle = getSupportActionBar().getTitle();

        // Load the views
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerContainerView = findViewById(R.id.drawer_container);

        // create the action bar drawer toggle.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(),
                R.string.navdrawer_open,
                R.string.navdrawer_close
        ) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Save the current title first. The app name is shown while the drawer is open,
                // and mTitle is restored in onDrawerClosed.
                mTitle = getSupportActionBar().getTitle();
                getSupportActionBar().setTitle(R.string.app_name);
                // Rebuilds the options menu so it matches the new drawer state.
                invalidateOptionsMenu();
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing the drawer automatically in the future
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AbstractNavDrawerActivity.this);
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, mUserLearnedDrawer).apply();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

        // Remember that the activity is recreated from a saved state.
        if (savedInstanceState != null) {
            // A recreated activity, such as after rotation, never auto-opens the drawer; see
            // onResumeFragments.
            mFromSavedInstanceState = true;
        }

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_USER_LEARNED_DRAWER, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.log(1, TAG, "onResume()");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Crashlytics.log(1, TAG, "onResumeFragments()");

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment navDrawer = fragmentManager.findFragmentById(R.id.drawer_container);

        // check if navdrawerfragment is in the layout. If not, the add the fragment.
        if (navDrawer == null) {
            // A fragment restored by the fragment manager is found by the lookup above, so the
            // drawer fragment is added only once.
            fragmentManager.beginTransaction().add(R.id.drawer_container, createNavDrawerFragment()).commit();
            // Runs the add at once, so the fragment view exists before the drawer may be opened
            // below.
            fragmentManager.executePendingTransactions();
        }

        // if the UserLearnedDrawer-flag is false (this is the first time the user uses the Navdrawer),
        // then the Navdrawer is popped open
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Opened before the first layout, the drawer is marked open without onDrawerOpened,
            // so the learned flag is stored in the block below.
            openDrawer();
        }

        // Mirrors onDrawerOpened for a drawer that is already open at this point, so the app name
        // is shown as the title and the learned flag is stored.
        if (mDrawerLayout.isDrawerOpen(mDrawerContainerView)) {
            // On a later resume the app name is already shown, and mTitle keeps the screen title.
            if (!TextUtils.equals(getString(R.string.app_name), getSupportActionBar().getTitle())) {
                mTitle = getSupportActionBar().getTitle();
            }
            getSupportActionBar().setTitle(R.string.app_name);
            if (!mUserLearnedDrawer) {
                mUserLearnedDrawer = true;
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_USER_LEARNED_DRAWER, mUserLearnedDrawer).apply();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Call super first, so the drawer's restored state is in place before syncState reads it.
        super.onPostCreate(savedInstanceState);
        Crashlytics.log(1, TAG, "onPostCreate()");
        // Sync the toogle state with the navdrawer state
        mActionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Crashlytics.log(1, TAG, "onConfigurationChanged()");
        // Pass any configuration change to the drawer toggle
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the activity.
        if (mDrawerLayout.isDrawerOpen(mDrawerContainerView)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up press to open or close the drawer. All other items go to
        // super.
        if (mActionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mDrawerContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mDrawerContainerView);
    }

    public abstract Fragment createNavDrawerFragment();
}
