/*
 * Exercises the filter screens under Robolectric: the filter list reached from the launcher menu,
 * the editor's keyword dialog, blanking and deleting keyword lines, saving, deleting a filter, and
 * the editor's help item. Stored filters are read back through FilterCursor sorted by _id.
 * Positions 0 to 11 are the twelve defaults, and a newly saved filter lands at 12. Editors are
 * started with the Filter as a parcelable extra, which is what the list's click sends.
 */
package net.pelrifen.android.voiceofreason.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.pelrifen.android.voiceofreason.HelpActivity;
import net.pelrifen.android.voiceofreason.MainActivity;
import net.pelrifen.android.voiceofreason.R;
import net.pelrifen.android.voiceofreason.TestSupport;
import net.pelrifen.android.voiceofreason.contentprovider.Contract.FilterEntry;
import net.pelrifen.android.voiceofreason.contentprovider.FilterCursor;
import net.pelrifen.android.voiceofreason.data.Filter;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Opens the filter list from the launcher's "Filters" item, as a user does. */
    private ListView openFilterList() throws InterruptedException {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Robolectric records the started intent instead of launching it, so the test checks its
        // target and then builds FilterActivity from it.
        shadowOf(main).clickMenuItem(R.id.menu_item_filters);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), intent.getComponent().getClassName());
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null);
        // A layout pass is needed before the list has row views to read or click.
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * Each call runs a new query, so it sees what was saved last. The Filter outlives the cursor,
     * which is closed before returning.
     */
    private Filter storedFilter(int position) {
        FilterCursor filters = new FilterCursor(mResolver.query(FilterEntry.CONTENT_URI, null, null, null, "_id"));
        filters.moveToPosition(position);
        Filter filter = filters.getItem();
        filters.close();
        return filter;
    }

    private FilterEditorActivity openEditor(Filter filter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterEditorActivity.class)
                .putExtra(FilterEditorActivity.EXTRA_FILTER, filter);
        return Robolectric.buildActivity(FilterEditorActivity.class, intent).setup().get();
    }

    @Test
    public void listShowsKeywordsAndOpensEditor() throws Exception {
        ListView list = openFilterList();
        FilterActivity activity = (FilterActivity) list.getContext();
        assertEquals(12, list.getCount());
        // Each row is the filter's keywords joined with ", ", so the tenth default filter shows
        // its two keywords.
        assertEquals("Алексей Венедиктов, Персонально ваш", ((TextView) list.getChildAt(9)).getText().toString());

        list.performItemClick(list.getChildAt(9), 9, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterEditorActivity.class.getName(), edit.getComponent().getClassName());
        Filter filter = edit.getParcelableExtra(FilterEditorActivity.EXTRA_FILTER);
        // Position 9 holds id 10, which matches default filters numbered from 1 in _id order.
        assertEquals(10, filter.getId());
        assertEquals("Персонально ваш", filter.getKeywords().get(1));

        shadowOf(activity).clickMenuItem(R.id.menu_item_new_filter);
        filter = shadowOf(activity).getNextStartedActivity().getParcelableExtra(FilterEditorActivity.EXTRA_FILTER);
        // The new-filter item sends an unsaved Filter: id -1 and no keywords.
        assertEquals(-1, filter.getId());
        assertTrue(filter.getKeywords().isEmpty());
    }

    @Test
    public void newFilterGetsKeywordFromDialogAndIsSaved() throws Exception {
        final ListView list = openFilterList();
        FilterEditorActivity editor = openEditor(new Filter());

        // An empty filter opens the keyword dialog by itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nobody clicked anything, yet an editor opened with an empty filter shows the keyword
        // dialog.
        assertTrue(dialog.isShowing());
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("Шульман");
        // The keyword delimiter cannot be typed.
        input.getText().append(Filter.DELIMITER);
        assertEquals("Шульман", input.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so the new line exists before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup lines = (ViewGroup) editor.findViewById(R.id.ll_keywords_group);
        assertEquals(1, lines.getChildCount());
        assertEquals("Шульман", ((TextView) lines.findViewById(R.id.tv_keywords)).getText().toString());

        editor.findViewById(R.id.btn_save_changes).performClick();
        // Saving a valid filter closes the editor.
        assertTrue(editor.isFinishing());
        assertEquals("Шульман", storedFilter(12).getKeywords().get(0));
        // The list already open in FilterActivity gets the new row only through its loader, so the
        // test waits for it.
        TestSupport.waitFor(() -> list.getCount() == 13);
    }

    @Test
    public void lineBlankedInDialogIsNotRefilledAfterBackground() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterEditorActivity.class)
                .putExtra(FilterEditorActivity.EXTRA_FILTER, storedFilter(9));
        ActivityController<FilterEditorActivity> controller = Robolectric.buildActivity(FilterEditorActivity.class, intent).setup();
        ViewGroup lines = (ViewGroup) controller.get().findViewById(R.id.ll_keywords_group);
        lines.getChildAt(0).findViewById(R.id.tv_keywords).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A full trip to the background and back must not restore the text the line had before it
        // was blanked.
        controller.pause().stop().restart().start().resume();
        controller.get().findViewById(R.id.btn_save_changes).performClick();
        // Only the second keyword is saved; the blanked line is dropped.
        assertEquals(Arrays.asList("Персонально ваш"), storedFilter(9).getKeywords());
    }

    @Test
    public void emptyFilterIsRefusedAndDeleteRemovesFilter() throws Exception {
        FilterEditorActivity editor = openEditor(storedFilter(0));
        ViewGroup lines = (ViewGroup) editor.findViewById(R.id.ll_keywords_group);
        assertEquals("Юлия Латынина", ((TextView) lines.findViewById(R.id.tv_keywords)).getText().toString());

        lines.findViewById(R.id.btn_delete_line).performClick();
        // The delete button removes the line at once, leaving the editor with no keywords.
        assertEquals(0, lines.getChildCount());
        editor.findViewById(R.id.btn_save_changes).performClick();
        // Saving with no keywords shows a toast, keeps the editor open and leaves the stored
        // filter as it was.
        assertEquals(editor.getString(R.string.toast_empty_filter), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals("Юлия Латынина", storedFilter(0).getKeywords().get(0));

        shadowOf(editor).clickMenuItem(R.id.action_delete_filter);
        assertTrue(editor.isFinishing());
        // Deleting the first filter moves the next default filter to position 0.
        assertEquals("Цена победы", storedFilter(0).getKeywords().get(0));
    }

    @Test
    public void helpItemShowsFilterChapter() {
        FilterEditorActivity editor = openEditor(storedFilter(0));
        shadowOf(editor).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(editor).getNextStartedActivity();
        // The -1 default would only show up if the chapter extra were missing.
        assertEquals(HelpActivity.CHAPTER_FILTER, help.getIntExtra(HelpActivity.EXTRA_CHAPTER, -1));

        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        View text = activity.findViewById(R.id.tv_help_text);
        // HelpActivity shows the help_filter text for the filter chapter.
        assertEquals(activity.getString(R.string.help_filter), ((TextView) text).getText().toString());
    }
}
