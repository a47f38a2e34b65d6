/*
 * Shared constants for reaching the core service and settings provider, plus helpers that draw
 * text as a barcode bitmap and turn bytes into hex.
 */
package rs.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class Utils {
    public static final String FIELD_JSON = "JSON", FIELD_KEY = "AKEY";

    /**
     * The package is set, so the intent is explicit.
     */
    public static final Intent CORE_SERVICE_INTENT = //
            new Intent("rs.core.service").setPackage("rs.core");
    
    public static final Uri CONTENT_URI_GET = Uri.parse("content://rs.core.settings/get");
	public static final Uri CONTENT_URI_SET = Uri.parse("content://rs.core.settings/set");
	public static final Uri CONTENT_URI_TEST = Uri.parse("content://rs.core.settings/test");    
    
    private final static int WHITE = 0xFFFFFFFF;
    private final static int BLACK = 0xFF000000;
    
    /**
     * Поддержки штрих кодов и генерации рисунка для них
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        // Null text returns null. An IllegalArgumentException from the encoder is logged and also
        // returns null, while a WriterException reaches the caller.
        if (contents == null) return null;

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch(IllegalArgumentException e) {
            Log.d("RSCore", "Barcode write fail", e);
            return null;
        }

        // The matrix can differ from the requested size, so the bitmap takes its size from the
        // result.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        int offset = 0;
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row: with width 3, point x=2, y=1 is at index 5.
            offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    
    /**
     * Перевести байты в строку в HEX форме
     */
    public static String dump(byte[] bytes) {
    	// Null or empty input returns an empty string.
    	String out = "";
    	if(bytes == null)
    		return out;
    	
    	for (byte byt : bytes) {
			// A byte is printed as its unsigned value, so (byte) -1 becomes "FF" and every byte
			// takes two characters.
			out+= String.format("%02X", byt);
		}
    	return out;
    }
}
