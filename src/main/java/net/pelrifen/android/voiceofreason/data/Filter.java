/*
 * Models a podcast filter: a group of keywords with an id, title and status, which decides whether
 * a podcast matches and can travel between Android components as a Parcelable. Keywords can be set
 * as a list or as one string joined by DELIMITER.
 */
package net.pelrifen.android.voiceofreason.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import net.pelrifen.android.voiceofreason.utility.Helpers;

public class Filter implements Parcelable {
	private static final String TAG = Filter.class.getSimpleName();

	/**
	 * Separator that setKeywords(String) splits on; String.split reads it as a regular expression.
	 */
	public static final String DELIMITER = "!6j8MpcQz3";

	public static final int STATUS_OUTDATED = 0;
	public static final int STATUS_UP_TO_DATE = 1;
	
	private long mId = -1;
	private String mTitle = "";
	private ArrayList<String> mKeywords = new ArrayList<String>();
	private int mStatus = STATUS_OUTDATED;
	
	public static final Creator<Filter> CREATOR = new Creator<Filter>() {

		@Override
		public Filter createFromParcel(Parcel in) {
			return new Filter(in);
		}

		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};
	public Filter() {}
	
	public Filter(long id){
		this.mId = id;
	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them; changing one side alone corrupts
	 * every later field.
	 */
	private Filter(Parcel in){
		this.mId = in.readLong();
		this.mTitle = in.readString();
		in.readStringList(this.mKeywords);
		this.mStatus = in.readInt();
	}
	
	public long getId(){
		return this.mId;
	}
	public void setId(long id){
		this.mId = id;
	}
	
	public String getTitle(){
		return this.mTitle;
	}
	public void setTitle(String title){
		this.mTitle = title;
	}

	public ArrayList<String> getKeywords(){
		return this.mKeywords;
	}
	public void setKeywords(ArrayList<String> keywords){
		this.mKeywords = keywords;
	}
	public void setKeywords(String kw){
		String[] keywords = kw.split(DELIMITER);
		this.mKeywords = new ArrayList<String>(Arrays.asList(keywords));
	}
	
	public int getStatus(){
		return this.mStatus;
	}
	public void setStatus(int status){
		this.mStatus = status;
	}
	
	/**
	 * A podcast matches only if every keyword, compared in lower case, occurs in its clean title
	 * or clean description; e.g. keywords [a, b] with a in the title and b in the description give
	 * 2 == 2, true. An empty keyword list gives 0 == 0, so it matches every podcast.
	 */
	public boolean checkPodcast(Podcast podcast){
		int numMatches = 0;
		String title = podcast.getCleanTitle().toLowerCase();
		String description = podcast.getCleanDescription().toLowerCase();
		for(String keyword : mKeywords) {
			String k = keyword.toLowerCase();
			if(title.contains(k) || description.contains(k)){
				numMatches++;
			}
		}
		return numMatches == mKeywords.size();
	}
	
	@Override
	public String toString(){
		return "Filter [ID = '"+mId+"'; keywords = '"+ Helpers.joinStrings("; ", mKeywords) +"'; status = "+ mStatus +"]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.mId);
		dest.writeString(this.mTitle);
		dest.writeStringList(this.mKeywords);
		dest.writeInt(this.mStatus);
	}
}
