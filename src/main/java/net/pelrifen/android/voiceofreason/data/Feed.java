package net.pelrifen.android.voiceofreason.data;

/**
 * One RSS feed: where it is fetched from and the folder its episodes are stored in.
 */
public class Feed {
	private static final String TAG = Feed.class.getSimpleName();

	/**
	 * -1 until the feed is stored in the database.
	 */
	private long mId = -1;
	private String mUrl = "";
	private String mTitle = "";
	private String mMainDir = "";

	public long getId(){
		return this.mId;
	}
	public void setId(long id){
		this.mId = id;
	}

	public String getUrl(){
		return this.mUrl;
	}
	public void setUrl(String url){
		this.mUrl = url;
	}

	public String getTitle(){
		return this.mTitle;
	}
	public void setTitle(String title){
		this.mTitle = title;
	}

	public String getMainDir(){
		return this.mMainDir;
	}
	public void setMainDir(String mainDir){
		this.mMainDir = mainDir;
	}
}
