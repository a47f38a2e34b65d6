/*
 * Exercises the terminal hardware classes under Robolectric. An IPrinter subclass prints either
 * directly or through its spool folder. Barcode is built from scanner intents, raw codes and a
 * Parcel. NfcTag reads MifareClassic and NfcV tags served by a TagService built from block arrays.
 * Expected strings are assembled in the test, so each read is checked byte for byte.
 */
package rs.core.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.TagService;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.core.hw.Barcode.BarcodeTypes;
import settings.SettingsField;

@RunWith(RobolectricTestRunner.class)
public class HardwareTest {
    public static class LabelConfig extends BasePrinterConfig {
        @SettingsField(name = "copies")
        int copies = 1;
    }

    static class LabelPrinter extends IPrinter {
        /**
         * Names LabelConfig as the config class of this printer.
         */
        static final Class<?> CONFIG_CLASS = LabelConfig.class;
        final List<PrintJob> printed = new ArrayList<>();

        LabelPrinter(Context context) {
            super(context);
        }

        @Override
        protected synchronized void startJob(PrintJob job) {
            printed.add(job);
        }
    }

    @Test
    public void printerPrintsAtOnceOrSpoolsInOrder() throws Exception {
        LabelPrinter printer = new LabelPrinter(RuntimeEnvironment.getApplication());
        LabelConfig config = new LabelConfig();
        config.copies = 3;
        // With an empty spool and the printer not opened, the job reaches startJob at once and
        // holds the same config object.
        printer.addJob(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), config);
        assertSame(config, printer.printed.get(0).CONFIG);

