package rs.core.hw;

/**
 * Data read from a device of the terminal: a barcode, an NFC tag
 */
public interface DeviceData {
}
