/*
 * Shows a single filter editor as its own screen, reached from FilterActivity with the filter
 * passed in EXTRA_FILTER. It handles the editor's callbacks as FilterActivity does, writing rows
 * through the content resolver by filter id, but calls finish instead of onBackPressed so the
 * whole screen closes after each action.
 */
package net.pelrifen.android.voiceofreason.filter;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.crashlytics.android.Crashlytics;

import net.pelrifen.android.voiceofreason.AbstractSinglePaneActivity;
import net.pelrifen.android.voiceofreason.R;
import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.data.Filter;
import net.pelrifen.android.voiceofreason.utility.Helpers;

public class FilterEditorActivity extends AbstractSinglePaneActivity implements
		FilterEditorFragment.Callbacks {

	private static final String TAG = FilterEditorActivity.class
			.getSimpleName();

	/**
	 * Extra key for the Filter parcel; FilterActivity.openFilterEditor uses it to pass the filter
	 * in.
	 */
	public static final String EXTRA_FILTER = "net.pelrifen.android.voiceofreason.filter.filtereditoractivity.filter";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the up arrow in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		Crashlytics.log(1, TAG, "Filter editor started.");
	}

	@Override
	public Fragment createFragment() {
		// Reads the filter passed by openFilterEditor and hands it to the editor fragment.
		Filter filter = getIntent().getParcelableExtra(EXTRA_FILTER);
		return FilterEditorFragment.newInstance(filter);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_singlepane;
	}

	@Override
	public void openKeywordEditor(int position, String keyword) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment mainFragment = fragmentManager.findFragmentById(R.id.container);
		KeywordEditorDialog keywordEditor = KeywordEditorDialog.newInstance(
				position, keyword);
		// The dialog's result goes back to the editor fragment in R.id.container.
		keywordEditor.setTargetFragment(mainFragment, 0);
		keywordEditor.show(fragmentManager, "keyword_editor");
	}

	@Override
	public void insertFilter(Filter filter) {
		// An id of -1 means no row exists yet, so only then is a row inserted.
		if (filter.getId() == -1) {
			ContentValues cv = getContentValues(filter);
			getContentResolver().insert(Contract.FilterEntry.CONTENT_URI, cv);
		}
		finish();
	}

	@Override
	public void updateFilter(Filter filter) {
		if (filter.getId() != -1) {
			ContentValues cv = getContentValues(filter);
			Uri uri = Contract.FilterEntry.buildUri(filter.getId());
			getContentResolver().update(uri, cv, null, null);
		}
		finish();
	}

	@Override
	public void deleteFilter(Filter filter) {
		// Deleting without a saved id only closes the screen.
		if (filter.getId() != -1) {
			Uri uri = Contract.FilterEntry.buildUri(filter.getId());
			getContentResolver().delete(uri, null, null);
		}
		finish();
	}

	/*
	 * Utility
	 */

	private static ContentValues getContentValues(Filter filter) {
		ContentValues cv = new ContentValues();
		cv.put(Contract.FilterEntry.COLUMN_TITLE, filter.getTitle());
		cv.put(Contract.FilterEntry.COLUMN_STATUS, filter.getStatus());
		// Joined with Filter.DELIMITER, as in FilterActivity, so keywords saved from either screen
		// are read back alike.
		cv.put(Contract.FilterEntry.COLUMN_KEYWORDS,
				Helpers.joinStrings(Filter.DELIMITER, filter.getKeywords()));
		return cv;
	}

}
