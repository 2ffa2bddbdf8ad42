package net.pelrifen.android.voiceofreason;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsDrawerAndNewestPodcastFirst() throws Exception {
        TestSupport.insertPodcast("a", 1000L, "Older", "/none/a.mp3", 0, false);
        TestSupport.insertPodcast("b", 2000L, "Newer", "/none/b.mp3", 0, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getCount() == 2);
        list.layout(0, 0, 480, 800);
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.tv_podcastitem_title);
        assertEquals("Newer", title.getText().toString());
    }
}
