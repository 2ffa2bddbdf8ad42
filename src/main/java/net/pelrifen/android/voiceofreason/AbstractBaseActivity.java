/*
 * Base activity that starts crash reporting and, on each lifecycle callback, writes a breadcrumb
 * to the Crashlytics log, noting whether a state bundle was passed. Subclasses supply their layout
 * through getLayoutResId, which is applied in onCreate. On API 16 devices whose Build.BRAND
 * matches "LGE", the menu key is handled here: onKeyDown swallows the press and onKeyUp opens the
 * options menu itself.
 */
package net.pelrifen.android.voiceofreason;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public abstract class AbstractBaseActivity extends ActionBarActivity {

    public abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fabric is set up before the first Crashlytics.log call below, so the logs go to a
        // started kit. This runs on every onCreate, including recreations.
        Fabric.with(this, new Crashlytics());
        if (savedInstanceState == null) {
            Crashlytics.log("onCreate() called. savedInstanceState is null");
        } else {
            Crashlytics.log("onCreate() called. savedInstanceState is NOT null");
        }
        // getLayoutResId is called during the base onCreate, so a subclass must not base it on
        // fields it sets later in its own onCreate.
        setContentView(getLayoutResId());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Crashlytics.log("onPostCreate() called. savedInstanceState is null");
        } else {
            Crashlytics.log("onPostCreate() called. savedInstanceState is NOT null");
        }
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        Crashlytics.log("onStart() called.");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Crashlytics.log("onResume() called.");
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        Crashlytics.log("onResumeFragments() called.");
        super.onResumeFragments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            Crashlytics.log("onSaveInstanceState() called. outState is null");
        } else {
            Crashlytics.log("onSaveInstanceState() called. outState is NOT null");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        Crashlytics.log("onPause() called.");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Crashlytics.log("onStop() called.");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Crashlytics.log("onDestroy() called.");
        super.onDestroy();
    }

    // --- LG OptionsMenu workaround ---

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The press is reported as handled so the default handling never sees it. onKeyUp repeats
        // this exact three-part test, so down and up events stay paired.
        if ( keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == 16
                && "LGE".equalsIgnoreCase( Build.BRAND ) ) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Starts as true so the workaround branch reports the key as handled after opening the
        // menu. Every other key takes the result from super.
        boolean result = true;

        if ( keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == 16
                && "LGE".equalsIgnoreCase( Build.BRAND ) ) {
            openOptionsMenu();
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

}
