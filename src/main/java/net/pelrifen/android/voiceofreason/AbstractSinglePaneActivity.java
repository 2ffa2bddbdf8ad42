package net.pelrifen.android.voiceofreason;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

/**
 * An activity showing one fragment in R.id.container under the layout's toolbar, which serves as
 * the action bar. Subclasses supply the fragment through createFragment().
 */
public abstract class AbstractSinglePaneActivity extends AbstractBaseActivity {
    private static final String TAG = AbstractSinglePaneActivity.class.getSimpleName();

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before subclasses call getSupportActionBar() right after super.onCreate.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // A recreated activity keeps the fragment restored by the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, createFragment())
                    .commit();
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public abstract Fragment createFragment();
}
