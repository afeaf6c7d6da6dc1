/*
 * Shows photo paths in a two-column grid and lets the user lock the selected ones. Loading runs in
 * a LoadPathsTask on the fragment's own executor, while locking runs in an anonymous AsyncTask on
 * the shared pool. Both tasks show a progress dialog held in the one progressDialog field and hand
 * their result list to the adapter on the main thread. The lifecycle order matters: onAttach
 * stores the context, onCreateView stores the root view, and onActivityCreated builds the grid
 * before it starts the first load and wires the buttons.
 */
package ads.admob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.photo.vault.four.R;
import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Desc: shows recent photos in a grid; selected ones can be locked.
 *
 */
public class RecentPhotosFragment extends Fragment {
    /**
     * Set in onAttach; the load tasks use it for the dialog and for the PhotoFileManager calls.
     */
    private Context context;
    private Activity activity;
    /**
     * Starts as an immutable empty list handed to the adapter; later results reach the adapter
     * through setItems, not through this field.
     */
    private List<String> photoPaths;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private PhotoGridAdapter adapter;
    private ProgressDialog progressDialog;
    private View rootView;
    /**
     * The latest load started by startLoading, kept so that a new load or onDestroyView can cancel
     * it.
     */
    private LoadPathsTask loadTask;
    /**
     * Two worker threads for this fragment's own load tasks; each startLoading() queues a fresh
     * LoadPathsTask here. The pool is shut down with the fragment.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    public RecentPhotosFragment() {}

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // The adapter must exist before the load starts, since the load's result is handed to it;
        // the button listeners read it too.
        initRecycler();
        startLoading();

        setupClickListeners();
    }

    @Override
    public void onDestroyView() {
        // Cancelling only interrupts the background work; onPostExecute is then skipped, so the
        // loading dialog is dismissed here.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void setupClickListeners() {
        View selectAllButton = rootView.findViewById(R.id.select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: when every item has an entry in the checked map and all entries are
                // true, the selection is cleared; in any other case all items are selected.
                // Example: 3 items with the map {0: true, 1: true} give size 2, so all are
                // selected; a second click then finds 3 true entries and clears them.
                HashMap<Integer, Boolean> checkedMap = adapter.getCheckedMap();
                if (adapter.getItemCount() == checkedMap.size()) {
                    boolean allChecked = true;
                    for (Map.Entry<Integer, Boolean> entry : checkedMap.entrySet()) {
                        if (!entry.getValue()) {
                            allChecked = false;
                            break;
                        }
                    }
                    if (allChecked) {
                        adapter.clearSelection();
                    } else {
                        adapter.selectAll();
                    }
                } else {
                    adapter.selectAll();
                }
                // Redraws every cell so the check marks match the new selection.
                adapter.notifyDataSetChanged();
            }
        });

        View lockButton = rootView.findViewById(R.id.lock);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Integer> selectedPositions = adapter.getSelectedPositions();
                // With nothing selected, no task runs and no dialog is shown.
                if (selectedPositions.isEmpty()) {
                    return;
                }
                new AsyncTask<Void, Void, List<String>>() {
                    @Override
                    protected List<String> doInBackground(Void... voids) {
                        // The selection is read again inside the task; if it has become empty, the
                        // current items are returned unchanged.
                        List<Integer> selectedPositions = adapter.getSelectedPositions();
                        if (selectedPositions.isEmpty()) {
                            return adapter.getItems();
                        }
                        ArrayList<String> toLockPaths = new ArrayList<>();
                        for (Integer position : selectedPositions) {
                            // Positions past the end of the list are skipped. Example: with items
                            // [a, b, c], selection [0, 2] and lockPhotos returning [a], the new
                            // list is [b, c].
                            if (position < adapter.getItems().size()) {
                                toLockPaths.add(adapter.getItems().get(position));
                            }
                        }
                        List<String> lockedPaths = PhotoFileManager.lockPhotos(context, toLockPaths);
                        // Only paths the file manager reports as locked are left out; paths that
                        // failed to lock stay in the grid. onDataLoaded hands the new list to the
                        // adapter on the main thread.
                        List<String> newItems = new ArrayList<>(adapter.getItems());
                        newItems.removeAll(lockedPaths);
                        return newItems;
                    }

                    @Override
                    protected void onPreExecute() {
                        // The locking dialog is stored in the shared field, so both onDataLoaded
                        // and onDestroyView close this one.
                        Resources resources = getResources();
                        progressDialog = ProgressDialog.show(getActivity(),
                                resources.getString(R.string.progress_dlg_title), resources.getString(R.string.progress_dlg_locking));
                    }

                    @Override
                    protected void onPostExecute(List<String> paths) {
                        onDataLoaded(paths);
                    }

                    protected void onDataLoaded(List<String> paths) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            try{
                                // dismiss throws IllegalArgumentException when the dialog's window
                                // is already gone; the exception is logged and the field is still
                                // cleared.
                                progressDialog.dismiss();
                            }catch (IllegalArgumentException e){
                                Crashlytics.logException(e);
                            }

                            progressDialog = null;
                        }
                        adapter.setItems(paths);
                        // The selection is cleared after the items change, because the stored
                        // positions pointed into the old list.
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();
                        // The cast assumes the host is PhotoVaultActivity; message 1 goes to its
                        // handler after every lock run while the user is still on the screen.
                        PhotoVaultActivity activity = (PhotoVaultActivity) getActivity();
                        if (activity != null) {
                            activity.handler.sendEmptyMessage(1);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void startLoading() {
        // cancel(true) interrupts the old task, and a cancelled AsyncTask never calls
        // onPostExecute, so only the newest load fills the grid.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        loadTask = new LoadPathsTask(this);
        loadTask.executeOnExecutor(executor);
    }

    private void initRecycler() {
        photoPaths = Collections.emptyList();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.child_grid);
        gridLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new PhotoGridAdapter(this, photoPaths);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Lets the host refresh the grid; it works the same way as the first load.
     */
    public void reload() {
        startLoading();
    }

