/*
 * Hosts the filter list and carries out its requests: opening the editor screen for a filter,
 * showing the keyword dialog, and writing filter rows through the content resolver. Insert, update
 * and delete each check the filter id, where -1 marks a filter not yet saved, and then call
 * onBackPressed whether or not a row was written.
 */
package net.pelrifen.android.voiceofreason.filter;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import net.pelrifen.android.voiceofreason.AbstractSinglePaneActivity;
import net.pelrifen.android.voiceofreason.R;
import net.pelrifen.android.voiceofreason.contentprovider.Contract;
import net.pelrifen.android.voiceofreason.data.Filter;
import net.pelrifen.android.voiceofreason.utility.Helpers;

public class FilterActivity extends AbstractSinglePaneActivity implements
		FilterListFragment.Callbacks, FilterEditorFragment.Callbacks {

	private static final String TAG = FilterActivity.class.getSimpleName();

	@Override
	public int getLayoutResId() {
		return R.layout.activity_singlepane;
	}

	@Override
	public Fragment createFragment() {
		return FilterListFragment.newInstance();
	}

	/**
	 * Builds an editor fragment for the given filter; openFilterEditor instead opens the editor as
	 * a separate activity.
	 */
	public Fragment createEditorFragment(Filter filter) {
		return FilterEditorFragment.newInstance(filter);
	}

	@Override
	public void openFilterEditor(View view, Filter filter) {
		Intent intent = new Intent(this, FilterEditorActivity.class);
		// The filter travels as a parcelable extra under the key that FilterEditorActivity reads
		// in createFragment.
		intent.putExtra(FilterEditorActivity.EXTRA_FILTER, filter);

		if (view != null) {
			// Scale up from the clicked view
			ActivityOptionsCompat options = ActivityOptionsCompat
					.makeScaleUpAnimation(view, 0, 0, view.getWidth(),
							view.getHeight());
			// The animation grows from the view's top-left corner to its full width and height;
			// with no view the editor opens without it.
			ActivityCompat.startActivity(this, intent, options.toBundle());
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void openKeywordEditor(int position, String keyword) {
		Crashlytics.log("Opening keyword editor...");
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment mainFragment = fragmentManager.findFragmentById(R.id.container);
		KeywordEditorDialog keywordEditor = KeywordEditorDialog.newInstance(
				position, keyword);
		// Targets the fragment in R.id.container, the one createFragment supplies, so the dialog's
		// result goes back to it.
		keywordEditor.setTargetFragment(mainFragment, 0);
		keywordEditor.show(fragmentManager, "keyword_editor");
	}

	@Override
	public void insertFilter(Filter filter) {
		Crashlytics.log("Inserting a filter...");
		// Only a filter with id -1 is inserted; one that already has a row is left unchanged, but
		// the screen still goes back.
		if (filter.getId() == -1) {
			ContentValues cv = getContentValues(filter);
			getContentResolver().insert(Contract.FilterEntry.CONTENT_URI, cv);
		}
		onBackPressed();
	}

	@Override
	public void updateFilter(Filter filter) {
		Crashlytics.log("Updating a filter...");
		// Update and delete need a real id to build the row URI; with -1 nothing is written.
		if (filter.getId() != -1) {
			ContentValues cv = getContentValues(filter);
			Uri uri = Contract.FilterEntry.buildUri(filter.getId());
			getContentResolver().update(uri, cv, null, null);
		}
		onBackPressed();
	}

	@Override
	public void deleteFilter(Filter filter) {
		Crashlytics.log("Deleting a filter...");
		if (filter.getId() != -1) {
			Uri uri = Contract.FilterEntry.buildUri(filter.getId());
			getContentResolver().delete(uri, null, null);
		}
		onBackPressed();
	}

	/*
	 * Utility
	 */

	private static ContentValues getContentValues(Filter filter) {
		ContentValues cv = new ContentValues();
		cv.put(Contract.FilterEntry.COLUMN_TITLE, filter.getTitle());
		cv.put(Contract.FilterEntry.COLUMN_STATUS, filter.getStatus());
		// Keywords are stored as one string joined with Filter.DELIMITER, which Filter.setKeywords
		// splits again.
		cv.put(Contract.FilterEntry.COLUMN_KEYWORDS,
				Helpers.joinStrings(Filter.DELIMITER, filter.getKeywords()));
		return cv;
	}

}
