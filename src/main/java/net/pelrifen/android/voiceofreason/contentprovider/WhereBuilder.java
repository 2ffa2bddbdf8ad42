/*
 * Builds a raw SQL where clause for podcasts whose download date is above 0 and at or before a
 * millisecond time; the Date overload passes date.getTime() to the long one.
 */
package net.pelrifen.android.voiceofreason.contentprovider;

import java.util.Date;

public class WhereBuilder {

    public static String podcastsDownloadedBefore(Date date) {
        return podcastsDownloadedBefore(date.getTime());
    }

    public static String podcastsDownloadedBefore(long millis) {
        return String.format("%s.%s > 0 AND %s.%s <= %s",
                Contract.PodcastEntry.TABLE_NAME,
                Contract.PodcastEntry.COLUMN_DOWNLOAD_DATE,
                Contract.PodcastEntry.TABLE_NAME,
                Contract.PodcastEntry.COLUMN_DOWNLOAD_DATE,
                Long.toString(millis)
        );
    }
}
