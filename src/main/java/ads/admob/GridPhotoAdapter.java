package ads.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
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
 * Grid adapter for photo file paths. It binds each photo into a grid cell,
 * lets the user select/deselect photos, or opens the original photo when
 * selection mode is off. Entries equal to "ad" open an ad when clicked.
 */
public class GridPhotoAdapter extends BaseAdapter {
	/**
	 * it is for storing photo file path list
	 */
	private List<String> images;
	/**
	 * it is for resouce context activity
	 */
	private Activity activity;
	/**
	 * it is for holing grid view controller parameter
	 */
	private GridView gridView;
	/**
	 * it is for handling layout file inflater
	 */
	protected LayoutInflater inflater;
	/**
	 * it is for store selected photo file map,that key is indicate photo file
	 * in grid view position,where value is about select status
	 */
	private HashMap<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();
	/**
	 * it is with a bool value indicate grid host view select mode status
	 */
	private boolean selectionMode;

	/**
	 * constructor for current class only, do some initialize jobs, and declare
	 * important properties
	 * 
	 * @param activity
	 *            current class host activity
	 * @param entries 
	 * 			      this is photo file path list for grid view binding data
	 * @param gridView
	 * 		    the grid view this adapter is used for
	 */
	public GridPhotoAdapter(Activity activity, List<String> entries,
			GridView gridView) {
		// The list is kept as given, not copied, so changes made by the caller show up on the next
		// redraw.
		this.images = entries;
		this.activity = activity;
		this.gridView = gridView;
		inflater = LayoutInflater.from(this.activity);
		// Selection mode starts on, so a tap toggles selection rather than opening the photo.
		selectionMode = true;
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty grid instead of throwing.
		return (images != null) ? images.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Ad entries get type 0 and photos type 1, but getViewTypeCount is not overridden, so
		// every cell is recycled from the same pool.
		return "ad".equals(images.get(position)) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//that is to get data source item string
		final String entity = images.get(position);
		//reuse the holder of a recycled cell if there is one
		GridItemHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the grid cell layout's own layout params are not
			// applied.
			convertView = inflater.inflate(R.layout.grid_child_item, null);
			holder = new GridItemHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.child_image);
			holder.checkBox = (ImageView) convertView.findViewById(R.id.child_checkbox);
			//keep the holder on the view so it can be reused
			convertView.setTag(holder);
		} else {
			// A recycled cell always carries the holder set when it was first inflated.
			holder = (GridItemHolder) convertView.getTag();
		}

		//current loading photo file path
		holder.image.setTag(R.id.childe_adapter_image_view_id, entity);

		//that is to get photo file into image view cotrol
		Glide.with(activity).load(entity).placeholder(R.mipmap.lock_white)
				.error(R.mipmap.dialog_ad_imgv).skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.image);
		//that is to set image click event handler,especially for view original photo or
		// set select and unselect mode
		holder.image.setOnClickListener(new View.OnClickListener() {
			
			// The path is read from the view tag at click time, so a recycled cell acts on the
			// entry it shows now.
			@Override
			public void onClick(View v) {
				//an ad entry opens the ad instead
				if ("ad".equals(v.getTag(R.id.childe_adapter_image_view_id))) {
					AdLauncher.open(v.getContext());
					return;
				}
				 // Selection mode is never turned off within this class, so the branch that opens
				 // the photo is not reached from here.
				 if (selectionMode) {
					//toggle the selection of this photo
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
					Intent intent = new Intent(context, ShowImageActivity.class);
					intent.putExtra("data",
							(String) v.getTag(R.id.childe_adapter_image_view_id));
					// Only an Activity context can start an activity for a result; any other
					// context ignores the click.
					if (context instanceof Activity) {
						((Activity) context).startActivityForResult(intent, 0);
					}
				}
			}
		});

		// set checkbox status if it is currently selected
		boolean isChecked = checkedMap.containsKey(position) ? checkedMap
				.get(position) : false;
		// Restoring the state on every bind stops a recycled cell from showing the previous
		// entry's check mark.
		holder.image.setSelected(isChecked);
		// set the view is visible or invisible
		if (holder.image.isSelected()) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * It is to get selected positions from grid view
	 * 
	 * @return the positions whose photo is selected
	 */
	public List<Integer> getCheckedPositions() {
		List<Integer> result = new ArrayList<Integer>();
		// HashMap order is unspecified, so the positions come back in no particular order;
		// deselected entries are skipped.
		for (Map.Entry<Integer, Boolean> e : checkedMap.entrySet()) {
			if (e.getValue()) {
				result.add(e.getKey());
			}
		}

		return result;
	}

	/**
	 * GridItemHolder holds the child views of a grid cell
	 *
	 */
	public static class GridItemHolder {
		public ImageView image;
		public ImageView checkBox;
	}

	/**
	 * Returns the live selection map, so changes to it change the selection directly.
	 */
	public HashMap<Integer, Boolean> getCheckedMap() {
		return checkedMap;
	}

	public void selectAll() {
		// Marks every non-ad position; the views only change on the next redraw, since nothing
		// here notifies the grid.
		for (int i = 0; i < images.size(); i++) {
			if (!"ad".equals(images.get(i))) {
				checkedMap.put(i, true);
			}
		}

	}

	public void clearSelection() {
		// Clears only the stored state; cells on screen keep their look until they are bound
		// again.
		checkedMap.clear();
	}
}
