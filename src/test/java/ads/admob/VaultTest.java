/*
 * Drives the vault app's screens under Robolectric: PhotoVaultActivity with its home (vault) and
 * recent-photos pages, the full-size viewer, the album gallery and the settings screen. The photos
 * are real files in a temporary DCIM/Camera folder with rows in VaultMediaStore. Loads and moves
 * run on worker threads, so the helpers poll. waitFor idles the main looper and sleeps until a
 * condition holds, settle just runs a fixed number of rounds, and keeps asserts that a grid's list
 * stays unchanged while a worker runs. setUp clears the singletons and the ignore flag, so no
 * state carries from one test to the next.
 */
package ads.admob;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brivanix.photo.vault.four.R;
import com.brivanix.photo.vault.photovault.PhotoVaultApplication;
import com.brivanix.photo.vault.photovault.activity.ImageGalleryActivity;
import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.brivanix.photo.vault.photovault.activity.SettingActivity;
import com.brivanix.photo.vault.photovault.activity.ShowImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The vault's jobs, run through its screens on photo files in a fake media store. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private VaultMediaStore store;
    private File camera;
    private long now;
    private ActivityController<PhotoVaultActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Clearing each class's static "instance" field through reflection makes the next
        // getInstance build a new object.
        for (Class<?> c : Arrays.asList(AdManager.class, AnalyticsTracker.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Reset here so a value an earlier test left set cannot suppress the new-photo offer in
        // this one.
        PhotoVaultApplication.ignoreChanges = false;
        app = RuntimeEnvironment.getApplication();
        store = VaultMediaStore.install();
        camera = new File(tmp.getRoot(), "DCIM/Camera");
        // Seconds rather than milliseconds, matching the date_added values written to the store.
        now = System.currentTimeMillis() / 1000;
    }

    private File photo(String name, long ageSeconds) throws Exception {
        // date_added is now minus the age, so an age of 0 makes the photo the newest one.
        return VaultMediaStore.addPhoto(app, camera, name, now - ageSeconds);
    }

    /** Old photos (a day apart), which the new-photo offer leaves alone; the first is newest. */
    private List<File> photos(String... names) throws Exception {
        List<File> files = new ArrayList<>();
        // For three names the ages are 86400, 172800 and 259200 s, giving the list newest-first.
        for (int i = 0; i < names.length; i++) files.add(photo(names[i], 86400 * (i + 1)));
        return files;
    }

    private List<File> lock(List<File> files) {
        List<String> paths = new ArrayList<>();
        for (File file : files) paths.add(file.getPath());
        // Locking must report every path as moved, otherwise the test setup fails here.
        assertEquals(paths, PhotoFileManager.lockPhotos(app, paths));
        return files;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 400 rounds of 20 ms of looper time each; the test fails with "timed out" if the
        // condition never holds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) return;
            // Idling the looper does not run worker threads, so the real sleep gives them time to
            // finish and post back.
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /** Lets pending layouts and image loads finish; the tasks change a grid's list before they notify it. */
    private static void settle() throws Exception {
        // Twenty rounds with no condition, for cases where nothing visible marks the end of the
        // work.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private PhotoVaultActivity start(int vault, int recent) throws Exception {
        controller = Robolectric.buildActivity(PhotoVaultActivity.class).setup();
        final PhotoVaultActivity activity = controller.get();
        // The recent page's view must exist before its grid can be looked up in the checks below.
        waitFor(() -> page(activity, HomeFragment.class) != null && page(activity, RecentPhotosFragment.class) != null
                && page(activity, RecentPhotosFragment.class).getView() != null);
        shows(vault(activity), vault);
        shows(recent(activity), recent);
        return activity;
    }

    private static Fragment page(PhotoVaultActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    private static View homeView(PhotoVaultActivity activity) {
        return page(activity, HomeFragment.class).getView();
    }

    private static View recentView(PhotoVaultActivity activity) {
        return page(activity, RecentPhotosFragment.class).getView();
    }

    private static RecyclerView vault(PhotoVaultActivity activity) {
        return (RecyclerView) homeView(activity).findViewById(R.id.child_grid);
    }

    private static RecyclerView recent(PhotoVaultActivity activity) {
        return (RecyclerView) recentView(activity).findViewById(R.id.child_grid);
    }

    private static void shows(final RecyclerView grid, final int count) throws Exception {
        // Both the adapter count and the laid-out children must match, so the rows are actually
        // bound and can be tapped.
        waitFor(() -> grid.getAdapter().getItemCount() == count && grid.getChildCount() == count);
    }

    private static List<String> items(RecyclerView grid) {
        // A grid may hold either adapter type; both expose their items as paths.
        return grid.getAdapter() instanceof PhotoListAdapter ? ((PhotoListAdapter) grid.getAdapter()).getItems()
                : ((PhotoGridAdapter) grid.getAdapter()).getItems();
    }

    /** While a task's worker runs, the grid's list stays as the main thread last set it. */
    private static void keeps(RecyclerView grid, List<String> shown) throws Exception {
        // Thirty checks about 10 ms apart, roughly 300 ms during which the worker may be running.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            assertEquals(shown, items(grid));
        }
    }

    private static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    private static void tap(RecyclerView grid, int position) {
        // A short idle first lets pending layout create the view holder at that position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.child_image).performClick();
    }

    private static int checked(RecyclerView grid) {
        int count = 0;
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).findViewById(R.id.child_checkbox).getVisibility() == View.VISIBLE) count++;
        return count;
    }

    private static AlertDialog lastAlert() {
        AlertDialog found = null;
        // The last alert shown wins; the result is null when no alert was ever shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) found = (AlertDialog) d;
        return found;
    }

    private static void confirm() {
        AlertDialog dialog = lastAlert();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper runs whatever the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> vaultNames() {
        List<String> names = new ArrayList<>();
        for (String path : PhotoFileManager.loadAll(app)) names.add(new File(path).getName());
        return names;
    }

    private static void editMode(PhotoVaultActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // Edit mode hides the add button and shows the toolbar with the selection actions.
        assertEquals(View.INVISIBLE, homeView(activity).findViewById(R.id.add).getVisibility());
        assertEquals(View.VISIBLE, homeView(activity).findViewById(R.id.toolbar_menu_container).getVisibility());
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    @Test
    public void recentPhotosListsTheDevicesPhotosNewestFirst() throws Exception {
        List<File> files = photos("new.jpg", "mid.jpg", "old.jpg");
        // No vault photos and three recent photos, listed newest first.
        PhotoVaultActivity activity = start(0, 3);
        assertEquals(Arrays.asList(files.get(0).getPath(), files.get(1).getPath(), files.get(2).getPath()),
                items(recent(activity)));
    }

    @Test
    public void selectAllTogglesTheRecentPhotos() throws Exception {
        photos("a.jpg", "b.jpg", "c.jpg");
        PhotoVaultActivity activity = start(0, 3);
        final RecyclerView grid = recent(activity);
        // One photo is checked first, so the first select-all press starts from a partial
        // selection and checks all 3, and the second press clears all of them.
        tap(grid, 1);
        click(recentView(activity), R.id.select_all);
        waitFor(() -> checked(grid) == 3);
        click(recentView(activity), R.id.select_all);
        waitFor(() -> checked(grid) == 0);
    }

    @Test
    public void lockingSelectedRecentPhotosMovesThemIntoTheVault() throws Exception {
        List<File> files = photos("a.jpg", "b.jpg", "c.jpg");
        PhotoVaultActivity activity = start(0, 3);
        tap(recent(activity), 0);
        tap(recent(activity), 2);
        // Lets the taps register before the shown list is copied.
        settle();
        List<String> shown = new ArrayList<>(items(recent(activity)));
        click(recentView(activity), R.id.lock);
        // The recent list must stay as it was until the lock task's result is applied on the main
        // thread.
        keeps(recent(activity), shown);
        shows(recent(activity), 1);
        shows(vault(activity), 2);
        assertEquals(Arrays.asList(files.get(1).getPath()), items(recent(activity)));
        // Only b's row is left in the store after a and c move into the vault.
        assertEquals(Arrays.asList(files.get(1).getPath()), store.paths());
        assertFalse(files.get(0).exists());
        assertFalse(files.get(2).exists());
        assertTrue(vaultNames().containsAll(Arrays.asList("a.jpg", "c.jpg")));
        // The vault grid lists its photos in the same order as loadAll.
        assertEquals(PhotoFileManager.loadAll(app), items(vault(activity)));
    }

    @Test
    public void aReloadedListCarriesNoCheckMarksOntoOtherPhotos() throws Exception {
        List<File> files = photos("a.jpg", "b.jpg", "c.jpg");
        // Only c is locked, so the vault starts with 1 photo and recent with 2.
        lock(files.subList(2, 3));
        PhotoVaultActivity activity = start(1, 2);
        editMode(activity);
        // One vault photo and recent photo a are checked. After a is locked, the reloaded vault
        // grid of 2 must show no check mark, and delete with nothing selected brings no alert.
        tap(vault(activity), 0);
        tap(recent(activity), 0);
        settle();
        click(recentView(activity), R.id.lock);
        shows(vault(activity), 2);
        assertEquals(0, checked(vault(activity)));
        click(homeView(activity), R.id.delete);
        assertNull(lastAlert());

        // Recent b and the first vault photo are checked and that vault photo is moved out. The
        // reloaded recent list of 2 must carry no checks, so the next lock moves nothing and b
        // stays on the device.
        tap(recent(activity), 0);
        tap(vault(activity), 0);
        settle();
        click(homeView(activity), R.id.unlock);
        confirm();
        shows(recent(activity), 2);
        assertEquals(0, checked(recent(activity)));
        click(recentView(activity), R.id.lock);
        settle();
        assertEquals(1, vaultNames().size());
        assertTrue(files.get(1).exists());
    }

    @Test
    public void deletingAllVaultPhotosInEditModeAsksFirst() throws Exception {
        lock(photos("a.jpg", "b.jpg", "c.jpg"));
        PhotoVaultActivity activity = start(3, 0);
        editMode(activity);
        click(homeView(activity), R.id.select_all);
        // Select-all checks all three vault photos.
        waitFor(() -> checked(vault(activity)) == 3);
        click(homeView(activity), R.id.delete);
        // Delete only asks first, and nothing is removed until the dialog is confirmed.
        assertEquals(3, vaultNames().size());
        confirm();
        shows(vault(activity), 0);
        assertTrue(vaultNames().isEmpty());
        // With the vault emptied the add button is visible again.
        assertEquals(View.VISIBLE, homeView(activity).findViewById(R.id.add).getVisibility());
    }

    @Test
    public void movingSelectedVaultPhotosOutPutsThemBack() throws Exception {
        lock(photos("a.jpg", "b.jpg"));
        PhotoVaultActivity activity = start(2, 0);
        editMode(activity);
        String chosen = items(vault(activity)).get(0);
        tap(vault(activity), 0);
        settle();
        click(homeView(activity), R.id.unlock);
        confirm();
        shows(vault(activity), 1);
        shows(recent(activity), 1);
        // The photo moved out goes back to the camera folder under its own name.
        File back = new File(camera, new File(chosen).getName());
        assertTrue(back.exists());
        assertEquals(Arrays.asList(back.getPath()), store.paths());
        assertEquals(Arrays.asList(back.getPath()), items(recent(activity)));
        assertFalse(vaultNames().contains(back.getName()));
    }

    /** Taps a vault photo, confirms the viewer's button and hands its result back. */
    private Intent fromViewer(PhotoVaultActivity activity, int position, int button) throws Exception {
        tap(vault(activity), position);
        // The tap opens the full-size viewer for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShowImageActivity.class.getName(), started.intent.getComponent().getClassName());
        ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class, started.intent).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        // The pager opens on the photo that was tapped.
        assertEquals(position, pager.getCurrentItem());
        viewer.findViewById(button).performClick();
        confirm();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        // The viewer returns the tapped photo's path in "data", and its "action" extra names the
        // button.
        assertEquals(items(vault(activity)).get(position), result.getStringExtra("data"));
        // Handing the result to the home activity is what carries out the delete or unlock.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void aVaultPhotoOpensFullSizeAndIsDeletedOrMovedOutFromThere() throws Exception {
        lock(photos("a.jpg", "b.jpg"));
        PhotoVaultActivity activity = start(2, 0);
        List<String> shown = new ArrayList<>(items(vault(activity)));
        Intent deleted = fromViewer(activity, 1, R.id.delete);
        assertEquals("delete", deleted.getStringExtra("action"));
        // The vault list must not change until the action's result reaches the main thread.
        keeps(vault(activity), shown);
        shows(vault(activity), 1);
        assertFalse(new File(deleted.getStringExtra("data")).exists());
        String left = new File(items(vault(activity)).get(0)).getName();
        shown = new ArrayList<>(items(vault(activity)));
        assertEquals("unlock", fromViewer(activity, 0, R.id.unlock).getStringExtra("action"));
        keeps(vault(activity), shown);
        shows(vault(activity), 0);
        // The remaining photo is moved back into the camera folder.
        assertTrue(new File(camera, left).exists());
        shows(recent(activity), 1);
    }

    @Test
    public void photosAreAddedFromAnAlbum() throws Exception {
        List<File> files = photos("a.jpg", "b.jpg");
        // A five-day-old screenshot in another folder makes a second album.
        VaultMediaStore.addPhoto(app, new File(tmp.getRoot(), "Pictures/Screenshots"), "s.jpg", now - 86400 * 5);
        PhotoVaultActivity activity = start(0, 3);
        click(homeView(activity), R.id.add);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageGalleryActivity.class.getName(), started.intent.getComponent().getClassName());
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, started.intent).setup().get();
        final GridView albums = (GridView) gallery.findViewById(R.id.album_grid);
        waitFor(() -> albums.getChildCount() == 2);
        // Album titles read "folder (count)", with the camera album first.
        assertEquals("Camera (2)", ((TextView) albums.getChildAt(0).findViewById(R.id.group_title)).getText().toString());
        assertEquals("Screenshots (1)", ((TextView) albums.getChildAt(1).findViewById(R.id.group_title)).getText().toString());
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        final GridView album = (GridView) gallery.findViewById(R.id.photo_grid);
        waitFor(() -> album.getChildCount() == 2);
        // An album's photo cells are as high as the recent page's.
        int cell = Math.round(120 * app.getResources().getDisplayMetrics().density);
        assertEquals(cell, recent(activity).getChildAt(0).getHeight());
        assertEquals(cell, album.getChildAt(0).getHeight());
        // The second cell in the camera album, which is b, is selected before locking.
        album.getChildAt(1).findViewById(R.id.child_image).performClick();
        gallery.findViewById(R.id.lock).performClick();
        waitFor(gallery::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(Arrays.asList("b.jpg"), vaultNames());
        assertFalse(files.get(1).exists());
        // The gallery returns no data; the result alone makes home reload both grids.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        shows(vault(activity), 1);
        shows(recent(activity), 2);
    }

    @Test
    public void aReloadDuringALoadChangesTheListsOnTheMainThreadAndLeavesNoDialog() throws Exception {
        List<File> files = photos("a.jpg", "b.jpg");
        PhotoVaultActivity activity = start(0, 2);
        // Locking after start leaves both grids showing stale lists, and each reload is then asked
        // for twice.
        lock(files.subList(0, 1));
        HomeFragment home = (HomeFragment) page(activity, HomeFragment.class);
        RecentPhotosFragment recentPage = (RecentPhotosFragment) page(activity, RecentPhotosFragment.class);
        List<String> vaultShown = new ArrayList<>(items(vault(activity)));
        List<String> recentShown = new ArrayList<>(items(recent(activity)));
        home.refreshImages();
        home.refreshImages();
        recentPage.reload();
        recentPage.reload();
        keeps(vault(activity), vaultShown);
        keeps(recent(activity), recentShown);
        shows(vault(activity), 1);
        shows(recent(activity), 1);
        // Every progress dialog the overlapping reloads opened must close.
        waitFor(() -> !progressShowing());
    }

    @Test
    public void leavingWhileTasksRunLeavesNoDialogAndNoCrash() throws Exception {
        List<File> files = photos("a.jpg", "b.jpg");
        lock(files.subList(1, 2));
        PhotoVaultActivity activity = start(1, 1);
        fromViewer(activity, 0, R.id.delete);
        ((RecentPhotosFragment) page(activity, RecentPhotosFragment.class)).reload();
        controller.pause().stop().destroy();
        settle();
        assertFalse(progressShowing());
        // The delete that was already under way still finishes after the activity is gone.
        assertTrue(vaultNames().isEmpty());

        activity = start(0, 1);
        tap(recent(activity), 0);
        settle();
        click(recentView(activity), R.id.lock);
        controller.pause().stop().destroy();
        settle();
        // A lock started just before destroy still moves a into the vault.
        assertEquals(Arrays.asList("a.jpg"), vaultNames());
    }

    @Test
    public void removingAPhotoKeepsTheOtherSelectionsOnTheirPhotos() throws Exception {
        lock(photos("a.jpg", "b.jpg", "c.jpg"));
        PhotoVaultActivity activity = start(3, 0);
        PhotoListAdapter adapter = (PhotoListAdapter) vault(activity).getAdapter();
        List<String> paths = new ArrayList<>(adapter.getItems());
        // Photo c at position 2 is selected, together with a path that is not in the list.
        // Removing position 0 must move the selection to c's new position 1 and must not add one
        // for the unknown path.
        adapter.selectItem(paths.get(2));
        adapter.selectItem("not in the vault");
        adapter.removeItem(paths.get(0));
        assertEquals(Arrays.asList(1), adapter.getSelectedPositions());
        assertEquals(paths.get(2), adapter.getItems().get(1));
    }

    @Test
    public void aNewPhotoBringsTheOfferToLockIt() throws Exception {
        PhotoVaultActivity activity = start(0, 0);
        // An age of 0 makes it a new photo, and its insert notifies the observers of the images
        // URI.
        File fresh = photo("fresh.jpg", 0);
        waitFor(() -> lastAlert() != null);
        TextView message = (TextView) lastAlert().findViewById(android.R.id.message);
        // The offer's message names the new photo's path.
        assertTrue(message.getText().toString().contains(fresh.getPath()));
        confirm();
        shows(vault(activity), 1);
        assertFalse(fresh.exists());
    }

    @Test
    public void theSettingTurnsTheOfferOff() throws Exception {
        PhotoVaultActivity activity = start(0, 0);
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
        SwitchCompat offer = (SwitchCompat) settings.findViewById(R.id.switch_gallery_dialog);
        assertTrue(offer.isChecked());
        // Clicking the switch turns the offer off. A new settings screen shows it still off, so
        // the choice is stored.
        offer.performClick();
        photo("fresh.jpg", 0);
        settle();
        assertNull(lastAlert());
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_gallery_dialog)).isChecked());
    }

    @Test
    public void theWarningNoticeOnceTappedStaysHidden() throws Exception {
        PhotoVaultActivity activity = start(0, 0);
        assertEquals(View.VISIBLE, homeView(activity).findViewById(R.id.display_layout).getVisibility());
        click(homeView(activity), R.id.imgv_display);
        assertEquals(View.GONE, homeView(activity).findViewById(R.id.display_layout).getVisibility());
        // A newly started activity keeps the notice hidden, so the tap is stored.
        assertEquals(View.GONE, homeView(start(0, 0)).findViewById(R.id.display_layout).getVisibility());
    }

    @Test
    public void aRecommendedAppOpensItsStorePageOnlyWhenNotInstalled() throws Exception {
        PhotoVaultActivity activity = start(0, 0);
        click(homeView(activity), R.id.iv_recommand_app_lock);
        // The recommended app is not installed, so the tap opens its store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brivanix.app.lock.advance.applock&referrer=utm_source%3Dfour_photo_vault_recommend",
                store.getDataString());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.brivanix.video.vault.one";
        // Once the package counts as installed, the tap starts no activity.
        shadowOf(app.getPackageManager()).installPackage(installed);
        click(homeView(activity), R.id.iv_recommand_video_lock);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptySelectionDoesNothing() throws Exception {
        List<File> files = photos("a.jpg", "b.jpg");
        lock(files.subList(1, 2));
        PhotoVaultActivity activity = start(1, 1);
        // With nothing selected, the lock, delete and unlock actions change no file and show no
        // alert.
        click(recentView(activity), R.id.lock);
        editMode(activity);
        click(homeView(activity), R.id.delete);
        click(homeView(activity), R.id.unlock);
        settle();
        assertNull(lastAlert());
        assertTrue(files.get(0).exists());
        assertEquals(1, vaultNames().size());
        // Started without an intent, the gallery shows the one remaining album. Locking with
        // nothing selected moves nothing and leaves the gallery open.
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
        final GridView albums = (GridView) gallery.findViewById(R.id.album_grid);
        waitFor(() -> albums.getChildCount() == 1);
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        gallery.findViewById(R.id.lock).performClick();
        settle();
        assertFalse(gallery.isFinishing());
        assertTrue(files.get(0).exists());
    }

    @Test
    public void theAppsOwnMovesBringNoOffer() throws Exception {
        // Two new photos, one 0 s and one 10 s old; locking one of them must bring no offer.
        photo("one.jpg", 0);
        photo("two.jpg", 10);
        PhotoVaultActivity activity = start(0, 2);
        tap(recent(activity), 0);
        settle();
        click(recentView(activity), R.id.lock);
        shows(vault(activity), 1);
        settle();
        assertNull(lastAlert());
        // Two seconds of looper time later the ignore flag is clear again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(PhotoVaultApplication.ignoreChanges);
    }

    @Test
    public void theSameNewPhotoIsOfferedOnce() throws Exception {
        start(0, 0);
        photo("fresh.jpg", 0);
        waitFor(() -> lastAlert() != null);
        // The first offer is declined. An hour-old photo added afterwards brings no second alert,
        // so exactly one alert is shown in all.
        lastAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        photo("older.jpg", 3600);
        settle();
        int alerts = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) alerts++;
        assertEquals(1, alerts);
    }

    @Test
    public void withoutAStoreAppTheStorePageOpensOnTheWeb() throws Exception {
        PhotoVaultActivity activity = start(0, 0);
        // The web store page is the expected fallback and is the only one made resolvable, through
        // a fake browser.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details"
                + "?id=com.brivanix.video.vault.one&referrer=utm_source%3Dfour_photo_vault_recommend"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // store-app link cannot open and the web page has to be used.
        shadowOf(app).checkActivities(true);
        click(homeView(activity), R.id.iv_recommand_video_lock);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
