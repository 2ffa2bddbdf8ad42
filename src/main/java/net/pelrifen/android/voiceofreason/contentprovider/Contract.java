package net.pelrifen.android.voiceofreason.contentprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names, URIs and MIME types shared by the content provider, DbHelper and the cursor wrappers.
 * Renaming a table or column here changes what DbHelper creates. Existing databases only change
 * when DATABASE_VERSION is raised.
 */
public class Contract {
    /**
     * The authority of this content provider.
     */
    public static final String CONTENT_AUTHORITY = "net.pelrifen.android.voiceofreason";
    /**
     * The base content URI.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Path component of the feed URI.
     */
    public static final String PATH_FEED = "feed";
    /**
     * Path component of the filter URI.
     */
    public static final String PATH_FILTER = "filter";
    /**
     * Path component of the podcast URI.
     */
    public static final String PATH_PODCAST = "podcast";
    /**
     * Path component of the rel URI.
     */
    public static final String PATH_REL = "rel";


    /**
     * Join rows linking a filter to a podcast. DbHelper makes each filter/podcast pair unique and
     * deletes the row when either side is deleted.
     */
    public static final class RelEntry implements BaseColumns {
        /**
         * The content type for a cursor of rel entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/" + CONTENT_AUTHORITY + "/" + PATH_REL;
        /**
         * The content type for a single rel entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/" + CONTENT_AUTHORITY + "/" + PATH_REL;
        /**
         * The content URI for the rel entries.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_REL).build();


        public static final String TABLE_NAME = "rels";

        public static final String COLUMN_FILTER_KEY = "filter_id";
        public static final String COLUMN_PODCAST_KEY = "podcast_id";


        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * One row per episode. Every podcast belongs to a feed through feed_id.
     */
    public static final class PodcastEntry implements BaseColumns {
        /**
         * The content type for a cursor of podcast entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/" + CONTENT_AUTHORITY + "/" + PATH_PODCAST;
        /**
         * The content type for a single podcast entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/" + CONTENT_AUTHORITY + "/" + PATH_PODCAST;
        /**
         * The content URI for podcast entries.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PODCAST).build();


        public static final String TABLE_NAME = "podcasts";

        /**
         * Declared UNIQUE in DbHelper, so a second insert with the same guid fails instead of
         * creating a duplicate episode.
         */
        public static final String COLUMN_GUID = "guid";
        /**
         * Stored as an INTEGER. DatabaseCleaner compares it with Calendar milliseconds, so it
         * holds epoch milliseconds.
         */
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_CLEAN_TITLE = "clean_title";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_CLEAN_DESCRIPTION = "clean_description";
        public static final String COLUMN_AUTHOR = "author";
        public static final String COLUMN_LINK = "link";
        public static final String COLUMN_ENCLOSURE = "enclosure";
        public static final String COLUMN_LOCAL_PATH = "local_path";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_EXPLICIT = "explicit";
        public static final String COLUMN_PROCESSED = "processed";
        public static final String COLUMN_DOWNLOADED = "downloaded";
        /**
         * A value of 0 means no download on record. It is the column default, DownloadCleaner
         * writes it after deleting the file, and DatabaseCleaner only deletes rows holding it.
         */
        public static final String COLUMN_DOWNLOAD_DATE = "download_date";
        /**
         * References feeds._id with ON DELETE CASCADE, so deleting a feed removes its podcasts
         * and, through rels, their filter links.
         */
        public static final String COLUMN_FEED_KEY = "feed_id";

        /**
         * Builds a URI that adds the ID to the end of the podcast content URI path.
         */
        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class FilterEntry implements BaseColumns {
        /**
         * The content type for a cursor of filter entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/" + CONTENT_AUTHORITY + "/" + PATH_FILTER;
        /**
         * The content type for a single filter entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/" + CONTENT_AUTHORITY + "/" + PATH_FILTER;
        /**
         * The content URI for filter entries.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILTER).build();


        public static final String TABLE_NAME = "filters";

        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_STATUS = "status";
        /**
         * Keywords are kept as one string. DbHelper joins each default filter's words with a fixed
         * separator.
         */
        public static final String COLUMN_KEYWORDS = "keywords";

        /**
         * Builds a URI that adds the ID to the end of the filter content URI path.
         */
        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class FeedEntry implements BaseColumns {
        /**
         * The content type for a cursor of feed entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/" + CONTENT_AUTHORITY + "/" + PATH_FEED;
        /**
         * The content type for a single feed entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/" + CONTENT_AUTHORITY + "/" + PATH_FEED;
        /**
         * The content URI for the feed entries.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FEED).build();


        public static final String TABLE_NAME = "feeds";

        public static final String COLUMN_URL = "url";
        public static final String COLUMN_TITLE = "title";
        /**
         * Declared NOT NULL, so every feed insert has to supply it.
         */
        public static final String COLUMN_MAIN_DIR = "main_dir";

        /**
         * Builds a URI that adds the ID to the end of the feed content URI path.
         */
        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