        // A file already in SPOOLER makes the next job queue behind it instead of printing.
        try (FileOutputStream junk = new FileOutputStream(new File(printer.SPOOLER, "junk"))) {
            junk.write("not a job".getBytes());
        }
        printer.addJob(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), config);
        assertEquals(1, printer.printed.size());
        // Two files are now spooled: the junk and the queued job.
        assertEquals(2, printer.SPOOLER.listFiles().length);

        // open starts the printer thread that drains the spool; the loop waits up to 100 × 50 ms,
        // 5 seconds, for the spool to empty.
        printer.open(config);
        for (int i = 0; i < 100 && printer.SPOOLER.listFiles().length > 0; i++) Thread.sleep(50);
        printer.close();
        assertEquals(0, printer.SPOOLER.listFiles().length);
        printer.join(2000);
        assertFalse(printer.isAlive());
        // Only the real job is printed; the junk file is gone without ever reaching startJob.
        assertEquals(2, printer.printed.size());
        IPrinter.PrintJob spooled = printer.printed.get(1);
        // The spooled job is restored with copies 3 and the 8-pixel-wide bitmap.
        assertEquals(3, ((LabelConfig) spooled.CONFIG).copies);
        assertEquals(8, spooled.BITMAP.getWidth());
        // For IPrinter itself, createConfigFor yields a plain BasePrinterConfig.
        assertEquals(BasePrinterConfig.class, IPrinter.createConfigFor(IPrinter.class).getClass());
    }

    @Test
    public void barcodeFromScannerAndCodes() {
        // With length 13, only the first 13 bytes under "barocode" count, so "xx" is dropped; type
        // byte -117 decodes as upca.
        Intent scan = new Intent().putExtra("barocode", "4601234567893xx".getBytes())
                .putExtra("length", 13).putExtra("barcodeType", (byte) -117);
        assertEquals("4601234567893 (upca)", new Barcode(scan).toString());
        // A string under the se4500 extra gives code128.
        assertEquals("ABC (code128)", new Barcode(new Intent().putExtra("se4500", "ABC")).toString());
        // Length 2 cuts "123" to "12", and code 0x1C is qr.
        assertEquals("12 (qr)", new Barcode(0x1C, 2, "123".getBytes()).toString());

        // Each code pairs by position with a name in types; for example -1 gives all and 0x55
        // gives unknown.
        int[] codes = {0x0B, 0x37, 0x0A, 0x36, 0x01, 0x43, 0x07, 0x03, 0x6F, 0x1C, 0x11, 0x06, 0x32,
                -117, 0x31, 0x08, 0x30, 0x09, 0x77, 0x1B, 0x78, 0x25, 0x0E, -1, 0x55};
        String types = "ean13 ean13 ean8 ean8 code39 code39 code93 code128 code128 qr pdf417 interleaved2of5 "
                + "interleaved2of5 upca upca upca upca upce datamatrix datamatrix maxicode maxicode msi all unknown";
        StringBuilder decoded = new StringBuilder();
        for (int code : codes) decoded.append(decoded.length() > 0 ? " " : "").append(BarcodeTypes.decodeType(code));
        assertEquals(types, decoded.toString());

        Parcel p = Parcel.obtain();
        new Barcode(BarcodeTypes.ean8, "12345670").writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals("12345670 (ean8)", Barcode.CREATOR.createFromParcel(p).toString());
    }

    @Test
    public void nfcReadsMifareClassicSectors() throws Exception {
        // The tag has 64 blocks of 16 bytes, each filled with its own index, grouped as 16 sectors
        // of 4 blocks; tagKeys holds each sector's key.
        byte[][] blocks = new byte[64][16], tagKeys = new byte[16][];
        for (int b = 0; b < 64; b++) java.util.Arrays.fill(blocks[b], (byte) b);
        for (int s = 0; s < 16; s++) tagKeys[s] = MifareClassic.KEY_DEFAULT;
        byte[] key1 = {1, 2, 3, 4, 5, 6};
        tagKeys[1] = key1;
        // Sector 2 gets a key the reader is never given, so it must read as empty.
        tagKeys[2] = new byte[]{9, 9, 9, 9, 9, 9};
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{4, 0});
        Tag tag = new Tag(new byte[]{(byte) 0xDE, (byte) 0xAD, 0x01, 0x02},
                new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC}, new Bundle[]{nfcA, new Bundle()},
                1, 0, new TagService(blocks, tagKeys));
        // Robolectric's shadow of connect() does not reach the tag service: mark the tag connected
        tag.setConnectedTechnology(TagTechnology.MIFARE_CLASSIC);

        // Keys are given per sector index, none for sector 0 and key1 for sector 1; the expected
        // data shows that sector 0 and sectors 3 to 15, which use the default key, read as well.
        NfcTag read = new NfcTag(tag, new byte[][]{null, key1});
        StringBuilder expected = new StringBuilder();
        for (int s = 0; s < 16; s++) {
            // Each readable sector gives four blocks of 32 hex characters followed by ';', and
            // sector 2 adds only ';'; for example sector 1 gives "04"×16, "05"×16, "06"×16,
            // "07"×16, then ';'.
            for (int b = 4 * s; s != 2 && b < 4 * s + 4; b++) expected.append(String.format("%02X", b).repeat(16));
            expected.append(';');
        }
        assertEquals("MifareClassic", read.TYPE);
        assertEquals(expected.toString(), read.DATA);
        // tagId is the id bytes written in uppercase hex.
        assertEquals("DEAD0102", read.tagId());

        Parcel p = Parcel.obtain();
        read.writeToParcel(p, 0);
        p.setDataPosition(0);
        // The id, data and type all survive the Parcel copy.
        NfcTag copy = NfcTag.CREATOR.createFromParcel(p);
        assertEquals("DEAD0102", copy.tagId());
        assertEquals(read.DATA, copy.DATA);
        assertEquals("MifareClassic", copy.TYPE);
    }

    @Test
    public void nfcReadsNfcVBlocksUntilError() throws Exception {
        Bundle nfcV = new Bundle();
        nfcV.putByte("respflags", (byte) 0);
        nfcV.putByte("dsfid", (byte) 0);
        // Three 4-byte blocks; reading stops after the third, the last one the service holds.
        byte[][] blocks = {{0x0A, 0x0B, 0x0C, 0x0D}, {1, 2, 3, 4}, {(byte) 0xFF, 0, 0, 1}};
        Tag tag = new Tag(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, new int[]{TagTechnology.NFC_V},
                new Bundle[]{nfcV}, 1, 0, new TagService(blocks, null));
        tag.setConnectedTechnology(TagTechnology.NFC_V);
        NfcTag read = new NfcTag(tag, null);
        assertEquals("NfcV", read.TYPE);
        // Each block becomes 8 hex digits, and blocks are joined by ';' with none at the end.
        assertEquals("0A0B0C0D;01020304;FF000001", read.DATA);
        // SECTORS counts the blocks read, and BLOCK_SIZE is their byte length.
        assertTrue(read.SECTORS == 3 && read.BLOCK_SIZE == 4);
    }
}
