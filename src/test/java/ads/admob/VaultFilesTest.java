/*
 * Tests the rules of PhotoFileManager's static moves between device folders and the vault
 * directory against the VaultMediaStore provider. Locking moves existing files in, drops their
 * store rows and returns only the paths it moved. loadAll lists the vault. moveOut puts photos
 * back in the folders they came from, adds store rows again and avoids name clashes. delete
 * reports only the paths it actually removed.
 */
package ads.admob;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** The rules of moving photos into and out of the vault. */
@RunWith(RobolectricTestRunner.class)
public class VaultFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private VaultMediaStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test registers a fresh provider for the media store authority, so the app's
        // resolver calls land on it with no rows.
        store = VaultMediaStore.install();
    }

    private File photo(String folder, String name) throws Exception {
        // Every helper photo gets date_added 1000, because order plays no part in these rules.
        return VaultMediaStore.addPhoto(app, new File(tmp.getRoot(), folder), name, 1000);
    }

    @Test
    public void photosOfOneNameFromTwoFoldersGoBackEachToItsOwn() throws Exception {
        File camera = photo("Camera", "x.jpg");
        File shots = photo("Shots", "x.jpg");
        // This file was never created, so locking skips it and the returned list holds only the
        // two real photos.
        File missing = new File(tmp.getRoot(), "Camera/gone.jpg");
        List<String> asked = Arrays.asList(camera.getPath(), missing.getPath(), shots.getPath());
        assertEquals(Arrays.asList(camera.getPath(), shots.getPath()), PhotoFileManager.lockPhotos(app, asked));
        // Locking removes both store rows.
        assertTrue(store.paths().isEmpty());
        List<String> vault = PhotoFileManager.loadAll(app);
        assertEquals(2, vault.size());
        assertEquals(vault, PhotoFileManager.moveOut(app, vault));
        assertTrue(camera.exists() && shots.exists());
        assertTrue(PhotoFileManager.loadAll(app).isEmpty());
        // Both files named x.jpg go back to their own folders and are listed in the store again.
        assertTrue(store.paths().containsAll(Arrays.asList(camera.getPath(), shots.getPath())));
    }

    @Test
    public void aPhotoMovedOutWhereItsNameIsTakenGetsAFreeName() throws Exception {
        File camera = photo("Camera", "x.jpg");
        PhotoFileManager.lockPhotos(app, Collections.singletonList(camera.getPath()));
        // A new file now holds the original name, so the photo moved out lands as "1_x.jpg" in the
        // same folder.
        photo("Camera", "x.jpg");
        PhotoFileManager.moveOut(app, PhotoFileManager.loadAll(app));
        File renamed = new File(camera.getParentFile(), "1_x.jpg");
        assertTrue(renamed.exists());
        assertTrue(store.paths().contains(renamed.getPath()));
    }

    @Test
    public void aVaultPhotoOfUnknownOriginStaysAndOnlyDeletedPathsAreReported() throws Exception {
        // A file placed straight into the vault directory, so the vault holds no origin for it.
        File stray = new File(app.getFilesDir(), "vault/stray.jpg");
        stray.getParentFile().mkdirs();
        assertTrue(stray.createNewFile());
        List<String> vault = PhotoFileManager.loadAll(app);
        assertEquals(Collections.singletonList(stray.getPath()), vault);
        // With no origin the file is not moved: moveOut returns nothing and the file stays.
        assertTrue(PhotoFileManager.moveOut(app, vault).isEmpty());
        assertTrue(stray.exists());
        String gone = new File(tmp.getRoot(), "gone.jpg").getPath();
        // Of the two paths only the vault file existed, so delete reports just that path.
        assertEquals(vault, PhotoFileManager.delete(Arrays.asList(gone, stray.getPath())));
        assertFalse(stray.exists());
    }
}
