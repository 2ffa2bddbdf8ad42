/*
 * Holds one podcast episode's feed fields, raw and cleaned text, download state and owning feed
 * id, and carries them between Android components as a Parcelable. Processed and downloaded flags
 * are kept as 0/1 ints with both boolean and int setters, dates are Date objects that can also be
 * set from millisecond timestamps, and the local path is the handle for the downloaded file
 * through getFile and deleteFile.
 */
package net.pelrifen.android.voiceofreason.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;

import net.pelrifen.android.voiceofreason.utility.Helpers;

public class Podcast implements Parcelable {
	private static final String TAG = Podcast.class.getSimpleName();

	/**
	 * Default -1 holds until an id is set; mFeedId below starts the same way.
	 */
	private long mId = -1;
	private String mGuid = "";
	private Date mDate = new Date();
	private String mTitle = "", mCleanTitle = "";
	private String mDescription = "", mCleanDescription = "";
	private String mAuthor = "";
	private String mLink = "";
	private String mEnclosure = "";
	private String mLocalPath = "";
	private String mDuration = "";
	private String mExplicit = "";
	/**
	 * Flags are stored as ints; the boolean getters treat only 1 as true, so setProcessed(2) or
	 * setDownloaded(2) later read back as false.
	 */
	private int mProcessed = 0;
	private int mDownloaded = 0;
	/**
	 * Starts at the epoch (0 ms) until a download date is set.
	 */
	private Date mDownloadDate = new Date(0);  //epoch
	private long mFeedId = -1;

	public static final Creator<Podcast> CREATOR = new Creator<Podcast>() {
		@Override
		public Podcast createFromParcel(Parcel in) {
			return new Podcast(in);
		}

		@Override
		public Podcast[] newArray(int size) {
			return new Podcast[size];
		}
	};
	public Podcast() {}
	
	/**
	 * Fields are read in the same order writeToParcel writes them; both dates arrive as
	 * millisecond longs and are rebuilt as new Date objects.
	 */
	private Podcast(Parcel in){
		this.mId = in.readLong();
		this.mGuid = in.readString();
		this.mDate = new Date(in.readLong());
		this.mTitle = in.readString();
		this.mCleanTitle = in.readString();
		this.mDescription = in.readString();
		this.mCleanDescription = in.readString();
		this.mAuthor = in.readString();
		this.mLink = in.readString();
		this.mEnclosure = in.readString();
		this.mLocalPath = in.readString();
		this.mDuration = in.readString();
		this.mExplicit = in.readString();
		this.mProcessed = in.readInt();
		this.mDownloaded = in.readInt();
		this.mDownloadDate = new Date(in.readLong());
		this.mFeedId = in.readLong();
	}
	
	public long getId(){
		return this.mId;
	}
	public void setId(long id){
		this.mId = id;
	}

	public String getGuid(){
		return this.mGuid;
	}
	public void setGuid(String guid){
		this.mGuid = guid;
	}

	public String getTitle(){
		return this.mTitle;
	}
	public void setTitle(String title){
		this.mTitle = title;
	}

	public String getCleanTitle(){
		return this.mCleanTitle;
	}
	public void setCleanTitle(String cleanTitle){
		this.mCleanTitle = cleanTitle;
	}

	public String getDescription(){
		return this.mDescription;
	}
	public void setDescription(String description){
		this.mDescription = description;
	}

	public String getCleanDescription(){
		return this.mCleanDescription;
	}
	public void setCleanDescription(String cleanDescription){
		this.mCleanDescription = cleanDescription;
	}

	public String getLink(){
		return this.mLink;
	}
	public void setLink(String link){
		this.mLink = link;
	}

	public String getAuthor(){
		return this.mAuthor;
	}
	public void setAuthor(String author){
		this.mAuthor = author;
	}

	public String getEnclosure(){
		return this.mEnclosure;
	}
	public void setEnclosure(String enclosure){
		this.mEnclosure = enclosure;
	}

	public String getLocalPath(){
		return this.mLocalPath;
	}
	public void setLocalPath(String localPath){
		this.mLocalPath = localPath;
	}

	public String getDuration(){
		return this.mDuration;
	}
	public void setDuration(String duration){
		this.mDuration = duration;
	}

	public String getExplicit(){
		return this.mExplicit;
	}
	public void setExplicit(String explicit){
		this.mExplicit = explicit;
	}

	public Date getDate(){
		return this.mDate;
	}
	public void setDate(Date date){
		this.mDate = date;
	}
	/**
	 * Accepts milliseconds since the epoch.
	 */
	public void setDate(long timestamp){
		this.mDate = new Date(timestamp);
	}

	public boolean getProcessed(){
		return this.mProcessed == 1;
	}
	public void setProcessed(boolean processed){
		this.mProcessed = processed ? 1 : 0;
	}
	/**
	 * Stores the raw int without mapping it to 0 or 1.
	 */
	public void setProcessed(int processed){
		this.mProcessed = processed;
	}
	
	public boolean getDownloaded(){
		return this.mDownloaded == 1;
	}
	public void setDownloaded(boolean downloaded){
		this.mDownloaded = downloaded ? 1 : 0;
	}
	public void setDownloaded(int downloaded){
		this.mDownloaded = downloaded;
	}
	
	public Date getDownloadDate(){
		return this.mDownloadDate;
	}
	public void setDownloadDate(Date date){
		this.mDownloadDate = date;
	}
	public void setDownloadDate(long timestamp) {
		this.mDownloadDate = new Date(timestamp);
	}
	
	public long getFeedId(){
		return this.mFeedId;
	}
	public void setFeedId(long feedId){
		this.mFeedId = feedId;
	}
	
	/**
	 * Builds a new File from mLocalPath on each call; the path is not checked to exist.
	 */
	public File getFile() {
		return new File(mLocalPath);
	}
	
	/**
	 * Deletes whatever is at the local path by handing it to Helpers.deleteRecursively.
	 */
	public void deleteFile() {
		File file = getFile();
		Helpers.deleteRecursively(file);
	}

	@Override
	public String toString(){
		// Includes only the id, guid, dates, clean text, enclosure and local path; raw title,
		// description, author and flags are left out.
		return "PodcastItem [mId = "+mId+", mGuid = "+mGuid+", mDate = '"+mDate+"', mCleanTitle = '"+mCleanTitle+"', mCleanDescription = '"+mCleanDescription+"'"
				+ ", mEnclosure = '"+mEnclosure+"', mLocalPath = '"+mLocalPath+"', mDownloadDate = '"+mDownloadDate+"']";
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor; both dates are written via getTime, so
		// mDate and mDownloadDate must be non-null here.
		dest.writeLong(this.mId);
		dest.writeString(this.mGuid);
		dest.writeLong(this.mDate.getTime());
		dest.writeString(this.mTitle);
		dest.writeString(this.mCleanTitle);
		dest.writeString(this.mDescription);
		dest.writeString(this.mCleanDescription);
		dest.writeString(this.mAuthor);
		dest.writeString(this.mLink);
		dest.writeString(this.mEnclosure);
		dest.writeString(this.mLocalPath);
		dest.writeString(this.mDuration);
		dest.writeString(this.mExplicit);
		dest.writeInt(this.mProcessed);
		dest.writeInt(this.mDownloaded);
		dest.writeLong(this.mDownloadDate.getTime());
		dest.writeLong(this.mFeedId);
	}
}
