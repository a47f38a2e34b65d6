/*
 * Runs ApplicationActivity against a fake installed package and a recording CoreService obtained
 * from Host. Each test opens the screen with package and running extras, clicks its tiles, and
 * checks both the views and the scripts the core received. last() reads the newest of those
 * scripts. Packages are installed through Robolectric's shadow PackageManager, so versions,
 * install times, flags and SDK levels are fully set by the test.
 */
package rs.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rs.core.CoreService;
import rs.core.Utils;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {
    /**
     * The service bound for the core intent; its scripts list records each script the screen
     * sends, in order.
     */
    private CoreService core;

    @Before
    public void setUp() throws Exception {
        core = Host.bindCore();
        // Every test starts with com.example.notes installed as a normal app with flags 0.
        install("com.example.notes", 0);
    }

    private static void install(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 42;
        info.versionName = "4.2";
        // GregorianCalendar months start at 0, and the expected Russian long dates in
        // showsInstalledPackage reflect that.
        info.firstInstallTime = new GregorianCalendar(2024, 2, 5).getTimeInMillis();
        info.lastUpdateTime = new GregorianCalendar(2025, 10, 1).getTimeInMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel sets the label without a string resource; the screen and the delete
        // toast show this name.
        info.applicationInfo.nonLocalizedLabel = "Заметки";
        info.applicationInfo.flags = flags;
        info.applicationInfo.minSdkVersion = 21;
        info.applicationInfo.targetSdkVersion = 33;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static ApplicationActivity open(String pkg, boolean running) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationActivity.class);
        // A null package leaves the app extra out entirely, while the running flag is always put.
        if (pkg != null) intent.putExtra(ApplicationActivity.EXTRA_MESSAGE_APP, pkg);
        intent.putExtra(ApplicationActivity.EXTRA_MESSAGE_RUNNING, running);
        ActivityController<ApplicationActivity> c = Robolectric.buildActivity(ApplicationActivity.class, intent).setup();
        Host.settle(() -> true);
        return c.get();
    }

    private static String text(ApplicationActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(ApplicationActivity a, int id) {
        // Returns the resource id the ImageView's drawable was created from, so icons compare as
        // R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsInstalledPackage() throws Exception {
        ApplicationActivity a = open("com.example.notes", false);
        assertEquals("Заметки", text(a, R.id.app_name));
        assertEquals("com.example.notes", text(a, R.id.package_name));
        assertEquals("42", text(a, R.id.app_version_int));
        assertEquals("4.2", text(a, R.id.app_version_string));
        assertEquals("5 марта 2024 г.", text(a, R.id.app_date_install));
        assertEquals("1 ноября 2025 г.", text(a, R.id.app_date_update));
        assertEquals("21", text(a, R.id.min_sdk));
        assertEquals("33", text(a, R.id.target_sdk));
        assertTrue(((ImageView) a.findViewById(R.id.icon_app)).getDrawable() != null);
    }

    @Test
    public void disableTileFlipsThroughCore() throws Exception {
        // The package is explicitly set enabled, so the tile starts in its on state.
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting(
                "com.example.notes", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        ApplicationActivity a = open("com.example.notes", false);
        assertEquals(R.drawable.disable_enable, icon(a, R.id.disable_app));

        // Each click sends the enable script with the new state and flips the icon and the label;
        // the second click restores both.
        a.findViewById(R.id.disable_app_card).performClick();
        assertEquals("UROVOService.enableApplication(\"com.example.notes\", false);", last());
        assertEquals(R.drawable.disable, icon(a, R.id.disable_app));
        assertEquals("Выключено", text(a, R.id.disable_tv));

        a.findViewById(R.id.disable_app_card).performClick();
        assertEquals("UROVOService.enableApplication(\"com.example.notes\", true);", last());
        assertEquals(R.drawable.disable_enable, icon(a, R.id.disable_app));
        assertEquals("Включено", text(a, R.id.disable_tv));
    }

    @Test
    public void disabledPackageStartsOff() throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting(
                "com.example.notes", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ApplicationActivity a = open("com.example.notes", false);
        // The initial state comes from PackageManager, so a disabled package starts off, and its
        // first click enables it.
        assertEquals("Выключено", text(a, R.id.disable_tv));
        a.findViewById(R.id.disable_app_card).performClick();
        assertEquals("UROVOService.enableApplication(\"com.example.notes\", true);", last());
    }

    @Test
    public void stopTileKillsRunningAndStartsStopped() throws Exception {
        // With running set to true the tile offers to stop; clicking kills the app and turns the
        // tile into an open action, and clicking again starts the app.
        ApplicationActivity a = open("com.example.notes", true);
        assertEquals("Остановить", text(a, R.id.stop_tv));
        a.findViewById(R.id.force_stop_app_card).performClick();
        assertEquals("UROVOService.killApplication(\"com.example.notes\");", last());
        assertEquals("Открыть", text(a, R.id.stop_tv));
        assertEquals(R.drawable.stop_disable, icon(a, R.id.enabled_app));

        a.findViewById(R.id.force_stop_app_card).performClick();
        assertEquals("UROVOService.startApplication(\"com.example.notes\");", last());
        assertEquals("Остановить", text(a, R.id.stop_tv));
        assertEquals(R.drawable.stop, icon(a, R.id.enabled_app));
    }

    @Test
    public void deleteTileAsksFirst() throws Exception {
        ApplicationActivity a = open("com.example.notes", false);
        a.findViewById(R.id.delete_card).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling sends no script and leaves the screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(() -> true);
        assertFalse(dialog.isShowing());
        assertTrue(core.scripts.isEmpty());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.delete_card).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(() -> true);
        // Confirming sends the delete script, then a kill of rs.core.ui, this UI's own package; it
        // then shows "<label> удаляется" and finishes the screen.
        assertEquals(Arrays.asList("UROVOService.deletePackage(\"com.example.notes\");",
                "UROVOService.killApplication(\"rs.core.ui\");"), core.scripts);
        assertEquals("Заметки удаляется", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitTileClosesAndKillsUi() throws Exception {
        ApplicationActivity a = open("com.example.notes", false);
        // Exit finishes the screen and asks the core to kill the UI package.
        a.findViewById(R.id.exit_card).performClick();
        assertTrue(a.isFinishing());
        assertEquals("UROVOService.killApplication(\"rs.core.ui\");", last());
    }

    @Test
    public void reopenedScreenBindsTheRestartedCore() throws Exception {
        // A screen built without extras is created and destroyed first, so its binding is gone
        // before the core is replaced.
        Robolectric.buildActivity(ApplicationActivity.class).setup().destroy();
        // A new CoreService built with an empty JSON list is registered for the core intent; the
        // exit script must reach it rather than the first service.
        CoreService restarted = new CoreService("[]");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                Utils.CORE_SERVICE_INTENT, new ComponentName("rs.core", "rs.core.Service"), restarted);
        open("com.example.notes", false).findViewById(R.id.exit_card).performClick();
        assertEquals(Arrays.asList("UROVOService.killApplication(\"rs.core.ui\");"), restarted.scripts);
    }

    @Test
    public void coreAndSystemPackagesAreLocked() throws Exception {
        // The core's own package and a FLAG_SYSTEM package must both come up locked, with cards
        // disabled, boxes grey and off icons.
        install("rs.core", 0);
        install("com.android.phone", ApplicationInfo.FLAG_SYSTEM);
        for (String pkg : new String[]{"rs.core", "com.android.phone"}) {
            // running is true, which would otherwise enable the stop tile; here it must stay
            // locked.
            ApplicationActivity a = open(pkg, true);
            for (int card : new int[]{R.id.disable_app_card, R.id.force_stop_app_card, R.id.delete_card}) {
                assertFalse(a.findViewById(card).isEnabled());
            }
            int grey = a.getResources().getColor(R.color.backgroundDisable);
            for (int box : new int[]{R.id.disable_box, R.id.stop_box, R.id.delete_box}) {
                assertEquals(grey, ((ColorDrawable) a.findViewById(box).getBackground()).getColor());
            }
            assertEquals(R.drawable.disable_off, icon(a, R.id.disable_app));
            assertEquals(R.drawable.stop_disable, icon(a, R.id.enabled_app));
            assertEquals(R.drawable.delete_disable, icon(a, R.id.delete_app));
        }
    }

    @Test
    public void noPackageLeavesFieldsEmpty() throws Exception {
        ApplicationActivity a = open(null, false);
        // Without a package name the fields stay empty.
        assertEquals("", text(a, R.id.app_name));
        assertEquals("", text(a, R.id.package_name));
    }

    private String last() {
        // Assumes at least one script was sent; with an empty list, get(-1) throws.
        return core.scripts.get(core.scripts.size() - 1);
    }
}
