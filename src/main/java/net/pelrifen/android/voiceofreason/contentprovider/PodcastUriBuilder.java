/*
 * Builds podcast-collection content URIs that carry filter values as query parameters, and turns
 * such a URI back into SQL where-clause fragments. Callers chain the append methods on one
 * instance, each adding a key to the shared Uri.Builder, and finish with build. The provider's
 * podcast query later passes the received URI to getParamsFromUri. The QUERYPARAM constants are
 * the keys both halves share, so a key is read back only while both sides use the same constant.
 */
package net.pelrifen.android.voiceofreason.contentprovider;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;

public class PodcastUriBuilder {

    public static final String QUERYPARAM_CREATED_AFTER = "created_after";
    public static final String QUERYPARAM_CREATED_BEFORE = "created_before";
    public static final String QUERYPARAM_FILTER_ID = "filter_id";
    public static final String QUERYPARAM_FEED_ID = "feed_id";
    public static final String QUERYPARAM_PROCESSED_FLAG = "processed_flag";
    public static final String QUERYPARAM_DOWNLOADED_FLAG = "downloaded_flag";
    public static final String QUERYPARAM_DOWNLOADED_BEFORE = "downloaded_before";
    public static final String QUERYPARAM_DOWNLOADED_AFTER = "downloaded_after";

    /**
     * Starts at the podcast content URI and only grows: every append adds another parameter, and
     * build can be called again to return a Uri with everything appended so far.
     */
    private Uri.Builder mBuilder;

    public PodcastUriBuilder() {
        mBuilder = Contract.PodcastEntry.CONTENT_URI.buildUpon();
    }

