package ads.admob;

/**
 * Model class contain information of an album.
 * 
 */
public class Album {
	/**
	 * The album adapter shows name as the title and loads the cover from coverPath.
	 */
	private String name;
	private String coverPath;
	/**
	 * The number shown in parentheses after the title.
	 */
	private int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
