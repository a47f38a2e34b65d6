/*
 * Reads an NFC tag's ID and memory into a hex string and carries the result as a Parcelable. The
 * first technology in the tag's list that is MifareClassic or NfcV chooses the reader.
 */
package rs.core.hw;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcV;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import rs.core.Utils;

/**
 * Generic Tag data class
 */
public class NfcTag implements Parcelable, DeviceData {
	public final byte[] ID;
	public String DATA = "", TYPE = "Unknown";
	/**
	 * Layout from the last read. These are not parcelled, so a copy built from a Parcel has 0
	 * here.
	 */
	public int SECTORS, BLOCKS, BLOCK_SIZE;

	public NfcTag(final Tag tag, byte[][] keys) throws IOException {
		ID = tag.getId();
		
		for (String tech : tag.getTechList()) {
			if (MifareClassic.class.getName().equals(tech)) {
				readMifareClassic(tag, keys);
				break;
			}else if(NfcV.class.getName().equals(tech)) {
				readNfcV(tag);
				break;
			}
		}
	}
	
	public NfcTag(Parcel in) {
		ID = new byte[in.readInt()];
		in.readByteArray(ID);
		DATA = in.readString();
		TYPE = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public void readNfcV(final Tag tag) throws IOException {
		NfcV io = NfcV.get(tag);
		try {
			io.connect();

			// Request frame: two header bytes, eight UID bytes copied from the tag ID, and a last
			// byte set to the block index on each pass.
			byte[] CMD = new byte[] { 
					(byte) 0x20, (byte) 0x20, //
					0, 0, 0, 0, 0, 0, 0, 0, // UID
					0 };

			BLOCKS = 1;
			SECTORS = 28;
			DATA = "";
			BLOCK_SIZE = -1;
			
			System.arraycopy(tag.getId(), 0, CMD, 2, 8);
			
			byte[] read = null;
			// Reads up to 28 blocks and stops at the first reply whose leading status byte is not
			// zero, leaving SECTORS as the number read.
			for (byte i = 0; i < SECTORS; i++) {
				CMD[CMD.length - 1] = i;

				read = io.transceive(CMD);
				if (read[0] != 0) {
					SECTORS = i;
					break;
				}

				if (!DATA.isEmpty())
					DATA += ";";
				// The first reply fixes the block size as its length minus the status byte: a
				// 5-byte reply gives 4 data bytes, i.e. 8 hex characters per block, joined by ";".
				if (BLOCK_SIZE == -1)
					BLOCK_SIZE = read.length - 1;
				
				DATA += Utils.dump(Arrays.copyOfRange(read, 1, BLOCK_SIZE + 1));
			}
			TYPE = "NfcV";
		} catch (IOException io_error) {
			Log.e("RSCore", "Error reading NfcV", io_error);
			throw io_error;
		} finally {
			try {
				io.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void readMifareClassic(final Tag tag, byte[][] keys) throws IOException {		
		SECTORS = 0x10;
		BLOCKS = 0x04;
		BLOCK_SIZE = 0x10;

		MifareClassic io = MifareClassic.get(tag);
		try {
			io.connect();
			byte[] key;
			Log.d("RSCore", "Auth this key " + (keys == null ? " null " : keys.toString()));
			for (int i = 0; i < SECTORS; i++) {
				key = MifareClassic.KEY_DEFAULT;
				if(keys != null && keys.length > i && keys[i] != null) key = keys[i];
				
				if (io.authenticateSectorWithKeyA(i, key)) {
					for (int j = 0; j < BLOCKS; j++) {
						// Block numbers run across sectors, so sector 2, block 1 is block 9.
						byte[] data = io.readBlock(BLOCKS * i + j);

						for (int k = 0; k < BLOCK_SIZE; k++) {
							if (data == null)
								DATA += "00";
							else
								DATA += String.format("%02X", data[k]);
						}
					}
				} else {
					Log.d("RSCore", "Sector " + i + " auth with " + key + " fail");
				}
				
				// Once any data exists, every sector ends with ";". A sector that fails to
				// authenticate adds at most this separator.
				if (!DATA.isEmpty())
					DATA += ";";
			}
			TYPE = "MifareClassic";
		} catch (IOException io_exc) {
			throw io_exc;
		} finally {
			if (io != null) {
				try {
					io.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public String tagId() {
		String in = "";
		// Two uppercase hex digits per byte, e.g. {0x04, 0xA1} gives "04A1".
		for(byte b: ID) {
			in+= String.format("%02X", b);
		}
		return in;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        // The length goes first so the Parcel constructor can size the array. The field order must
        // match that constructor.
        out.writeInt(ID.length);
        out.writeByteArray(ID);
        out.writeString(DATA);
        out.writeString(TYPE);
	}

	public static final Parcelable.Creator<NfcTag> CREATOR = new Parcelable.Creator<NfcTag>() {
		public NfcTag createFromParcel(Parcel in) {
			return new NfcTag(in);
		}

		public NfcTag[] newArray(int size) {
			return new NfcTag[size];
		}
	};
}
