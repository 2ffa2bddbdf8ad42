package net.pelrifen.android.voiceofreason.filter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.pelrifen.android.voiceofreason.R;

/**
 * Edits a single keyword and reports its index and text to the target fragment's onActivityResult
 * under the target request code.
 */
public class KeywordEditorDialog extends DialogFragment {

    public static final String EXTRA_INDEX =
            "net.pelrifen.android.voiceofreason.filter.keywordeditor.index";
    public static final String EXTRA_TEXT =
            "net.pelrifen.android.voiceofreason.filter.keywordeditor.text";

    private static final String TAG = KeywordEditorDialog.class.getSimpleName();

    private int mIndex;
    private String mText;

    private EditText mEditText;

    /**
     * The index identifies the line being edited; the text is null for a new keyword.
     */
    public static KeywordEditorDialog newInstance(int index, String text) {
        KeywordEditorDialog fragment = new KeywordEditorDialog();
        Bundle args = new Bundle();
        args.putInt(EXTRA_INDEX, index);
        args.putString(EXTRA_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * mText is read from the arguments, which onPause refreshes. A recreated dialog therefore
     * shows what was typed rather than the starting text.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the arguments
        Bundle args = getArguments();
        // Get the index out of it
        mIndex = args.getInt(EXTRA_INDEX);
        // Get the text
        mText = args.getString(EXTRA_TEXT);
        // We inflate the EditText for
        // the dialogs content view
        mEditText = (EditText) getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_keyword_editor, null);
        // Set the the filters(has to be done programmatically)
        mEditText.setFilters(new InputFilter[]{ new KeywordInputFilter() });
        // Set the text to the EditText
        mEditText.setText(mText);
        // We need a TextWatcher here to store the text
        // so that we can send it back via Intent extra
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // unused
            }

            // Keeps mText current so sendResult and onPause use the latest text without reading
            // the view.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // store text
                mText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // unused
            }
        });
        // Set the keyboard listener to "catch" the Done button click
        setKeyboardListener();
        // Both buttons send a result, so the target can clear its editor-open flag either way.
        // Cancel still carries the index and text.
        return new AlertDialog.Builder(getActivity())
                .setView(mEditText)
                .setTitle(R.string.title_activity_filter_editor)
                .setIcon(android.R.drawable.ic_menu_edit)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendResult(Activity.RESULT_OK);
                            }
                        })
                .setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendResult(Activity.RESULT_CANCELED);
                            }
                        })
                .create();
    }

    @Override
    public void onResume() {
        // The cursor is moved after the text has been set. The keyboard request is posted so that
        // focus is asked for once the dialog window is showing.
        super.onResume();
        // here we set the cursor to the end
        mEditText.setSelection(mEditText.getText().length());
        // Open the keyboard once the view is ready
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                openKeyboard();
            }
        });
    }

    @Override
    public void onPause() {
        // Saving the typed text in the arguments lets a recreated dialog restore it.
        super.onPause();
        // we store the current text in the arguments
        // so that we will be able to restore later on
        getArguments().putString(EXTRA_TEXT, mText);
    }

    private void sendResult(int resultCode) {
        // Without a target fragment the result is dropped, so callers must set one.
        if (getTargetFragment() != null) {
            Intent i = new Intent();
            i.putExtra(EXTRA_INDEX, mIndex);
            i.putExtra(EXTRA_TEXT, mText);
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
        }
    }

    private void openKeyboard() {
        // Explicitly requesting focus for the Edittext
        if (mEditText.requestFocus()) {
            // Creating a handle to the InputMethodManager
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Calling showSoftInput here should open the keyboard
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void setKeyboardListener() {
        // Setting the Done button click
        // so that it will send the text
        // to the target fragment and close the dialog
        mEditText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The Done key sends an OK result and dismisses itself, because this path
                        // bypasses the dialog's buttons.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            sendResult(Activity.RESULT_OK);
                            dismiss();
                            return true;
                        }
                        return false;
                    }
                });
    }
}
