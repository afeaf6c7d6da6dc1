/*
 * Pages through photo file paths and shows each one full size in a zoomable PhotoView that Glide
 * loads. instantiateItem inflates a new page for a position, adds it to the pager's container and
 * returns the page itself as its key. isViewFromObject matches that key by identity, and
 * destroyItem removes the same view when the pager drops the page.
 */
package ads.admob;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivanix.photo.vault.four.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

/**
 * Pager adapter showing full-size photos in a PhotoView
 * @see android.support.v4.view.PagerAdapter
 *
 */
public class PhotoPagerAdapter extends PagerAdapter {

	private Activity activity;
	private List<String> paths;
	private LayoutInflater inflater;
	private Map<String, String> cache = new HashMap<>();

	/**
	 * @param activity
	 *            the host activity
	 * @param paths
	 *            the photo file paths to show
	 */
	public PhotoPagerAdapter(Activity activity, List<String> paths) {
		super();
		this.activity = activity;
		this.paths = paths;

		this.inflater = activity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		// The page count reads the list directly, so the pager sees changes to paths only after
		// notifyDataSetChanged.
		return paths.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.item_vp_activity_big_pic, container, false);

		PhotoView imageView = (PhotoView) layout
				.findViewById(R.id.pv_item_vp_activity_big_pic);

		// Decoded results are cached on disk but not in memory, and a failed load shows
		// R.mipmap.lock_white.
		Glide.with(activity).load(paths.get(position)).error(R.mipmap.lock_white)
				.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT)
				.into(imageView);

		//detach the page if attached, then add it to the container
		container.removeView(layout);
		container.addView(layout);

		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
