package net.pelrifen.android.voiceofreason.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.pelrifen.android.voiceofreason.HelpActivity;
import net.pelrifen.android.voiceofreason.R;
import net.pelrifen.android.voiceofreason.data.Filter;

/**
 * Edits one Filter's keyword list as a column of lines. Each line is a TextView with edit and
 * delete buttons, and the keyword text itself is changed in a separate dialog opened through
 * Callbacks.
 */
public class FilterEditorFragment extends Fragment implements View.OnClickListener {

    public static final String EXTRA_FILTER =
            "net.pelrifen.android.voiceofreason.filter.filtereditorfragment.filter";

    private static final String EDITOR_OPENED =
            "net.pelrifen.android.voiceofreason.filter.filtereditorfragment.editor_opened";

    public static final int REQUEST_KEYWORD_EDITOR = 0;

    private static final String TAG = FilterEditorFragment.class.getSimpleName();

    private Filter mFilter;
    private ArrayList<String> mKeywords;

    private LayoutInflater mInflater;
    private ScrollView mScrollView;
    private LinearLayout mKeywordViewGroup;
    /**
     * mLayoutLines and mTextViewWidgets are kept parallel: entry i of each belongs to the same
     * line. That position is also the keyword index handed to the editor and returned in its
     * result.
     */
    private ArrayList<LinearLayout> mLayoutLines = new ArrayList<>();
    private ArrayList<TextView> mTextViewWidgets = new ArrayList<>();

    /**
     * True while the keyword editor is expected to be showing. It is saved across recreation so
     * onStart does not open a second editor for an empty filter.
     */
    private boolean mEditorOpened = false;

    private Callbacks mCallbacks;

    interface Callbacks {
        void insertFilter(Filter f);
        void updateFilter(Filter f);
        void deleteFilter(Filter f);
        void openKeywordEditor(int index, String text);
    }

