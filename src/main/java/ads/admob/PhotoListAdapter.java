package ads.admob;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
 * This class extends RecyclerView.Adapter management photo file data, including normal photos 
 * and Ad images, it contains photo data file path List<string> properties, it contain current fragment property
 * and Layoutinflter property.
 * @see  RecyclerView.Adapter
 *
 */
public class PhotoListAdapter extends RecyclerView.Adapter {
	/**
	 * it is to store current data source about photo file path property
	 */
	private List<String> items;
	/**
	 * it is to indicat current service fragment about PhotoListAdapter property
	 */
	private HomeFragment fragment;
	/**
	 *  it is to read layout file instance property
	 */
	private LayoutInflater inflater;
	/**
	 * selection state by position
	 */
	private HashMap<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();
	/**
	 * it is indicate current grid view is user selected mode or not
	 */
	private boolean selectionMode;

	/**
	 * a constructor method only for current class, and do some initialized jobs
	 * 
	 * @param fragment
	 *            instance for current fragment host pageview property
	 * @param items
	 *            the data source for grid view item, which contains each item
	 *            photo file path
	 */
	public PhotoListAdapter(HomeFragment fragment, List<String> items) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(this.fragment.getActivity());
		// The list is kept as given, so a removeItem call also changes the caller's list.
		this.items = items;
		// Selection mode starts on, so a tap toggles selection until setSelectionMode(false) is
		// called.
		selectionMode = true;
	}

	/** 
	 * it is to inflate a holder for an item view
	 * @param parent
	 *        the container which will contains item view 
	 * @param viewType
	 *        the view type of item aslo be with Item view     
	 */
	public PhotoListHolder createHolder(ViewGroup parent, int viewType) {
		// All view types inflate the same layout; viewType only decides what bindHolder wires up.
		return new PhotoListHolder(inflater.inflate(
				R.layout.item_gallery_normal, parent, false), viewType);
	}

	/**
	 * it is to judge current item view look like: normal photo item view like ,or vendor's ad view
	 * @param position
	 *        it is to assign a value to judge current item view position in whole list
	 */
	@Override
	public int getItemViewType(int position) {
		// Entries "ad" and "admob" are markers, not file paths; anything else is treated as a
		// photo.
		String entity = items.get(position);
		if (entity.equals("ad")) {
			//ad item
			return 1;
		}
		if (entity.equals("admob")) {
			//admob item
			return 2;
		}
		//fix item view type value is zero  for normal photo grid item
		return 0;
	}

	// replace items
	public void setItems(List<String> items) {
		// Replaces the list reference and drops the selection, whose positions belong to the old
		// list; nothing is notified.
		this.items = items;
		checkedMap.clear();
	}

	/**
	 * This method is for removing a photo file path from the list
	 * @param id
	 *        the path to remove
	 * @return the removed position, or -1 if it was not found
	 */
	public int removeItem(String id) {
		// Removes only the first match; the selections after it move up with their items.
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).equals(id)) {
				// found it
				items.remove(i);
				checkedMap.remove(i);
				for (int k = i + 1; k <= items.size(); k++) {
					if (checkedMap.containsKey(k)) {
						checkedMap.put(k - 1, checkedMap.remove(k));
					}
				}
				return i;
			}
		}
		return -1;
	}

	/**
	 * It is for removing included photo file item view from table list
	 * @param ids
	 *        the paths to remove
	 */
	public void removeItems(List<String> ids) {
		// Each path is looked up again after earlier removals, so the order of the ids does not
		// matter; paths that are not found are ignored.
		for (String id : ids) {
			removeItem(id);
		}
	}

	//binds the holder views depending on the item type
	public void bindHolder( final PhotoListHolder holder, 
			final int position) {
		// The type decides which views are bound: photos get image, click and check state, "ad"
		// gets a click on the badge, and "admob" gets nothing.
		int itemViewType = getItemViewType(position);
		String entity = items.get(position);

		if (itemViewType == 0) {
			// that is to do normal item view engingeering job here
			holder.image.setTag(R.id.childe_adapter_image_view_id, entity);
			// The memory cache is skipped and the disk cache is kept.
			Glide.with(fragment).load(entity).skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.image);
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (selectionMode) {
						boolean status = !v.isSelected();
						v.setSelected(status);
						if (status) {
							holder.checkBox.setVisibility(View.VISIBLE);
						} else {
							holder.checkBox.setVisibility(View.INVISIBLE);
						}
						// save selection state
						checkedMap.put(position, status);
					} else {
						// launch activity to view original image
						Context context = v.getContext();
						Intent intent = new Intent(context,
								ShowImageActivity.class);
						Bundle bundle = new Bundle();
						// This cast needs items to be an ArrayList; any other List type throws
						// ClassCastException here.
						bundle.putStringArrayList("entities",
								(ArrayList<String>) items);
						bundle.putString(
								"entity",
								(String) v.getTag(R.id.childe_adapter_image_view_id));
						intent.putExtras(bundle);
						// Started from the fragment so the result with request code 111 comes back
						// to it.
						fragment.startActivityForResult(intent, 111);
					}

				}
			});

			// set checkbox status if it is currently selected
			boolean isChecked = checkedMap.containsKey(position) ? checkedMap
					.get(position) : false;
			// Restored on each bind so a recycled holder does not keep the old check mark.
			holder.image.setSelected(isChecked);
			// set the view is visible or invisible
			if (holder.image.isSelected()) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.INVISIBLE);
			}
		} else if (itemViewType == 1) {
			// that is a ad view ,it is to handle ad view event controller here
			holder.adBadge.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is set again on every bind, which replaces the one left by a
					// previous binding.
					AdLauncher.open(v.getContext());
				}
			});
		}
	}

	// get items count
	@Override
	public int getItemCount() {
		// Unlike PhotoGridAdapter, a null list throws here.
		return this.items.size();
	}

	/**
	 * The method is to get current group view selected positions
	 */
	public List<Integer> getSelectedPositions() {
		List<Integer> result = new ArrayList<Integer>();
		// Positions come back in unspecified HashMap order and include only entries set to true.
		for (Map.Entry<Integer, Boolean> e : checkedMap.entrySet()) {
			if (e.getValue()) {
				result.add(e.getKey());
			}
		}

		return result;
	}

	/**
	 * Marks the item with the given path as selected
	 * @param s
	 *        the photo file path
	 */
	public void selectItem(String s) {
		// A path that is not in the list gives -1 and selects nothing.
		int position = items.indexOf(s);
		if (position != -1) {
			checkedMap.put(position, true);
		}
	}

	// get selection map
	public HashMap<Integer, Boolean> getCheckedMap() {
		// Returns the live map, so callers that change it change the adapter's selection.
		return checkedMap;
	}

	/**
	 * that is to handle for select all item mode
	 */
	public void selectAll() {
		// "ad" and "admob" entries are markers, not photos, so they are skipped.
		for (int i = 0; i < items.size(); i++) {
			if (!"ad".equals(items.get(i)) && !"admob".equals(items.get(i))) {
				checkedMap.put(i, true);
			}
		}
	}

	/**
	 * it is to clear the selection
	 */
	public void clearSelection() {
		// Views keep their current look until they are bound again.
		checkedMap.clear();
	}

	/**
	 * PhotoListHolder holds the view controls of an item
	 * @see RecyclerView.ViewHolder
	 */
	class PhotoListHolder extends RecyclerView.ViewHolder {

		public ImageView image;
		public ImageView checkBox;
		public ImageView adBadge;

		// A constructor for current class
		public PhotoListHolder(View itemView, int viewType) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.child_image);
			checkBox = (ImageView) itemView.findViewById(R.id.child_checkbox);
			// Looked up for every view type; a field is null if the layout lacks that view.
			adBadge = (ImageView) itemView.findViewById(R.id.imgv_ad);
		}
	}

	// It is to set whether user can select items in grid view
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}

	public List<String> getItems() {
		return items;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever creates PhotoListHolder.
		bindHolder((PhotoListHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
}
