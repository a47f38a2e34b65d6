package rs.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rs.core.ui.MainActivityTest.text;
import static rs.core.ui.MainActivityTest.touch;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rs.core.ui.fragments.UpdaterFragment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterFragmentTest {
    /**
     * Each call launches a new activity, so its rows reflect the files served at that moment.
     */
    private static RecyclerView apps() throws Exception {
        return MainActivityTest.launch().findViewById(R.id.apps_list);
    }

    private static Button button(View row) {
        return row.findViewById(R.id.update_app_btn);
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Matches by prefix, so a message with details appended still counts. Logs build up across
     * launches until ShadowLog.reset.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("RSCoreUILog").stream().anyMatch(l -> l.msg.startsWith(text));
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void listShowsInstallUpdateOrInstalled() throws Exception {
        // Installed in the shadow package manager before launch, so the third row is expected to
        // read as installed, with its button disabled.
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "rs.scanner";
        scanner.versionCode = 7;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scanner);
        RecyclerView apps = apps();

        View core = apps.getChildAt(0);
        assertEquals("120", text(core, R.id.app_ver));
        assertEquals("5МБ", text(core, R.id.app_size));
        assertEquals("Установить", button(core).getText().toString());
        // The image loads asynchronously, so settle waits for the drawable.
        assertTrue(Host.settle(() -> ((ImageView) core.findViewById(R.id.app_img)).getDrawable() != null));

        assertEquals("Обновить", button(apps.getChildAt(1)).getText().toString());
        assertNotNull(apps.getChildAt(1).findViewById(R.id.app_img).getBackground());
        assertEquals("Установлено", button(apps.getChildAt(2)).getText().toString());
        assertFalse(button(apps.getChildAt(2)).isEnabled());
        // A touch on the disabled button must not open the download view.
        touch(apps, button(apps.getChildAt(2)), 0);
        assertFalse(shown(apps.getChildAt(2), R.id.download_container));
    }

    @Test
    public void installDownloadsWithProgressAndInstalls() throws Exception {
        RecyclerView apps = apps();
        // A PausedExecutorService holds each AsyncTask queued after overrideExecutor until runAll.
        // This lets the test see the row in its downloading state before any bytes move.
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        View scanner = apps.getChildAt(2);
        touch(apps, button(scanner), 0);
        assertTrue(shown(scanner, R.id.download_container));
        assertFalse(shown(scanner, R.id.current_app_container));
        // Runs the queued download on this thread. Its results are posted to the main looper,
        // which settle then idles.
        downloads.runAll();

        assertTrue(Host.settle(() -> shown(scanner, R.id.current_app_container)));
        assertFalse(shown(scanner, R.id.download_container));
        assertEquals("100%", text(scanner, R.id.total_percent));
        assertEquals("0.00 МБ", text(scanner, R.id.download_max_size));
        assertEquals("Установлено", button(scanner).getText().toString());
        assertArrayEquals(read(new File(Host.updates, "scanner.apk")), read(new File(UpdaterFragment.outDir, "Сканер.apk")));

        // rs.core takes the link for the device's model: the third one off the DT and v5100 series
        View core = apps.getChildAt(0);
        // The second download is queued on the same paused executor and needs its own runAll.
        touch(apps, button(core), 0);
        downloads.runAll();
        assertTrue(Host.settle(() -> shown(core, R.id.current_app_container)));
        assertArrayEquals(read(new File(Host.updates, "core.apk")), read(new File(UpdaterFragment.outDir, "Ядро.apk")));
    }

    @Test
    public void failuresPutTheRowBack() throws Exception {
        File scannerApk = new File(Host.updates, "scanner.apk"), uiApk = new File(Host.updates, "ui.apk");
        File list = new File(Host.updates, "apps.json"), hidden = new File(Host.updates, "apps.hidden");
        // Saved so that finally can restore the served files for later tests.
        byte[] scannerBytes = read(scannerApk), uiBytes = read(uiApk);
        try {
            RecyclerView apps = apps();
            // Deleted after the list has loaded, so the download gets a 404 from the server. The
            // row must fall back to its normal view with its button enabled.
            scannerApk.delete();
            View scanner = apps.getChildAt(2);
            touch(apps, button(scanner), 0);
            assertTrue(Host.settle(() -> shown(scanner, R.id.current_app_container)));
            assertFalse(shown(scanner, R.id.download_container));
            assertTrue(logged("Не удалось скачать файл! Server returned HTTP 404"));
            assertTrue(button(scanner).isEnabled() && shown(scanner, R.id.update_app_btn));

            Files.write(uiApk.toPath(), new byte[0]);
            View ui = apps.getChildAt(1);
            touch(apps, button(ui), 0);
            assertTrue(Host.settle(() -> button(ui).getText().toString().equals("Ошибка установки")));
            assertTrue(shown(ui, R.id.current_app_container));
            assertEquals(ui.getResources().getColor(R.color.btn_text_color_error), button(ui).getCurrentTextColor());

            // With apps.json hidden, the list request gets a 404, and a new activity shows no
            // rows.
            assertTrue(list.renameTo(hidden));
            RecyclerView empty = apps();
            assertTrue(Host.settle(() -> logged("Не удалось получить список приложений! Server returned HTTP 404")));
            assertEquals(0, empty.getAdapter().getItemCount());

            // A file that exists but cannot be parsed. The log is reset so the prefix check can
            // only match this failure, not the earlier 404.
            Files.write(list.toPath(), "{".getBytes());
            ShadowLog.reset();
            apps();
            assertTrue(Host.settle(() -> logged("Не удалось получить список приложений!")));
        } finally {
            // Puts apps.json back from apps.hidden and rewrites both apks, because Host.updates
            // persists for every later test.
            hidden.renameTo(list);
            Files.write(scannerApk.toPath(), scannerBytes);
            Files.write(uiApk.toPath(), uiBytes);
        }
    }
}
