/*
 * Holds a scanned code's text and its symbology, built from device codes, intents or parcels.
 * BarcodeTypes maps one or more numeric device codes per symbology to one enum value.
 */
package rs.core.hw;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Simple Barcode Class
 */
public class Barcode implements Parcelable, DeviceData {
    public static enum BarcodeTypes {
        unknown(0),
        all(-1),
        ean13(0x0B, 0x37),
        ean8(0x0A, 0x36),
        code39(0x01, 0x43),
        code93(0x07),
        code128(0x03, 0x6F),
        qr(0x1C),
        pdf417(0x11),
        interleaved2of5(0x06, 0x32),
        upca(-117, 0x31, 0x08, 0x30),
        upce(0x09),
        datamatrix(0x77, 0x1B),
        maxicode(0x78, 0x25),
        msi(0x0E),
        gs128,
        gs1Expanded,
        gs1Limited,
        gs1Stacked,
        ean13_2of5,
        micropdf417,
        azcode,
        ean13Sum;

        /**
         * Symbologies declared without codes have an empty array, so decodeType can't match them.
         */
        private final int[] code;
        BarcodeTypes(int... codes) {
            this.code = codes;
        }

        /**
         * Checks values in declaration order and returns the first symbology that lists the code.
         * For example, 0x37 gives ean13 and 0x30 gives upca. Unmatched codes give unknown, as does
         * 0.
         */
        public static BarcodeTypes decodeType(int code) {
            for (BarcodeTypes i : BarcodeTypes.values()) {
                for (int c = 0; c < i.code.length; c++) {
                    if (i.code[c] == code) return i;
                }
            }
            return unknown;
        }
        
        public int code() {
        	return code[0];
        }
    }

    public BarcodeTypes type;
    public String value;

    public Barcode(Parcel in) {
        // The type is stored by ordinal, so reordering or inserting enum values changes how
        // earlier parcels decode.
        type = BarcodeTypes.values()[in.readInt()];
        value = in.readString();
    }

    public Barcode(Intent it) {
    	// The text is the first "length" bytes of the array in the default charset; a missing
    	// length gives an empty string. The "barcodeType" byte is sign-extended, so values above
    	// 0x7F arrive negative.
    	if(it.hasExtra("barocode")) {
	    	value = new String(it.getByteArrayExtra("barocode"), 0, it.getIntExtra("length", 0));
	    	type = BarcodeTypes.decodeType(it.getByteExtra("barcodeType", (byte) 0));
    	} else {
    		// Without the byte array, the text comes from the "se4500" extra and the type is
    		// always code128.
    		value = it.getExtras().get("se4500").toString();
    		type = BarcodeTypes.code128;	
    	}
    	
    	Log.d("RSCore", "Got " + type + "  for " + it.getByteExtra("barcodeType", (byte) 0));

    	
    }

    public Barcode(int barcodeType, int length, byte[] barcode) {
        type = BarcodeTypes.decodeType(barcodeType);
        value = new String(barcode, 0, length);
    }

    public Barcode(BarcodeTypes type, String value) {
        this.value = value;
        this.type = type;
    }

    public Barcode(int barcodeType, String barcode) {
        this.value = barcode;
        this.type = BarcodeTypes.decodeType(barcodeType);
    }

    @Override
    public String toString() {
        return value + " (" + type + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type.ordinal());
        out.writeString(value);
    }

    public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in);
        }

        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
