package ads.admob;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.photo.vault.four.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Grid adapter showing albums, each with a cover image and a title with the
 * photo count.
 *
 */
public class AlbumGridAdapter extends BaseAdapter {
	//the albums to show
	private List<Album> albums;
	//the  content from activity context 
	private Activity activity;
	private GridView gridView;
	protected LayoutInflater inflater;

	// get total source data count
	@Override
	public int getCount() {
		// A null list shows as an empty grid.
		return (albums != null) ? albums.size() : 0;
	}

	// get item with position
	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	// get photo group item id
	@Override
	public long getItemId(int position) {
		return position;
	}

	 /**
	  *A constructor method for current data source class
	  * @param activity 
	  *          This parameter is the activity context
	  * @param albums
	  *          This parameter is for indicate photo grouping meta data source
	  * @param gridView
	  *        the grid view this adapter is used for
	  */
	public AlbumGridAdapter(Activity activity, List<Album> albums,
			GridView gridView) {
		this.activity = activity;
		this.albums = albums;
		this.gridView = gridView;
		this.inflater = LayoutInflater.from(activity);
	}

	// that is it is to get view with cell
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//the album for this cell
		Album album = albums.get(position);
		
		// This value is what gets passed to the image loader for the cover.
		final String coverPath = album.getCoverPath();
		AlbumItemHolder holder;
		if (convertView == null) {
			holder = new AlbumItemHolder();
			// Inflated without a parent, so the root's layout params are ignored.
			convertView = inflater.inflate(R.layout.grid_group_item, null);
			holder.cover = (ImageView) convertView
					.findViewById(R.id.group_image);
			holder.title = (TextView) convertView
					.findViewById(R.id.group_title);
			convertView.setTag(holder);
		} else {
			holder = (AlbumItemHolder) convertView.getTag();
		}

		// The title is formatted as "%s (%s)": for example, name "Trips" and count 12 give
		// "Trips (12)".
		holder.title.setText(String.format("%s (%s)", album.getName(),
				album.getCount()));

		// load the cover image into the cell
		Glide.with(activity).load(coverPath)
				.placeholder(R.mipmap.lock_white)
				.error(R.mipmap.lock_white)
				.into(holder.cover);
		// The cell is returned with the title and cover request already set for this position.
		return convertView;
	}

	// AlbumItemHolder caches the child views of a cell
	public static class AlbumItemHolder {
		public ImageView cover;
		public TextView title;
	}
}
