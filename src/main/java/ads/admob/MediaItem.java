package ads.admob;

/**
 * Meta data of a media file.
 * 
 */
public class MediaItem {
	/**
	 * This parameter is for storing the media file time stamp
	 */
	public long timestamp;
	
	/**
	 * This parameter is for storing the media file name
	 */
	public String name;
	
	/**
	 * This parameter is for storing the path
	 */
	public String path;
}
