/*
 * Checks the result types the core hands across processes. IException and a ScriptResult of
 * MethodResults must survive a Parcel round trip. Utils must draw barcodes and hex dumps, and
 * RSCoreUILog must write to both its file and the Android log. Each Parcelable goes through copy,
 * which writes, rewinds and rebuilds it, so the tests see only what the parcel carries.
 */
package rs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rs.core.data.MethodResult;
import rs.core.data.ScriptResult;
import rs.core.ui.utils.RSCoreUILog;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        // Without rewinding, createFromParcel would start reading at the end of the written data.
        p.setDataPosition(0);
        return creator.createFromParcel(p);
    }

    @Test
    public void exceptionCrossesParcelAsClassAndMessage() {
        // IException is built through an anonymous subclass; after the round trip only the class
        // name and message remain, which is enough to recreate an IllegalStateException.
        IException boom = copy(new IException(new IllegalStateException("boom")) {}, IException.CREATOR);
        Exception rebuilt = boom.asException();
        assertEquals(IllegalStateException.class, rebuilt.getClass());
        assertEquals("boom", rebuilt.getMessage());
        // asError joins both into one message of the form "Class: <name> Message: <text>".
        assertEquals("Class: java.lang.IllegalStateException Message: boom", boom.asError().getMessage());

        // NoError comes back as NoError with its own fixed message; the "ignored" text is not
        // kept.
        IException none = copy(new IException(new NoError("ignored")) {}, IException.CREATOR);
        assertEquals(NoError.class, none.asError().getClass());
        assertEquals("Нет ошибок", none.asError().getMessage());
        // An anonymous exception class cannot be rebuilt, so asException returns null.
        assertNull(new IException(new Exception() {}) {}.asException());
    }

    @Test
    public void methodResultsListFailuresAndCrossParcel() {
        MethodResult fail = new MethodResult("print", new IllegalStateException("no paper", new Exception("cover open")));
        // errors() lists the simple class name, then the message, then a "Caused by:" line for the
        // cause, then stack frames written as Class.method:...
        List<String> errors = (List<String>) fail.errors();
        assertEquals(Arrays.asList("IllegalStateException", "no paper", "Caused by: cover open"), errors.subList(0, 3));
        assertTrue(errors.get(3).startsWith(getClass().getName() + ".methodResultsListFailuresAndCrossParcel:"));
        // A null exception means success and gives an empty list.
        assertTrue(new MethodResult("beep", null).errors().isEmpty());

        ScriptResult script = new ScriptResult();
        script.add(new MethodResult("beep", null));
        script.add(fail);
        // Order, names, success flags and the full error lists all survive the copy.
        ScriptResult back = copy(script, ScriptResult.CREATOR);
        assertEquals(2, back.size());
        assertTrue(back.get(0).isSuccess());
        assertEquals("print", back.get(1).name());
        assertFalse(back.get(1).isSuccess());
        assertEquals(errors, back.get(1).errors());
    }

    @Test
    public void barcodeImagesAreBlackOnWhiteMatrix() throws Exception {
        for (BarcodeFormat format : new BarcodeFormat[]{BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128}) {
            // The bitmap must match ZXing's matrix in size and pixels: set bits are opaque black
            // and clear bits opaque white.
            Bitmap bitmap = Utils.encodeAsBitmap("RS-12345", format, 120, 60);
            BitMatrix matrix = new MultiFormatWriter().encode("RS-12345", format, 120, 60);
            assertEquals(matrix.getWidth(), bitmap.getWidth());
            assertEquals(matrix.getHeight(), bitmap.getHeight());
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    assertEquals(matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF, bitmap.getPixel(x, y));
                }
            }
        }
        // Null content, and content that EAN-13 cannot encode, both give null instead of an
        // exception.
        assertNull(Utils.encodeAsBitmap(null, BarcodeFormat.QR_CODE, 10, 10));
        assertNull(Utils.encodeAsBitmap("not digits", BarcodeFormat.EAN_13, 10, 10));
        // dump writes two uppercase hex digits per byte, and null gives "".
        assertEquals("0AFF00", Utils.dump(new byte[]{0x0A, (byte) 0xFF, 0}));
        assertEquals("", Utils.dump(null));
    }

    @Test
    public void uiLogWritesFileAndAndroidLog() throws Exception {
        RSCoreUILog.w("диск почти полон", new RuntimeException("x"));
        Field f = RSCoreUILog.class.getDeclaredField("logFile");
        f.setAccessible(true);
        // logFile is private and static, so it is read through reflection.
        List<String> lines = Files.readAllLines(((File) f.get(null)).toPath());
        int at = lines.size() - 1;
        while (!lines.get(at).endsWith("\tW\tдиск почти полон")) at--;
        // The format is HH:mm:ss, tab, level letter, tab, message; the next line holds the first
        // stack frame of the passed exception, which was created in this method.
        assertTrue(lines.get(at).matches("\\d\\d:\\d\\d:\\d\\d\tW\tдиск почти полон"));
        assertTrue(lines.get(at + 1).startsWith("\t" + getClass().getName() + ".uiLogWritesFileAndAndroidLog at "));
        assertEquals("диск почти полон", ShadowLog.getLogsForTag("RSCoreUILog").get(0).msg);
    }
}