    /**
     * The filter travels as a parcelable argument so it survives recreation. onPause writes the
     * edited copy back into these same arguments.
     */
    public static FilterEditorFragment newInstance(Filter f) {
        FilterEditorFragment fragment = new FilterEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FILTER, f);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Get the filter from the arguments
        mFilter = getArguments().getParcelable(EXTRA_FILTER);
        // Get the keywords from the filter object
        mKeywords = mFilter.getKeywords();
        // Restore whether the keyword editor was open
        if (savedInstanceState != null) {
            mEditorOpened = savedInstanceState.getBoolean(EDITOR_OPENED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;

        // Inflate the parent view
        View v = mInflater.inflate(R.layout.fragment_filter_editor, container, false);
        // Get the reference to the scroll view
        mScrollView = (ScrollView) v.findViewById(R.id.sv_filter_editor);
        // Get the reference to the view group
        // to which we will add our keyword lines
        mKeywordViewGroup = (LinearLayout) v.findViewById(R.id.ll_keywords_group);
        // If keywords are already provided by
        // the arguments, then we add some lines ourself
        if (mKeywords.size() != 0) {
            // One empty line is added per stored keyword. fillKeywords fills in the texts later
            // and relies on there being at least as many lines as keywords.
            for (String s : mKeywords) {
                addLine();
            }
        }
        // Add listener to the 'Add keyword' button
        Button btnAddLine = (Button) v.findViewById(R.id.btn_add_line);
        btnAddLine.setOnClickListener(this);
        // Add listener to the cancel button
        Button btnCancel = (Button) v.findViewById(R.id.btn_cancel_changes);
        btnCancel.setOnClickListener(this);
        // Add listener to the 'Save' button
        Button btnSave = (Button) v.findViewById(R.id.btn_save_changes);
        btnSave.setOnClickListener(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Put the keywords into the lines
        fillKeywords();
        // If we have no lines
        // and there is no request for the keyword editor
        // then we open the editor for a new keyword
        if (mTextViewWidgets.size() == 0 && !mEditorOpened) {
            // An empty filter opens the editor at once with index 0, the position the first new
            // line will take.
            addNewKeyword();
        }
    }

    @Override
    public void onPause() {
        // Keywords are gathered on every pause and put back into the arguments. A recreated
        // fragment therefore rebuilds its lines from the current texts, with blank lines already
        // dropped.
        super.onPause();
        // We have to collect filled keyword fields
        mKeywords = gatherKeywords();
        // Then set the keywords to the filter object
        mFilter.setKeywords(mKeywords);
        // Then we have to store it in the arguments as well,
        // for later recreation
        getArguments().putParcelable(EXTRA_FILTER, mFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the editor flag is saved here; the keywords reach the new instance through the
        // arguments.
        super.onSaveInstanceState(outState);
        // Remember whether the keyword editor is open
        outState.putBoolean(EDITOR_OPENED, mEditorOpened);
    }

    // Set up callback interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement Callbacks; otherwise attaching fails with a message
            // naming the activity.
            mCallbacks = (Callbacks)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps calls from reaching an activity the fragment has left.
        mCallbacks = null;
    }

    @Override
    public void onClick(View v) {
        // Decide what to do here
        switch (v.getId()) {
            // Delete buttons carry their whole line as tag, and edit buttons carry the line's
            // TextView. Tapping the TextView itself edits directly.
            case R.id.btn_delete_line:
                removeLine((View)v.getTag());
                break;
            case R.id.tv_keywords:
                editLine(v);
                break;
            case R.id.btn_edit_line:
                editLine((View)v.getTag());
                break;
            case R.id.btn_add_line:
                addNewKeyword();
                break;
            case R.id.btn_cancel_changes:
                cancelChanges();
                break;
            case R.id.btn_save_changes:
                saveChanges();
                break;
            default:
                break;
        }
    }

    /**
     * An index equal to the current line count adds a line before filling it. For example, with 3
     * lines a result for index 3 creates and fills the fourth. A result with empty text or index
     * -1 changes nothing, so clearing the text in the dialog does not remove a keyword.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the result comes from the keyword editor
        if (requestCode == REQUEST_KEYWORD_EDITOR) {
            // The editor closed(either by cancel or ok)
            mEditorOpened = false;
            // Ok was pressed and we can process the result
            if (resultCode == Activity.RESULT_OK) {
                // Get the needed data out of the intent
                int index = data.getIntExtra(KeywordEditorDialog.EXTRA_INDEX, -1);
                String text = data.getStringExtra(KeywordEditorDialog.EXTRA_TEXT);
                // Prevent against empty text and index
                if (!TextUtils.isEmpty(text) && index != -1) {
                    // If the index is at the end of the keywords list
                    if (index == mTextViewWidgets.size()) {
                        // We add a new line widget
                        addLine();
                        // We must scroll down to the end
                        scrollToEnd();
                    }
                    // Then add the text to the selected textview widget
                    mTextViewWidgets.get(index).setText(text);
                }
            }
        }
    }

    private void addNewKeyword() {
        // The index is the current line count and the text is null, so the dialog starts empty and
        // its result appends a line.
        mCallbacks.openKeywordEditor(mTextViewWidgets.size(), null);
        mEditorOpened = true;
    }

    /**
     * The index comes back in the dialog result and selects which line to overwrite.
     */
    private void editLine(View tv) {
        // Get the index of the selected keyword TextView widget
        int index = mTextViewWidgets.indexOf(tv);
        // Get the keyword from it
        String kw = ((TextView)tv).getText().toString();
        // Open the editor with this keyword
        mCallbacks.openKeywordEditor(index, kw);
    }

    /**
     * Texts from mKeywords overwrite the lines at the same positions. This needs at least
     * mKeywords.size() lines, which onCreateView provides.
     */
    private void fillKeywords() {
        // If there are keywords only then we pass them to the Views
        if (mKeywords.size() != 0) {
            for (int i = 0; i < mKeywords.size(); i++) {
                // Get all keywords
                String keyword = mKeywords.get(i);
                // Get the TextView
                TextView tv = mTextViewWidgets.get(i);
                // Set the keyword value
                tv.setText(keyword);
            }
        }
        // Lines left over after onPause dropped blank lines are emptied, so no keyword is doubled.
        for (int i = mKeywords.size(); i < mTextViewWidgets.size(); i++) {
            mTextViewWidgets.get(i).setText("");
        }
    }

    /**
     * Returns trimmed, non-empty texts in line order. For example, lines "a ", "" and " b" give
     * ["a", "b"].
     */
    private ArrayList<String> gatherKeywords() {
        // We iterate the TextViews and fill the
        // keywords array
        ArrayList<String> arrList = new ArrayList<>();
        for (TextView tv : mTextViewWidgets) {
            // Get the text from the current widget
            String s = tv.getText().toString().trim();
            // If it is not empty add it
            if (!TextUtils.isEmpty(s)) {
                arrList.add(s);
            }
        }
        // Return this array list
        return arrList;
    }

    /**
     * Keywords and status 0 are written to mFilter before the empty check, so a refused save still
     * leaves them on the object. An id of -1 selects insert over update.
     */
    private void saveChanges() {
        // First collect the keywords from the editors
        mKeywords = gatherKeywords();
        // Set the keywords to the filter object
        mFilter.setKeywords(mKeywords);
        // Then we reset the status to outdated
        mFilter.setStatus(Filter.STATUS_OUTDATED);
        // Then decide whether to update or insert
        // If there are no keywords we stop the operation
        // and display a toast
        if (mKeywords.size() == 0) {
            // An empty filter is refused with a toast and nothing reaches the callbacks.
            Toast.makeText(getActivity(), R.string.toast_empty_filter, Toast.LENGTH_SHORT).show();
            return;
        }
        // If the id of the filter is -1
        // then it is a new filter and must be inserted into the data base
        // otherwise we update
        if (mFilter.getId() == -1) {
            mCallbacks.insertFilter(mFilter);
        } else {
            mCallbacks.updateFilter(mFilter);
        }
    }

    private void cancelChanges() {
        // We simply go back
        // and do not change anything
        getActivity().onBackPressed();
    }

    /**
     * The line is appended to both lists and then to the view group. Its index is therefore the
     * previous list size, which addNewKeyword and onActivityResult depend on.
     */
    private void addLine() {
        // We inflate the line
        View keywordLine = mInflater.inflate(R.layout.element_keywords, mKeywordViewGroup, false);
        // Then we get the 'delete' button
        View btnDelete = keywordLine.findViewById(R.id.btn_delete_line);
        // Set the reference of the layout this is part of into the buttons tag
        btnDelete.setTag(keywordLine);
        // Set the onClick to the delete button
        btnDelete.setOnClickListener(this);
        // Set OnClickListener to the TextView as well
        View tvKeyword = keywordLine.findViewById(R.id.tv_keywords);
        tvKeyword.setOnClickListener(this);
        // Get the "edit" button
        View btnEdit = keywordLine.findViewById(R.id.btn_edit_line);
        // Set the reference to the TextView into the buttons tag
        btnEdit.setTag(tvKeyword);
        // Set the OnClickListener
        btnEdit.setOnClickListener(this);
        // Then we store the LinearLayout object to its Array
        mLayoutLines.add((LinearLayout)keywordLine);
        // And also store the TextView object
        mTextViewWidgets.add((TextView)tvKeyword);
        // Then we add the line to the ViewGroup
        mKeywordViewGroup.addView(keywordLine);
    }

    /**
     * One index taken from mLayoutLines removes the entry from both lists. Later lines shift down
     * by one, so a line's index is its position, not a fixed id.
     */
    private void removeLine(View obj) {
        // Get the layout objects position in the array
        int layoutLineIndex = mLayoutLines.indexOf(obj);
        // Remove the layout from the view group
        mKeywordViewGroup.removeView(obj);
        // Remove it from the layout objects array as well
        mLayoutLines.remove(layoutLineIndex);
        // Also remove the TextView object from the other array
        mTextViewWidgets.remove(layoutLineIndex);
    }

    /**
     * Posted so the scroll runs after layout has measured a freshly added line; scrolling at once
     * would stop at the old end.
     */
    private void scrollToEnd() {
        // Scrolls down to the end of the main scroll view
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter_editor_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Decide what to do here
        switch (item.getItemId()) {
            // The filter is passed as last loaded or paused, not with the texts currently on
            // screen.
            case R.id.action_delete_filter:
                mCallbacks.deleteFilter(mFilter);
                break;
            case R.id.action_help:
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra(HelpActivity.EXTRA_CHAPTER, HelpActivity.CHAPTER_FILTER);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
