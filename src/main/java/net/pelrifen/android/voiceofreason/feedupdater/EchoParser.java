/*
 * Downloads an RSS-style podcast feed over HTTP and turns each item element into a Podcast.
 * fetchItems pulls the whole body as a string through getUrl and getUrlBytes, then parseItems
 * walks it with an XmlPullParser and fills one Podcast per item from its child elements. Text
 * values pass through getCleanNextText, descriptions also through cleanDescription, and dates
 * through parsePubDate. I/O, security and XML errors are logged rather than thrown, so those
 * failures still return a list, possibly empty or partial.
 */
package net.pelrifen.android.voiceofreason.feedupdater;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.pelrifen.android.voiceofreason.data.Feed;
import net.pelrifen.android.voiceofreason.data.Podcast;
import net.pelrifen.android.voiceofreason.utility.Helpers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EchoParser {

	private static final String TAG = EchoParser.class.getSimpleName();

	/**
	 * Feed of the latest fetchItems call, overwritten on each call.
	 */
	private Feed mFeed;

	public ArrayList<Podcast> fetchItems(Feed feed) {
		mFeed = feed;
		ArrayList<Podcast> items = new ArrayList<Podcast>();

		try {
			Log.d(TAG, "Fetching " + mFeed.getUrl() + "...");
			String xmlString = getUrl(mFeed.getUrl());
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xmlString));
			// Items are added as each closing item tag is read, so a parse error midway still
			// returns the items finished before it.
			parseItems(items, parser);
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "Failed to fetch items", e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Failed to parse items", e);
		}

		return items;
	}

	/*
	 * Network operations
	 */

	public byte[] getUrlBytes(String urlSpec) throws IOException {
		// Reads the whole response body into memory in 1024-byte chunks and returns null on any
		// status other than 200; the finally block disconnects on every exit.
		URL url = new URL(urlSpec);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// 60 * 1000 = 60 000 ms for connecting and for each read, so a stalled server ends the fetch.
		connection.setConnectTimeout(60 * 1000);
		connection.setReadTimeout(60 * 1000);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			int bytesRead;
			byte[] buffer = new byte[1024];
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}

			out.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	public String getUrl(String urlSpec) throws IOException {
		byte[] bytes = getUrlBytes(urlSpec);
		if (bytes == null) {
			// A non-200 response becomes an empty string, which the parser then gets as empty
			// input.
			return "";
		}
		// Decoded with the platform default charset.
		return new String(bytes);
	}

	/*
	 * XML parsing
	 */

	private void parseItems(ArrayList<Podcast> items, XmlPullParser parser)
			throws XmlPullParserException, IOException {

		int eventType = parser.next();
		// flagInsideItem limits field capture to children of an item, so channel-level title, link
		// and description are skipped; tag names are matched ignoring case.
		boolean flagInsideItem = false;
		Podcast item = new Podcast();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG
					&& parser.getName().equalsIgnoreCase("item")) {
				item = new Podcast();
				flagInsideItem = true;
			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equalsIgnoreCase("item")) {
				flagInsideItem = false;
				items.add(item);
			} else if (flagInsideItem && eventType == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if (tagName.equalsIgnoreCase("title")) {
					String txt = getCleanNextText(parser);
					item.setTitle(txt);
					item.setCleanTitle(txt);
				} else if (tagName.equalsIgnoreCase("link")) {
					item.setLink(getCleanNextText(parser));
				} else if (tagName.equalsIgnoreCase("description")) {
					String txt = getCleanNextText(parser);
					item.setDescription(txt);
					item.setCleanDescription(cleanDescription(txt));
				} else if (tagName.equalsIgnoreCase("author")) {
					item.setAuthor(getCleanNextText(parser));
				} else if (tagName.equalsIgnoreCase("guid")) {
					item.setGuid(getCleanNextText(parser));
				} else if (tagName.equalsIgnoreCase("enclosure")) {
					// Enclosure takes its url attribute rather than element text, so the parser is
					// not advanced here.
					String txt = parser.getAttributeValue(null, "url");
					item.setEnclosure(txt);
				} else if (tagName.equalsIgnoreCase("itunes:duration")) {
					item.setDuration(getCleanNextText(parser));
				} else if (tagName.equalsIgnoreCase("itunes:explicit")) {
					item.setExplicit(getCleanNextText(parser));
				} else if (tagName.equalsIgnoreCase("pubdate")) {
					String dateStr = getCleanNextText(parser);
					// The date stays null when the text does not match the Echo formatter.
					item.setDate(parsePubDate(dateStr));
				}
			}

			eventType = parser.next();
		}
	}

	private String getCleanNextText(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Trims, drops newlines, then collapses whitespace runs to one space: "  A\n  B " becomes
		// "A  B" after the first two steps and "A B" at the end.
		return safeNextText(parser).trim().replaceAll("\n", "")
				.replaceAll("\\s+", " ");
	}

	private String safeNextText(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String result = parser.nextText();
		// nextText normally leaves the parser on the element's end tag; if not, nextTag moves
		// there so the next() in parseItems resumes after this element.
		if (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.nextTag();
		}
		return result;
	}

	private static Date parsePubDate(String dateStr) {
		Date date = null;
		try {
			date = Helpers.getFormatterEcho().parse(dateStr);
		} catch (ParseException ignore) {
		}
		return date;
	}

	private static String cleanDescription(String description) {
		// Order matters: raw newlines are removed before paragraph ends become "\n", and tags are
		// stripped only after that, so line breaks come from </p> alone; "<p>Hi ,there</p> <p>Bye
		// .</p>" becomes "Hi,there\nBye.".
		return description
				.replace("<p></p>", "")
				.replaceAll("</p> <p>", "</p><p>")
				.replaceAll(" +", " ")
				.replaceAll(" ,", ",")
				.replaceAll(" \\.", ".")
				.replaceAll(" :", ":")
				.replace("\r\n", "")
				.replace("\n", "")
				.replaceAll("</p> ", "\n")
				.replaceAll("</p>", "\n")
				.replaceAll("&quot;", "\"")
				.replaceAll("<.*?>", "")
				.trim();
	}

}
