/*
 * Shows the vault's photos in a three-column grid and lets the user add photos, select them,
 * delete them or move them out. The work runs in three AsyncTask subclasses on the fragment's
 * executor. LoadTask reads every path, while DeleteTask and UnlockTask act on the adapter's
 * selected positions. Each task opens the shared progress dialog, builds a new path list off the
 * main thread, and hands it to the adapter in onFinished on the main thread. Edit mode is kept as
 * the add button's visibility: visible means browsing and invisible means selecting. The views
 * must exist before any task finishes, so setupViews runs before the first load.
 */
package ads.admob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivanix.photo.vault.four.R;
import com.brivanix.photo.vault.photovault.activity.ImageGalleryActivity;
import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.brivanix.photo.vault.photovault.activity.SettingActivity;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeFragment extends Fragment {

    /**
     * A type with no methods; the fragment only stores the one given to setListener.
     */
    static public interface HomeListener {}
    /**
     * Base of the three background tasks. It holds the fragment so a task can reach its adapter,
     * its context and the shared progressDialog field. Each subclass's doInBackground returns a
     * List<String> of paths, which onPostExecute passes on to onFinished.
     */
    static public abstract class PhotoTask extends AsyncTask {

        /**
         * Tasks read and write host.progressDialog directly, so one dialog field is shared by
         * every task that is running.
         */
        protected HomeFragment host;

        public PhotoTask(HomeFragment host) {
            this.host = host;
        }

        @Override
        protected void onPreExecute() {
            // A task that starts while another's dialog shows keeps that one, so the first task
            // to finish dismisses the only dialog.
            if (host.progressDialog != null && host.progressDialog.isShowing()) {
                return;
            }
            // Support Fragment.getResources throws IllegalStateException when the fragment is not
            // attached to a context; the error is logged and the task still runs, just without a
            // dialog.
            try {
                Resources resources = host.getResources();
                host.progressDialog = ProgressDialog.show(host.context, resources.getString(R.string.progress_dlg_title), resources.getString(R.string.progress_dlg_loading));
            } catch (IllegalStateException ex) {
                Crashlytics.logException(ex);
            }
        }

        /**
         * Hook called on the executor thread with the new list before it is returned; the base
         * version does nothing.
         */
        public void onDataReady(List<String> newItems) {}

        @Override
        protected void onPostExecute(Object object) {
            // The cast holds because loadPhotos, deletePhotos and unlockPhotos each return a
            // List<String>.
            List<String> newItems = (List<String>)object;
            onFinished(newItems);
        }

        /**
         * Main-thread last step: it closes the dialog, then leaves selection mode so the grid
         * shows the new list with nothing checked.
         */
        protected void onFinished(List<String> newItems) {
            if (host.progressDialog != null && host.progressDialog.isShowing()) {
                host.progressDialog.dismiss();
                host.progressDialog = null;
            }
            View view = host.getView();
            // No view once the user has left the screen: there is no selection left to clear.
            if (view == null) {
                return;
            }
            View addButton = view.findViewById(R.id.add);
            // A hidden add button means edit mode is on, so toggleEditMode is used to restore the
            // add button, the toolbar and the menu icon along with clearing the selection. Outside
            // edit mode only the selection is reset.
            if (addButton.getVisibility() != View.VISIBLE) {
                host.toggleEditMode();
            } else {
                host.photoAdapter.setSelectionMode(false);
                host.photoAdapter.clearSelection();
                host.photoAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Replaces the adapter's list with every vault path; its onFinished does not call the base, so
     * selection and edit mode are left as they are.
     */
    static public class LoadTask extends PhotoTask {

        public LoadTask(HomeFragment host) {
            super(host);
        }

        /**
         * Runs on the executor thread and only reads; onFinished hands the list to the adapter on
         * the main thread and notifies it there.
         */
        protected List<String> loadPhotos(Void... params) {
            List<String> photos = PhotoFileManager.loadAll(host.context);
            onDataReady(photos);
            return photos;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Every call site passes new Void[0], so the varargs array really is a Void[] and the
            // cast holds.
            return loadPhotos((Void[])params);
        }

        @Override
        protected void onFinished(List<String> newItems) {
            // Same dismissal as the base class, repeated because this override does not call
            // super.
            if (host.progressDialog != null && host.progressDialog.isShowing()) {
                host.progressDialog.dismiss();
                host.progressDialog = null;
            }
            host.photoAdapter.setItems(newItems);
            host.photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes the photos at the adapter's selected positions. It does nothing and yields the
     * current list when nothing is selected.
     */
    static public class DeleteTask extends PhotoTask {

        public DeleteTask(HomeFragment host) {
            super(host);
        }

        protected List<String> deletePhotos(Void... params) {
            // Positions index the adapter's current list and are read here on the executor thread,
            // when the task runs, not when the dialog was confirmed.
            List<Integer> selectedPositions = host.photoAdapter.getSelectedPositions();
            if (!selectedPositions.isEmpty()) {
                List<String> photosToDelete = new ArrayList<>();
                for (int position : selectedPositions) {
                    // Positions past the end are skipped: with 4 items and selected positions [1,
                    // 5], only the item at 1 is gathered.
                    if (position < host.photoAdapter.getItems().size()) {
                        photosToDelete.add(host.photoAdapter.getItems().get(position));
                    }
                }
                List<String> deleted = PhotoFileManager.delete(photosToDelete);
                // Only the paths the file manager reports as deleted are left out, so files that
                // failed to delete stay in the grid. The adapter's own list is not touched here,
                // off the main thread; onFinished hands it the new one.
                List<String> newItems = new ArrayList<>(host.photoAdapter.getItems());
                // removeAll drops every equal entry, so if a path appears twice and is deleted,
                // both copies leave the list.
                newItems.removeAll(deleted);
                onDataReady(newItems);
                return newItems;
            }
            // With nothing selected, onFinished below sets the same list again.
            return host.photoAdapter.getItems();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deletePhotos((Void[])params);
        }

        @Override
        protected void onFinished(List<String> newItems) {
            // The new list is set before super.onFinished clears the selection and calls
            // notifyDataSetChanged, so that refresh already shows the trimmed grid.
            host.photoAdapter.setItems(newItems);
            super.onFinished(newItems);
        }
    }

    /**
     * Moves the selected photos out of the vault. It gathers them with the same bounds rule as
     * DeleteTask, then tells the activity once the grid is updated.
     */
    static public class UnlockTask extends PhotoTask {

        public UnlockTask(HomeFragment host) {
            super(host);
        }

        protected List<String> unlockPhotos(Void... params) {
            List<Integer> selectedPositions = host.photoAdapter.getSelectedPositions();
            if (!selectedPositions.isEmpty()) {
                List<String> photosToUnlock = new ArrayList<>();
                for (int position : selectedPositions) {
                    // Same bounds rule as in DeleteTask: a position at or past the list's size is
                    // ignored.
                    if (position < host.photoAdapter.getItems().size()) {
                        photosToUnlock.add(host.photoAdapter.getItems().get(position));
                    }
                }
                // Only paths moveOut reports as moved are left out of the new list.
                List<String> unlocked = PhotoFileManager.moveOut(host.context, photosToUnlock);
                List<String> newItems = new ArrayList<>(host.photoAdapter.getItems());
                newItems.removeAll(unlocked);
                onDataReady(newItems);
                return newItems;
            }
            // With nothing selected, the current list comes back unchanged and onFinished sets it
            // again.
            return host.photoAdapter.getItems();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return unlockPhotos((Void[])params);
        }

        @Override
        protected void onFinished(List<String> newItems) {
            // Like DeleteTask, it hands the new list to the adapter on the main thread.
            host.photoAdapter.setItems(newItems);
            super.onFinished(newItems);
            PhotoVaultActivity vaultActivity = (PhotoVaultActivity) host.getActivity();
            // Message 2 to the activity's handler follows a change in vault contents; the activity
            // must be a PhotoVaultActivity or this cast throws. Once the user has left, there is
            // no activity to tell.
            if (vaultActivity != null) {
                vaultActivity.handler.sendEmptyMessage(2);
            }
        }

    }

    /**
     * Starts as the empty list handed to the adapter in setupViews; later lists reach the adapter
     * through setItems, not through this field.
     */
    private List<String> items;
    /**
     * Taken from the "flag" argument in onActivityCreated.
     */
    private int flag = 0;
    private PhotoListAdapter photoAdapter;
    private GridLayoutManager gridLayoutManager = null;
    /**
     * Set in onAttach; tasks use it for the progress dialog and the file operations, and
     * setupViews uses it for preferences.
     */
    private Context context;
    private Activity activity;
    /**
     * All three task kinds share this pool of three threads, so a load, a delete and a move out
     * can run at the same time; each only reads the adapter there and sets its list on the main
     * thread. The pool is shut down with the fragment.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);


    private View rootView;
    private RecyclerView photoGrid;
    private Handler handler = new Handler();
    /**
     * At most one dialog is held. PhotoTask.onPreExecute sets it, and onFinished or onStop
     * dismisses it and sets the field back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onCreateOptionsMenu; toggleEditMode swaps its icon, so the menu must exist before
     * edit mode is toggled.
     */
    private MenuItem editMenuItem;

    private ImageView displayImage;
    private LinearLayout displayLayout;

    private HomeListener listener;

    public void setListener(HomeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment's onCreateOptionsMenu and onOptionsItemSelected are called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_home, viewGroup, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // The arguments must hold an Integer under "flag": a missing entry throws
        // NullPointerException on unboxing, and any other type throws ClassCastException.
        this.flag = (int) this.getArguments().get("flag");
        // Order matters: setupViews creates photoAdapter, which the load task and the button
        // handlers both use.
        setupViews();
        loadImages();
        setupButtons();
    }

    private void setupButtons() {
        FloatingActionButton addButton = (FloatingActionButton) rootView.findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 111 is the one onActivityResult acts on.
                startActivityForResult(new Intent(view.getContext(), ImageGalleryActivity.class), 111);
            }
        });
        rootView.findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<Integer, Boolean> map = photoAdapter.getCheckedMap();
                boolean selected = true;
                // Everything counts as selected only when the checked map has an entry for each
                // item and all of them are true; then a tap clears the selection, and otherwise it
                // selects all. With 3 items, {0:true, 1:true} selects all, while {0:true, 1:true,
                // 2:true} clears.
                if (photoAdapter.getItemCount() == map.size()) {
                    boolean all = true;
                    for (Map.Entry<Integer, Boolean> item : map.entrySet()) {
                        if (!item.getValue()) {
                            all = false;
                            break;
                        }
                    }
                    selected = !all;
                }

                if (selected) {
                    photoAdapter.selectAll();
                } else {
                    photoAdapter.clearSelection();
                }
                photoAdapter.notifyDataSetChanged();
            }
        });
        rootView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Integer> selectedPositions = photoAdapter.getSelectedPositions();
                // A tap with nothing selected shows no dialog and does nothing.
                if (!selectedPositions.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.DialogStyle);
                    builder.setTitle(R.string.delete).setMessage(R.string.delete_alert);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The task reads the selection again when it runs on the executor, so
                            // the list read above only gates the dialog.
                            new DeleteTask(HomeFragment.this).executeOnExecutor(executor, new Void[0]);
                        }
                    });
                    builder.show();
                }
            }
        });
        rootView.findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Integer> selectedPositions = photoAdapter.getSelectedPositions();
                if (!selectedPositions.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.DialogStyle);
                    builder.setTitle(R.string.move_out).setMessage(R.string.move_out_multi);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Runs like the delete path: the selection is read again inside
                            // UnlockTask.
                            new UnlockTask(HomeFragment.this).executeOnExecutor(executor, new Void[0]);
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    private void loadImages() {
        // refreshImages starts the same load for callers outside the fragment.
        new LoadTask(HomeFragment.this).executeOnExecutor(executor, new Void[0]);
    }

    private void setupViews() {
        // An immutable empty list; the grid stays empty until LoadTask's onFinished calls
        // setItems.
        items = Collections.emptyList();

        photoGrid = (RecyclerView) rootView.findViewById(R.id.child_grid);
        gridLayoutManager = new GridLayoutManager(this.context, 3);
        photoGrid.setLayoutManager(gridLayoutManager);
        photoAdapter = new PhotoListAdapter(this, items);
        photoAdapter.setSelectionMode(false);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setItemAnimator(new DefaultItemAnimator());

        displayLayout = (LinearLayout) rootView.findViewById(R.id.display_layout);
        // The "display_warring" preference defaults to true, so the layout shows until its image
        // is tapped once. That tap stores false, and every later setupViews hides the layout at
        // once.
        if(PrefsHelper.getInstance(this.context).getBoolean("display_warring", true)) {
            displayImage = (ImageView) rootView.findViewById(R.id.imgv_display);
            displayImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayLayout.setVisibility(View.GONE);
                    PrefsHelper.getInstance(HomeFragment.this.context).putBoolean("display_warring", false);
                }
            });
        }else{
            displayLayout.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.iv_recommand_app_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the click, then opens the store page only when the package is not already
                // installed; the same package and tag strings go to both calls.
                AnalyticsTracker.getInstance(getActivity()).logProperty("推荐Applock", "点击");
                if (!AppInstallHelper.isAppInstalled(v.getContext(), "com.brivanix.app.lock.advance.applock", "four_photo_vault_recommend")) {
                    AppInstallHelper.openAppStore(v.getContext(), "com.brivanix.app.lock.advance.applock", "four_photo_vault_recommend");
                }
            }
        });
        rootView.findViewById(R.id.iv_recommand_video_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check-then-open flow as the button above, for another package.
                AnalyticsTracker.getInstance(getActivity()).logProperty("推荐video", "点击");
                if (!AppInstallHelper.isAppInstalled(v.getContext(), "com.brivanix.video.vault.one", "four_photo_vault_recommend")) {
                    AppInstallHelper.openAppStore(v.getContext(), "com.brivanix.video.vault.one", "four_photo_vault_recommend");
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflates the same menu resource through the activity's inflater, not the one passed in.
        MenuInflater miflater = activity.getMenuInflater();
        miflater.inflate(R.menu.menu_photo_vault, menu);
        // Kept so toggleEditMode can switch the icon between edit and check.
        editMenuItem = menu.findItem(R.id.action_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case  android.R.id.home:
                activity.finish();
                break;
            case R.id.action_edit:
                toggleEditMode();
                break;
            case R.id.action_setting: {
                Intent intent = new Intent(context, SettingActivity.class);
                startActivityForResult(intent, 11);
            }
                break;
        }
        // Returns true for every item, known or not, so each selection is reported as handled
        // here.
        return true;
    }

    /**
     * The toolbar takes the add button's old visibility before the add button changes, so the two
     * swap. Browsing (add VISIBLE) turns the toolbar VISIBLE, hides the add button and turns
     * selection on. Editing turns the toolbar INVISIBLE, shows the add button, and turns selection
     * off and clears it.
     */
    private void toggleEditMode() {
        View addButton = rootView.findViewById(R.id.add);
        View toolbarContainer = rootView.findViewById(R.id.toolbar_menu_container);
        toolbarContainer.setVisibility(addButton.getVisibility());
        if (addButton.getVisibility() == View.VISIBLE) {
            addButton.setVisibility(View.INVISIBLE);
            editMenuItem.setIcon(R.drawable.ic_check_24dp);
            photoAdapter.setSelectionMode(true);
        } else {
            addButton.setVisibility(View.VISIBLE);
            editMenuItem.setIcon(R.drawable.ic_mode_edit_24dp);
            photoAdapter.setSelectionMode(false);
            photoAdapter.clearSelection();
        }
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // The dialog is closed when the screen stops; a task that finishes later finds the field
        // null and skips its own dismissal.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued and running tasks finish but accepts no new ones; executeOnExecutor
        // on this pool after this throws RejectedExecutionException.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 111 is acted on.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 111 : {
                    // With data, the gallery returns an "action" and a photo path. That path is
                    // selected so the delete or unlock task, which works from selected positions,
                    // acts on it. Any other action does nothing.
                    if (data != null) {
                        String action = data.getStringExtra("action");
                        String photoPath = data.getStringExtra("data");
                        if ("delete".equals(action)) {
                            photoAdapter.selectItem(photoPath);
                            new DeleteTask(this).executeOnExecutor(executor, new Void[0]);
                        } else if ("unlock".equals(action)) {
                            photoAdapter.selectItem(photoPath);
                            new UnlockTask(this).executeOnExecutor(executor, new Void[0]);
                        }
                    } else {
                        // With no data, the grid is reloaded and the activity gets message 2.
                        new LoadTask(HomeFragment.this).executeOnExecutor(executor, new Void[0]);
                        PhotoVaultActivity vaultActivity = (PhotoVaultActivity) getActivity();
                        // The message is sent as soon as the reload is queued, not after it ends.
                        vaultActivity.handler.sendEmptyMessage(2);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void refreshImages() {
        new LoadTask(HomeFragment.this).executeOnExecutor(executor, new Void[0]);
    }
}