    /**
     * Static, so a task holds no implicit outer reference; the fragment is passed in, and its
     * private fields are read directly.
     */
    public static abstract class LoadTaskBase extends AsyncTask<Void,Void,List<String>> {
        protected RecentPhotosFragment fragment;

        public LoadTaskBase(RecentPhotosFragment fragment){
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            // A reload keeps the dialog of the load it cancels, and dismisses it when it is done.
            if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                return;
            }
            // fragment.getResources throws IllegalStateException once the fragment is detached;
            // the exception is logged and loading goes on without a dialog.
            try{
                Resources resources = fragment.getResources();
                fragment.progressDialog = ProgressDialog.show(fragment.context,
                        resources.getString(R.string.progress_dlg_title), resources.getString(R.string.progress_dlg_loading));
            }catch(IllegalStateException e){
                Crashlytics.logException(e);
            }
        }

        @Override
        protected void onPostExecute(List<String> paths){
            onDataLoaded(paths);
        }

        /**
         * Empty hook called from doInBackground, so an override runs on the background thread
         * before the result reaches the adapter.
         */
        public void onPathsChanged(List<String> photoPaths) {
        }

        /**
         * The base version only closes the dialog; LoadPathsTask overrides it to fill the adapter
         * as well.
         */
        protected void onDataLoaded(List<String> paths){
            if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
                fragment.progressDialog = null;
            }
        }
    }

    public static class LoadPathsTask extends LoadTaskBase {
        public LoadPathsTask(RecentPhotosFragment fragment){
            super(fragment);
        }

        @Override
        protected List<String> doInBackground(Void... unused) {
            // Runs on an executor thread and reads the paths through PhotoFileManager using the
            // context stored in onAttach.
            List<String> paths = PhotoFileManager.loadPhotoPaths(fragment.context);
            onPathsChanged(paths);
            // Items are set, and the adapter notified, in onDataLoaded on the main thread.
            return paths;
        }

        @Override
        protected void onDataLoaded(List<String> paths){
            ProgressDialog dialog = fragment.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                // If dismiss throws, the error is printed and the field keeps its dialog; it is
                // cleared only after a successful dismiss.
                try{
                    dialog.dismiss();
                    fragment.progressDialog = null;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // The adapter is null only before initRecycler has run; in that case the result is
            // dropped.
            if (fragment.adapter != null) {
                fragment.adapter.setItems(paths);
                fragment.adapter.notifyDataSetChanged();
            }
        }
    }
}
