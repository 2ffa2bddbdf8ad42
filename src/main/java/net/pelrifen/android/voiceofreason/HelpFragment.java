/*
 * Displays a block of help text supplied when the fragment is created. newInstance stores the text
 * in the arguments bundle under EXTRA_TEXT, and onCreateView reads it back into tv_help_text.
 */
package net.pelrifen.android.voiceofreason;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment for help-text.
 */
public class HelpFragment extends Fragment {

    private static final String TAG = HelpFragment.class.getSimpleName();

    private static final String EXTRA_TEXT = "net.pelrifen.android.voiceofreason.filter.helpfragment.text";

    public static HelpFragment newInstance(String text) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TEXT, text);
        // The text goes in the arguments rather than a field because the framework keeps the
        // arguments when it recreates the fragment with its no-argument constructor.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        TextView tv = (TextView) rootView.findViewById(R.id.tv_help_text);
        // Requires creation through newInstance so that arguments exist. A missing or null entry
        // shows an empty string.
        tv.setText(getArguments().getString(EXTRA_TEXT, ""));
        return rootView;
    }
}
