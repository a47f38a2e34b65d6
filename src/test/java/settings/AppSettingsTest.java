/*
 * Tests AppSettings, which maps fields marked with SettingsField to JSON and to editing rows.
 * Conf, with its superclass Base, the nested Inner and three lists, covers each kind of field
 * used. store(object, context) writes JSON, and loadFromJson reads it back. bind adds one row per
 * shown field to a vertical LinearLayout, sorted by the annotation's order. store(group) copies
 * the edits back into the object and reports whether every row held a valid value.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.core.ui.R;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * Serves both as a nested object and as a list element. Its order puts level before on, the
     * order in which the bind test reads its rows.
     */
    public static class Inner {
        @SettingsField(name = "level")
        int level = 1;
        @SettingsField(name = "on", order = 1)
        Boolean on = true;
    }

    /**
     * The inherited id appears in the labels right after mode, so superclass fields are sorted
     * together with the subclass's by order.
     */
    static class Base {
        @SettingsField(name = "id", order = 1)
        long id = 5;
    }

    static class Conf extends Base {
        /**
         * The bind test expects store(group) to fail when host holds only a space, so blank text
         * counts as missing here.
         */
        @NotNull
        @SettingsField(name = "host", description = "Сервер", order = 2, options = "{\"pick\":\"pick\"}")
        String host = "h";
        @SettingsField(name = "pass", type = "password", order = 3)
        String pass = "p";
        /**
         * The label is the string resource that descrId names, resolved through the context;
         * description gives a literal label instead.
         */
        @SettingsField(name = "port", descrId = R.string.close, order = 4)
        int port = 80;
        /**
         * Keys 10 and 20 with labels A and B. The value 20 selects position 1, and choosing
         * position 0 stores 10.
         */
        @SettingsField(name = "mode", order = 0, options = "{\"type\":\"list\",\"value\":[{\"k\":10,\"v\":\"A\"},{\"k\":20,\"v\":\"B\"}]}")
        int mode = 20;
        @SettingsField(name = "sound", order = 5)
        boolean sound = true;
        /**
         * Hidden fields are written to JSON but get no row, so the labels list holds none of them.
         */
        @SettingsField(name = "secret", hidden = true)
        String secret = "s";
        @SettingsField(name = "inner", order = 6)
        Inner inner = new Inner();
        @SettingsField(name = "codes", type = "int", hidden = true)
        List<Integer> codes = new ArrayList<>();
        @SettingsField(name = "names", type = "string", hidden = true)
        List<String> names = new ArrayList<>(Arrays.asList("a", "b"));
        @SettingsField(name = "inners", elementClass = Inner.class, hidden = true)
        List<Inner> inners = new ArrayList<>(Arrays.asList(new Inner()));
        @SettingsField(name = "tries", hidden = true)
        Integer tries = 2;
        @SettingsField(name = "code", hidden = true)
        byte code;
        /**
         * Has no annotation, so it is neither stored nor bound. It only records the view passed to
         * pick.
         */
        View picked;

        void pick(View v) {
            picked = v;
        }
    }

    @Test
    public void storeWritesEveryFieldWithItsType() throws Exception {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        // The context lets descrId resolve to text.
        JSONObject json = AppSettings.store(new Conf(), context);
        assertEquals("{\"options\":\"{\\\"pick\\\":\\\"pick\\\"}\",\"description\":\"Сервер\",\"value\":\"h\",\"type\":\"string\"}",
                json.getJSONObject("host").toString());
        assertEquals("password", json.getJSONObject("pass").getString("type"));
        assertEquals("Закрыть", json.getJSONObject("port").getString("description"));
        assertEquals("bool", json.getJSONObject("sound").getString("type"));
        assertEquals(5, json.getJSONObject("id").getLong("value"));
        assertEquals("long", json.getJSONObject("id").getString("type"));
        // A nested object is typed by its class name, and its value is a JSON object of the same
        // shape. A list of objects is typed "list".
        assertEquals(Inner.class.getName(), json.getJSONObject("inner").getString("type"));
        assertEquals(1, json.getJSONObject("inner").getJSONObject("value").getJSONObject("level").getInt("value"));
        assertEquals("list", json.getJSONObject("inners").getString("type"));
        assertEquals(1, json.getJSONObject("inners").getJSONArray("value").getJSONObject(0).getJSONObject("level").getInt("value"));

        // Cleared first, so the assertion shows the list is filled from the JSON.
        Conf loaded = new Conf();
        loaded.names.clear();
        assertTrue(AppSettings.loadFromJson(loaded, json));
        assertEquals(Arrays.asList("a", "b"), loaded.names);
    }

    @Test
    public void loadFillsObjectAndSkipsBadEntries() {
        Conf c = new Conf();
        // "abc" is not an int, so port keeps 80 while the other entries still apply and the call
        // returns true: a bad entry is skipped, not fatal.
        assertTrue(AppSettings.loadFromJson(c, "{\"host\":{\"value\":\"srv\"},\"port\":{\"value\":\"abc\"},"
                + "\"id\":{\"value\":9},\"sound\":{\"value\":false},\"inner\":{\"value\":{\"level\":{\"value\":3}}},"
                + "\"codes\":{\"value\":[{\"value\":4},{\"value\":6}]},\"inners\":{\"value\":[{\"level\":{\"value\":7}}]},"
                + "\"tries\":{\"value\":5},\"code\":{\"value\":9}}"));
        assertEquals("srv", c.host);
        assertEquals(80, c.port);
        assertEquals(9, c.id);
        assertFalse(c.sound);
        assertEquals(3, c.inner.level);
        assertEquals(Arrays.asList(4, 6), c.codes);
        assertEquals(7, c.inners.get(0).level);
        assertEquals(Integer.valueOf(5), c.tries);
        assertEquals(9, c.code);

        // Both null and non-JSON text return false.
        assertFalse(AppSettings.loadFromJson(c, (String) null));
        assertFalse(AppSettings.loadFromJson(c, "not json"));
    }

    @Test
    public void bindEditsAndStoresBack() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        Conf c = new Conf();
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        AppSettings.bind(c, group);
        // Measured and laid out 400 wide so the host EditText has real bounds. Its right compound
        // drawable (index 2) then sits near x = 399, and x = 10 falls outside it.
        group.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        group.layout(0, 0, 400, group.getMeasuredHeight());

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) labels.add(label(group, i).getText().toString());
        // The labels run in order 0 to 6; hidden and unmarked fields have no row.
        assertEquals(Arrays.asList("mode", "id", "Сервер", "pass", "Закрыть", "sound", "inner"), labels);

        Spinner mode = (Spinner) row(group, 0).getChildAt(1);
        assertEquals(1, mode.getSelectedItemPosition());
        EditText host = (EditText) row(group, 2).getChildAt(1);
        assertNotNull(host.getCompoundDrawables()[2]);
        touch(host, 10);
        assertNull(c.picked);
        touch(host, 399);
        assertSame(host, c.picked);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) row(group, 3).getChildAt(1)).getInputType());
        // The CheckBox of a boolean row takes the label's place.
        assertTrue(((CheckBox) label(group, 5)).isChecked());
        // The inner object's rows sit in a second child that starts GONE and toggles on each click
        // of the label.
        View inner = row(group, 6).getChildAt(1);
        assertEquals(View.GONE, inner.getVisibility());
        label(group, 6).performClick();
        assertEquals(View.VISIBLE, inner.getVisibility());
        label(group, 6).performClick();
        assertEquals(View.GONE, inner.getVisibility());

        mode.setSelection(0);
        host.setText("srv");
        ((EditText) row(group, 4).getChildAt(1)).setText("81");
        ((CheckBox) label(group, 5)).setChecked(false);
        ((EditText) row((ViewGroup) inner, 0).getChildAt(1)).setText("4");
        ((CheckBox) label((ViewGroup) inner, 1)).setChecked(false);
        // Returns true when every row parses, and writes the values into c and its inner object.
        assertTrue(AppSettings.store(group));
        assertEquals(10, c.mode);
        assertEquals("srv", c.host);
        assertEquals(81, c.port);
        assertFalse(c.sound);
        assertEquals(4, c.inner.level);
        assertFalse(c.inner.on);

        ((EditText) row(group, 4).getChildAt(1)).setText("x");
        assertFalse(AppSettings.store(group));
        ((EditText) row(group, 4).getChildAt(1)).setText("82");
        // With port valid again, a blank host alone makes store fail.
        host.setText(" ");
        assertFalse(AppSettings.store(group));
    }

    private static ViewGroup row(ViewGroup group, int i) {
        return (ViewGroup) group.getChildAt(i);
    }

    private static TextView label(ViewGroup group, int i) {
        return (TextView) row(group, i).getChildAt(0);
    }

    /**
     * Sends a lone ACTION_UP at height 5, with no down before it; the test expects this alone to
     * trigger the pick handler.
     */
    private static void touch(View v, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }
}
