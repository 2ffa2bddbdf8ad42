package net.pelrifen.android.voiceofreason;

import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`): starts the launcher as the device
 * would and prints what the screen shows. The test run leaves it out, as its name is no test's.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        final CursorAdapter adapter = (CursorAdapter) list.getAdapter();
        TestSupport.waitFor(() -> adapter.getCursor() != null);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.navdrawer_section1, R.id.navdrawer_section2, R.id.navdrawer_feedback}) {
            System.out.println("Drawer: " + ((TextView) activity.findViewById(id)).getText());
        }
        Cursor rows = adapter.getCursor();
        while (rows.moveToNext()) {
            System.out.println("Row: " + rows.getString(rows.getColumnIndex("clean_title")));
        }
        if (adapter.isEmpty()) {
            TextView empty = (TextView) activity.findViewById(R.id.tv_empty);
            System.out.println("Empty: " + empty.getText());
        }
        System.out.println(((TextView) activity.findViewById(R.id.tv_source)).getText());
    }
}
