package ads.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivanix.photo.vault.four.R;
import com.brivanix.photo.vault.photovault.activity.ShowImageActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a adapter for grid view in fragment,and it extends
 * RecyclerView.Adapter
 * 
 * @see RecyclerView.Adapter
 */
public class PhotoGridAdapter extends RecyclerView.Adapter {
	/**
	 * the photo file paths to show
	 */
	private List<String> items;
	/**
	 * this is a fragment varible for adapte class
	 */
	private RecentPhotosFragment fragment;
	/**
	 * this is a LayoutInflater varibale for accelerating create layout file
	 */
	protected LayoutInflater inflater;
	/**
	 * selection state by position: whether the item view at that position is selected
	 */
	private HashMap<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();
	/**
	 * whether selection mode is on
	 */
	private boolean selectionMode;

	/**
	 * a constructor method for current service fragment, do some iniliazed work only
	 * @param fragment
	 *          a fragment property for indicating service object of current class
	 * @param items
	 *          a list of photo file paht for managing photo view or album overview
	 */
	public PhotoGridAdapter(RecentPhotosFragment fragment, List<String> items) {
		this.fragment = fragment;
		this.items = items;
		// Needs the fragment already attached; getActivity() is null before that and
		// LayoutInflater.from would fail.
		inflater = LayoutInflater.from(this.fragment.getActivity());
		// Selection mode starts on and has no setter here, so taps always toggle selection.
		selectionMode = true;
	}

	// It is to set  items
	public void setItems(List<String> items) {
		// Swaps the reference and drops the selection, whose positions belong to the old list;
		// nothing is notified.
		this.items = items;
		checkedMap.clear();
	}

	// It is to get selected items map
	public HashMap<Integer, Boolean> getCheckedMap() {
		return checkedMap;
	}

	//selects all items that are not ads
	public void selectAll() {
		// Only "ad" markers are excluded; every other entry is marked by its index.
		for (int i = 0; i < items.size(); i++) {
			if (!"ad".equals(items.get(i))) {
				checkedMap.put(i, true);
			}
		}
	}

	public void clearSelection() {
		// Views on screen keep their check marks until rebound.
		checkedMap.clear();
	}

	// returns the positions of the selected items
	public List<Integer> getSelectedPositions() {
		List<Integer> result = new ArrayList<Integer>();
		// The order of the result is unspecified, and false entries are left out.
		for (Map.Entry<Integer, Boolean> e : checkedMap.entrySet()) {
			if (e.getValue()) {
				result.add(e.getKey());
			}
		}

		return result;
	}

	/**
	 * it is for removing a photo file path from the items
	 * @param id
	 *    the path to remove
	 * @return the removed position, or -1 if it was not found
	 */
	public int removeItem(String id) {
		// Removes only the first equal path; the selection map is not shifted after the removal.
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).equals(id)) {
				items.remove(i);
				return i;
			}
		}
		return -1;
	}

	// That is to  remove a itmes from item source
	public void removeItems(List<String> ids) {
		// Paths that are not found are skipped silently.
		for (String id : ids) {
			removeItem(id);
		}
	}

	/**
	 * It is for accelerating inflate a item view to createHolder
	 * @param parent
	 *        a ViewGroup used of current class for allocating layout file
	 * @param viewType 
	 * 		   the view type of the item
	 */
	public PhotoGridHolder createHolder(ViewGroup parent, int viewType) {
		// A single layout is used for every view type.
		return new PhotoGridHolder(inflater.inflate(
				R.layout.grid_child_item, parent, false));
	}

	/**
	 * It is for binding holder view style change into cell row view
	 * @param holder
	 *        a param with inner class PhotoGridHolder
	 */
	public void bindHolder(PhotoGridHolder holder, final int position) {
		final String entity = items.get(position);
		// The tag carries the path for the click handler, so the click acts on what this holder
		// currently shows.
		holder.image.setTag(R.id.childe_adapter_image_view_id, entity);

		// load the photo into the cell

		Glide.with(fragment).load(entity)
				.placeholder(R.mipmap.lock_white)
				.error(R.mipmap.dialog_ad_imgv)
				.skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(holder.image);
		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectionMode) {
					boolean status = !v.isSelected();
					v.setSelected(status);
					if (status) {
						holder.checkBox
								.setVisibility(View.VISIBLE);
					} else {
						holder.checkBox
								.setVisibility(View.INVISIBLE);
					}

					// save selection state
					checkedMap.put(position, status);
				} else {
					// launch activity to view original image
					Context context = v.getContext();
					Intent intent = new Intent(context,
							ShowImageActivity.class);
					intent.putExtra(
							"data",
							(String) v.getTag(R.id.childe_adapter_image_view_id));
					// A non-Activity context cannot start for a result, so the click does nothing.
					if (context instanceof Activity) {
						((Activity) context).startActivityForResult(intent,
								0);
					}
				}

			}
		});

		// set checkbox status if it is currently selected
		boolean isChecked = checkedMap.containsKey(position) ? checkedMap
				.get(position) : false;
		// Reapplied on each bind to clear state left on a recycled holder.
		holder.image.setSelected(isChecked);
		// set the view is visible or invisible
		if (holder.image.isSelected()) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.INVISIBLE);
		}

	}

	// the number of photo paths
	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return (items != null) ? items.size() : 0;
	}

	/**
	 * PhotoGridHolder holds the image view and the checkbox view of a cell,
	 * and checkbox is to dsiplay when it is selected or unselected
	 * 
	 * @see RecyclerView.ViewHolder
	 * @see PhotoGridAdapter#bindHolder
	 */
	class PhotoGridHolder extends RecyclerView.ViewHolder {

		public ImageView image;
		public ImageView checkBox;

		/**
		 * A constructor method for inner class PhotoGridHolder to do
		 * some necessary initialized jobs
		 * @param itemView
		 * 	      it is  current class host container view for item
		 */
		public PhotoGridHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.child_image);
			checkBox = (ImageView) itemView.findViewById(R.id.child_checkbox);
		}
	}

	/**
	 *Returns the photo file path list
	 */
	public List<String> getItems() {
		return items;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createHolder only returns PhotoGridHolder.
		bindHolder((PhotoGridHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
}