    /**
     * Static path for one row: the id goes on as the last path segment, for example 42 giving the
     * content URI followed by /42, with no query parameters.
     */
    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(Contract.PodcastEntry.CONTENT_URI, id);
    }

    public Uri build() {
        return mBuilder.build();
    }

    /**
     * Adds two bounds at once: downloaded_after=0 becomes a download date greater than 0, and the
     * second key a date at or before date.getTime(). Uri.getQueryParameter returns the first value
     * of a key, so getParamsFromUri ignores any later appendDownloadedAfter or
     * appendDownloadedBefore on the same builder.
     */
    public PodcastUriBuilder podcastsDownloadedBefore(Date date) {
        mBuilder.appendQueryParameter(QUERYPARAM_DOWNLOADED_AFTER, "0");
        mBuilder.appendQueryParameter(QUERYPARAM_DOWNLOADED_BEFORE, Long.toString(date.getTime()));
        return this;
    }

    public PodcastUriBuilder appendFilterId(long id) {
        mBuilder.appendQueryParameter(QUERYPARAM_FILTER_ID, Long.toString(id));

        return this;
    }

    public PodcastUriBuilder appendFeedId(long id) {
        mBuilder.appendQueryParameter(QUERYPARAM_FEED_ID, Long.toString(id));

        return this;
    }

    public PodcastUriBuilder appendCreatedBefore(long millis) {
        mBuilder.appendQueryParameter(QUERYPARAM_CREATED_BEFORE, Long.toString(millis));

        return this;
    }

    public PodcastUriBuilder appendCreatedAfter(long millis) {
        mBuilder.appendQueryParameter(QUERYPARAM_CREATED_AFTER, Long.toString(millis));

        return this;
    }

    /**
     * True is sent as 1 and false as 0, and getParamsFromUri compares the column to that number
     * with =.
     */
    public PodcastUriBuilder appendProcessed(boolean flag) {
        mBuilder.appendQueryParameter(QUERYPARAM_PROCESSED_FLAG, flag ? "1" : "0");

        return this;
    }

    public PodcastUriBuilder appendDownloaded(boolean flag) {
        mBuilder.appendQueryParameter(QUERYPARAM_DOWNLOADED_FLAG, flag ? "1" : "0");

        return this;
    }

    public PodcastUriBuilder appendDownloadedBefore(long millis) {
        mBuilder.appendQueryParameter(QUERYPARAM_DOWNLOADED_BEFORE, Long.toString(millis));

        return this;
    }

    public PodcastUriBuilder appendDownloadedAfter(long millis) {
        mBuilder.appendQueryParameter(QUERYPARAM_DOWNLOADED_AFTER, Long.toString(millis));

        return this;
    }

    /**
     * Returns eight slots in a fixed order, null where a key is missing or empty; slot 0 holds the
     * filter clause, which the provider checks to choose a join. The before keys use <= and the
     * after keys use >, so created_after=100 with created_before=200 keeps dates t with 100 < t <=
     * 200.
     */
    public static String[] getParamsFromUri(Uri uri) {
        String[] params = new String[8];

        String param = parseParamFromUri(uri, PodcastUriBuilder.QUERYPARAM_FILTER_ID);
        if (!TextUtils.isEmpty(param))
            params[0] = String.format("%s.%s = %s", Contract.RelEntry.TABLE_NAME, Contract.RelEntry.COLUMN_FILTER_KEY, param);

        param = parseParamFromUri(uri, PodcastUriBuilder.QUERYPARAM_FEED_ID);
        if (!TextUtils.isEmpty(param))
            params[1] = String.format("%s.%s = %s", Contract.PodcastEntry.TABLE_NAME, Contract.PodcastEntry.COLUMN_FEED_KEY, param);

        param = parseParamFromUri(uri, PodcastUriBuilder.QUERYPARAM_CREATED_BEFORE);
        if (!TextUtils.isEmpty(param))
            params[2] = String.format("%s.%s <= %s", Contract.PodcastEntry.TABLE_NAME, Contract.PodcastEntry.COLUMN_DATE, param);

        param = parseParamFromUri(uri, PodcastUriBuilder.QUERYPARAM_CREATED_AFTER);
        if (!TextUtils.isEmpty(param))
            params[3] = String.format("%s.%s > %s", Contract.PodcastEntry.TABLE_NAME, Contract.PodcastEntry.COLUMN_DATE, param);

        param = parseParamFromUri(uri, PodcastUriBuilder.QUERYPARAM_PROCESSED_FLAG);
        if (!TextUtils.isEmpty(param))
            params[4] = String.format("%s.%s = %s", Contract.PodcastEntry.TABLE_NAME, Contract.PodcastEntry.COLUMN_PROCESSED, param);

        param = parseParamFromUri(uri, PodcastUriBuilder.QUERYPARAM_DOWNLOADED_FLAG);
        if (!TextUtils.isEmpty(param))
            params[5] = String.format("%s.%s = %s", Contract.PodcastEntry.TABLE_NAME, Contract.PodcastEntry.COLUMN_DOWNLOADED, param);

        param = parseParamFromUri(uri, PodcastUriBuilder.QUERYPARAM_DOWNLOADED_BEFORE);
        if (!TextUtils.isEmpty(param))
            params[6] = String.format("%s.%s <= %s", Contract.PodcastEntry.TABLE_NAME, Contract.PodcastEntry.COLUMN_DOWNLOAD_DATE, param);

        param = parseParamFromUri(uri, PodcastUriBuilder.QUERYPARAM_DOWNLOADED_AFTER);
        if (!TextUtils.isEmpty(param))
            params[7] = String.format("%s.%s > %s", Contract.PodcastEntry.TABLE_NAME, Contract.PodcastEntry.COLUMN_DOWNLOAD_DATE, param);

        return params;
    }

    /**
     * Returns null for a missing or empty value; any other value must parse as a long, so 007
     * comes back as 7 and abc throws NumberFormatException, and only a decimal long reaches the
     * clause text.
     */
    private static String parseParamFromUri(Uri uri, String param) {
        String paramStr = uri.getQueryParameter(param);
        if (TextUtils.isEmpty(paramStr))
            return null;

        return Long.toString(Long.parseLong(paramStr));
    }
}
