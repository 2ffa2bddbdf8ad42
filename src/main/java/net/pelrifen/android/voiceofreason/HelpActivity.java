/*
 * Shows one help chapter in a single pane. It reads the chapter number from the launching intent,
 * maps it to a help string resource, and hands that text to a HelpFragment.
 */
package net.pelrifen.android.voiceofreason;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class HelpActivity extends AbstractSinglePaneActivity {
    private static final String TAG = HelpActivity.class.getSimpleName();
    public static final String EXTRA_CHAPTER = "net.pelrifen.android.voiceofreason.filter.helpactivity.chapter";
    public static final int CHAPTER_MAIN = 0;
    public static final int CHAPTER_FILTER = 1;
    public static final int CHAPTER_SETTINGS = 2;


    @Override
    public int getLayoutResId() {
        return R.layout.activity_singlepane;
    }

    @Override
    public Fragment createFragment() {
        Intent intent = getIntent();
        // A missing extra gives CHAPTER_MAIN. Any other unknown value, such as 7, also falls
        // through to the default case and shows help_main.
        int chapter = intent.getIntExtra(EXTRA_CHAPTER, CHAPTER_MAIN);
        String text;
        switch (chapter) {
            case CHAPTER_FILTER:
                text = getString(R.string.help_filter);
                break;
            case CHAPTER_SETTINGS:
                text = getString(R.string.help_settings);
                break;
            case CHAPTER_MAIN:
            default:
                text = getString(R.string.help_main);
        }
        return HelpFragment.newInstance(text);
    }
}
