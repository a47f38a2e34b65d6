/*
 * Drives FileBrowseDialog in read mode and then in write mode on Robolectric's external storage.
 * It checks folder listing, navigation, the filename field and which File reaches the callback.
 * Both picks land in the shared picked list, at index 0 and index 1.
 */
package rs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rs.corelibrary.R;

@RunWith(RobolectricTestRunner.class)
public class FileBrowseDialogTest {
    private final List<File> picked = new ArrayList<>();

    @Test
    public void picksJsonFileFromFolders() throws Exception {
        File root = Environment.getExternalStorageDirectory(), docs = new File(root, "docs");
        // b.txt next to a.json checks that the listing inside docs shows only a.json.
        assertTrue(docs.mkdirs());
        assertTrue(new File(docs, "a.json").createNewFile());
        assertTrue(new File(docs, "b.txt").createNewFile());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        FileBrowseDialog.show(activity, (f, writeMode) -> picked.add(f), false);
        // Idling the main looper lets the dialog appear before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_folders);
        EditText name = dialog.findViewById(R.id.ed_filename);
        // In read mode (false) the filename field is disabled and is filled only by clicking a
        // file.
        assertFalse(name.isEnabled());
        assertEquals("[.., docs]", names(list));
        // Position 0 is the ".." entry, so position 1 is the first real item: this click enters
        // docs, and the next one picks a.json.
        click(list, 1);
        assertEquals("[.., a.json]", names(list));
        click(list, 1);
        assertEquals("a.json", name.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(new File(docs, "a.json"), picked.get(0));

        FileBrowseDialog.show(activity, (f, writeMode) -> picked.add(f), true);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        list = dialog.findViewById(R.id.lv_folders);
        name = dialog.findViewById(R.id.ed_filename);
        // In write mode the name starts as settings.json, and the dialog reopens in docs, the
        // folder used last.
        assertEquals("settings.json", name.getText().toString());
        assertEquals("[.., a.json]", names(list));
        click(list, 0);
        // After ".." the list shows root's children, so item 1's parent is root.
        assertEquals(root, new File(list.getItemAtPosition(1).toString()).getParentFile());
        name.setText("");
        // An empty name disables OK, so nothing can be picked without a name.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("new.json");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(new File(root, "new.json"), picked.get(1));
    }

    private static void click(ListView list, int position) {
        // Item clicks are simulated with no view, and the position is passed again as the row id.
        list.performItemClick(null, position, position);
    }

    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        // Every item is a File, including ".." whose getName is "..".
        for (int i = 0; i < list.getCount(); i++) names.add(((File) list.getItemAtPosition(i)).getName());
        return names.toString();
    }
}
