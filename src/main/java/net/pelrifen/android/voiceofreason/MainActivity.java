/*
 * Launcher screen that fills its container with the list of every podcast and lets the drawer swap
 * that list for the downloaded-only list or open a mail composer for feedback. The options menu
 * opens the filter screen. Each onCreate stores the default preferences and then broadcasts the
 * start-services action, so a recreated activity sends the broadcast again.
 */
package net.pelrifen.android.voiceofreason;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import net.pelrifen.android.voiceofreason.filter.FilterActivity;
import net.pelrifen.android.voiceofreason.syncservice.ServiceScheduler;
import net.pelrifen.android.voiceofreason.utility.Helpers;

/**
 * The launcher: the podcast list with the navigation drawer. It applies the default preferences
 * and starts the background sync.
 */
public class MainActivity extends AbstractNavDrawerActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The defaults go first, so the scheduler reads the stored sync frequency.
        Helpers.setDefaultPreferences(this);
        // The intent names only an action, so any receiver registered for
        // ServiceScheduler.START_SERVICES gets it.
        sendBroadcast(new Intent().setAction(ServiceScheduler.START_SERVICES));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public Fragment createFragment() {
        // The base class adds this fragment only when there is no saved state, so after recreation
        // the list the user last chose is kept.
        return PodcastListFragment.newInstance(PodcastListFragment.SELECT_ALL);
    }

    @Override
    public Fragment createNavDrawerFragment() {
        return NavDrawerFragment.newInstance();
    }

    @Override
    public void onNavigationDrawerItemClicked(Object view) {
        // The drawer hands over the clicked view as an Object, and only its id matters here. An id
        // that matches no case skips the switch and just closes the drawer.
        switch (((View) view).getId()) {
            case R.id.navdrawer_section1:
                showFragment(PodcastListFragment.newInstance(PodcastListFragment.SELECT_ALL));
                break;
            case R.id.navdrawer_section2:
                showFragment(PodcastListFragment.newInstance(PodcastListFragment.SELECT_DOWNLOADED));
                break;
            case R.id.navdrawer_feedback:
                // A bare mailto: URI with ACTION_SENDTO limits the chooser to apps that handle
                // mailto, and leaves the recipient for the user to fill in.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // startActivity throws when no app can handle the intent. The error is only
                // logged, and the drawer still closes below.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Exception occurred when starting e-mail app: ", e);
                }
                break;
        }
        closeDrawer();
    }

    private void showFragment(Fragment fragment) {
        // replace drops the previous list fragment. Nothing goes onto the back stack, so Back
        // leaves the activity instead of going to the earlier list.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including ones the base class handles, goes to super.
        if (item.getItemId() == R.id.menu_item_filters) {
            startActivity(new Intent(this, FilterActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
