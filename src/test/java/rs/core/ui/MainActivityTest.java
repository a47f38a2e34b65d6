package rs.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.core.CoreService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The result of settle is ignored, so if the list never reaches three rows within its ten
     * seconds, the test fails at a later assertion instead of here.
     */
    static MainActivity launch() throws Exception {
        Host.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView apps = a.findViewById(R.id.apps_list);
        Host.settle(() -> apps.getChildCount() == 3);
        return a;
    }

    /**
     * Throws ClassCastException if the view found under id is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCoreExtensionsAndRepositoryApps() throws Exception {
        MainActivity a = launch();
        RecyclerView extensions = a.findViewById(R.id.extensions);
        // The sample list bound by Host.start is expected to give two rows, with the scanner first
        // and the printer second.
        assertEquals(2, extensions.getChildCount());
        View scanner = extensions.getChildAt(0), printer = extensions.getChildAt(1);
        assertEquals("Scanner 1.2", text(scanner, R.id.ext_name));
        assertEquals("Сканер штрих-кодов", text(scanner, R.id.ext_desc));
        assertEquals("Printer 2.0", text(printer, R.id.ext_name));
        assertEquals(16, ((ImageView) printer.findViewById(R.id.ext_icon)).getDrawable().getIntrinsicWidth());
        // Only the scanner row may show its settings view.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.extenstion_settings).getVisibility());
        assertEquals(View.GONE, printer.findViewById(R.id.extenstion_settings).getVisibility());

        RecyclerView apps = a.findViewById(R.id.apps_list);
        assertEquals("Ядро", text(apps.getChildAt(0), R.id.app_name));
        assertEquals("Интерфейс ядра", text(apps.getChildAt(1), R.id.app_name));
        assertEquals("Сканер", text(apps.getChildAt(2), R.id.app_name));
    }

    @Test
    public void extensionsComeOnceTheCoreHasLoadedThemAndAfterReload() throws Exception {
        String list = Host.extensions();
        // The deadline is half a second ahead on the uptime clock. Each settle round's idleFor
        // moves Robolectric's clock on by 20 ms, so the core reports loaded after about 25 rounds,
        // and the activity has to wait for it.
        long loadedAt = SystemClock.uptimeMillis() + 500;
        Host.start();
        // Binding after start replaces the default core. bindCore clears the cached connection
        // fields first, so the activity binds to this instance.
        Host.bindCore(new CoreService(list) {
            // A mutable copy of the list, so that reloadExtensions changes what getExtensions
            // returns afterwards.
            String extensions = list;

            @Override
            public boolean isExtensionsLoaded() {
                return SystemClock.uptimeMillis() >= loadedAt;
            }

            @Override
            public String getExtensions() {
                return extensions;
            }

            @Override
            public void reloadExtensions() {
                extensions = list.replace("Scanner", "Reader");
            }
        });
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView extensions = a.findViewById(R.id.extensions);
        assertTrue(Host.settle(() -> extensions.getChildCount() == 2));

        // The reload menu item has to fetch the list again and refresh the rows. The new first
        // name shows the reload reached the screen.
        shadowOf(a).clickMenuItem(R.id.reload_extensions);
        assertTrue(Host.settle(() -> text(extensions.getChildAt(0), R.id.ext_name).equals("Reader 1.2")));
    }

    @Test
    public void longPressOnInstalledAppOpensItsDetails() throws Exception {
        MainActivity a = launch();
        RecyclerView apps = a.findViewById(R.id.apps_list);
        // Neither a plain tap on row one nor a long press on row two may start an activity. Only
        // the long press on row one, whose package the extras name, does.
        touch(apps, apps.getChildAt(1).findViewById(R.id.app_name), 0);
        touch(apps, apps.getChildAt(2).findViewById(R.id.app_name), 1000);
        assertNull(shadowOf(a).getNextStartedActivity());

        touch(apps, apps.getChildAt(1).findViewById(R.id.app_name), 1000);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ApplicationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("rs.core.ui", started.getStringExtra(ApplicationActivity.EXTRA_MESSAGE_APP));
        assertTrue(started.getBooleanExtra(ApplicationActivity.EXTRA_MESSAGE_RUNNING, false));
    }

    /** A finger on the view's centre, sent to the list that holds it, lifted after the given time. */
    static void touch(RecyclerView list, View view, long holdMillis) throws Exception {
        // Starts at the view's centre in its own coordinates and adds each ancestor's left and top
        // up to the list. For example, a view 100 wide at left 10 in a row at left 0 gives x = 50
        // + 10 = 60. The view must be inside the list, otherwise the walk runs past the root.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (View v = view; v != list; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // Both events share one down time. idleFor moves the clock on by holdMillis and runs the
        // messages that fall due in that time, such as a pending long-press callback.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the up event posted, such as click handling, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
