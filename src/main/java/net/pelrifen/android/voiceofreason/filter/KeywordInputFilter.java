package net.pelrifen.android.voiceofreason.filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import net.pelrifen.android.voiceofreason.data.Filter;

/**
 * Rejects any edit whose resulting full text would contain ILLEGAL_STRING. The check runs on the
 * whole text after the edit, so it also catches the sequence when it is completed piece by piece.
 */
public class KeywordInputFilter implements InputFilter {

    private static final String TAG = KeywordInputFilter.class.getSimpleName();

    private static final String ILLEGAL_STRING = Filter.DELIMITER;

    @Override
    public CharSequence filter(
            CharSequence source,
            int start,
            int end,
            Spanned dest,
            int dstart,
            int dend
    ) {

        // Adding the new value to the original
        StringBuilder sb = new StringBuilder(dest);
        // Get the added text
        String sub = source.subSequence(start, end).toString();
        // Getting the index on where to inject the
        // text and injecting it
        sb.replace(dstart, dend, sub);

        String s;
        // If this illegal combination occurs in the string..
        if (sb.indexOf(ILLEGAL_STRING) != -1) {
            // .. we block the addition
            Log.e(TAG, "This char combination is not allowed!");
            // Returning "" discards the inserted text; null accepts it unchanged, as InputFilter
            // defines.
            s = "";
        } else {
            // else we accept the text
            s = null;
        }

        return s;
    }
}
