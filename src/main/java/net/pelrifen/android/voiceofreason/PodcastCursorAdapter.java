/*
 * Binds the rows of a PodcastCursor to item_podcast views. newView inflates a row, caches its
 * child views in a ViewHolder stored as the view's tag, and attaches a popup listener to the menu
 * icon. bindView reuses that holder to fill the row from the Podcast at the cursor's current
 * position. It also tags the menu icon with that Podcast, and shows a filled star when the
 * podcast's file exists.
 */
package net.pelrifen.android.voiceofreason;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.pelrifen.android.voiceofreason.contentprovider.PodcastCursor;
import net.pelrifen.android.voiceofreason.data.Podcast;
import net.pelrifen.android.voiceofreason.utility.Helpers;

public class PodcastCursorAdapter extends CursorAdapter {

    private static final String TAG = PodcastCursorAdapter.class.getSimpleName();

    /**
     * Constructor
     *
     * @param context context
     * @param c       cursor to use
     */
    public PodcastCursorAdapter(Context context, Cursor c) {
        // Flags of 0 mean the adapter neither requeries nor registers a content observer. New data
        // must arrive through changeCursor or swapCursor.
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.item_podcast, parent, false);
        viewHolder = new ViewHolder();
        viewHolder.rlLayout = (RelativeLayout) view.findViewById(R.id.podcastitem_layout);
        viewHolder.ivImgStar = (ImageView) view.findViewById(R.id.iv_star);
        viewHolder.ivImgMenu = (ImageView) view.findViewById(R.id.button_popup);
        viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_podcastitem_title);
        viewHolder.tvDescription = (TextView) view.findViewById(R.id.tv_podcastitem_description);
        viewHolder.tvDate = (TextView) view.findViewById(R.id.tv_podcastitem_date);
        // Holding the child views in the tag lets bindView skip findViewById on every bind of a
        // recycled row.
        view.setTag(viewHolder);

        // The listener is created once per inflated row, not per bind. Only the icon tag set in
        // bindView changes as the row is reused.
        viewHolder.ivImgMenu.setOnClickListener(new PodcastPopupClickListener(context));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Podcast podcast;
        ViewHolder viewHolder;

        // A non-null cursor must be a PodcastCursor, since the next step casts it to read the
        // item.
        if (cursor == null)
            return;

        // get a new episode item from cursor
        podcast = ((PodcastCursor) cursor).getItem();

        // set cleaned title and description
        viewHolder = (ViewHolder) view.getTag();
        viewHolder.tvTitle.setText(podcast.getCleanTitle());
        viewHolder.tvDescription.setText(podcast.getCleanDescription());
        viewHolder.tvDate.setText(Helpers.dateToLocalString(podcast.getDate()));

        // Both branches set the icon because rows are recycled. Otherwise a row would keep the
        // star of the podcast it showed before.
        if (podcast.getFile().exists()) {
            viewHolder.ivImgStar.setImageResource(android.R.drawable.btn_star_big_on);
        } else {
            viewHolder.ivImgStar.setImageResource(android.R.drawable.btn_star_big_off);
        }
        // The tag is replaced on each bind so a reused row's menu icon refers to the podcast it
        // now displays.
        viewHolder.ivImgMenu.setTag(podcast);
    }

    /**
     * One holder is created per inflated row in newView. Being static, it keeps no reference to
     * the adapter.
     */
    static class ViewHolder {
        public RelativeLayout rlLayout;
        public ImageView ivImgStar;
        public ImageView ivImgMenu;
        public TextView tvTitle;
        public TextView tvDescription;
        public TextView tvDate;
    }
}
