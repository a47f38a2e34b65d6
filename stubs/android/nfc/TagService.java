/*
 * Stand-in for the NFC reader's tag service (android.nfc.INfcTag), the device side that Tag and
 * the android.nfc.tech classes talk to. It holds one tag's memory and answers MIFARE Classic
 * authenticate (key A) and read block, and NfcV read single block as a reader would; whatever it
 * does not override (connect succeeds) is answered by INfcTag.Default.
 */
package android.nfc;

import java.util.Arrays;

public class TagService extends INfcTag.Default {
    private final byte[][] blocks;
    private final byte[][] keys;
    private int authenticated = -1;

    /**
     * @param blocks the tag's memory, one array a block
     * @param keys   MIFARE Classic key A of each sector; null for an NfcV tag
     */
    public TagService(byte[][] blocks, byte[][] keys) {
        this.blocks = blocks;
        this.keys = keys;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        int block = data[data.length - 1] & 0xFF;
        switch (data[0]) {
            case 0x60: // MIFARE Classic: authenticate a sector with key A
                int sector = (data[1] & 0xFF) / 4;
                authenticated = Arrays.equals(Arrays.copyOfRange(data, 6, 12), keys[sector]) ? sector : -1;
                return authenticated < 0 ? failure() : success(new byte[0]);
            case 0x30: // MIFARE Classic: read a block of the authenticated sector
                return block / 4 == authenticated ? success(blocks[block]) : failure();
            case 0x20: // NfcV: addressed read single block, status byte first
                if (block >= blocks.length) return success(new byte[]{0x01, 0x10});
                byte[] answer = new byte[blocks[block].length + 1];
                System.arraycopy(blocks[block], 0, answer, 1, blocks[block].length);
                return success(answer);
            default:
                return failure();
        }
    }

    private static TransceiveResult success(byte[] data) {
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, data);
    }

    private static TransceiveResult failure() {
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }
}
