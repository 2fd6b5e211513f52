/**
 * Builds a new 26-byte array from the first 22 input bytes followed by their standard CRC-32
 * (reflected polynomial 0xEDB88320, initial value and final XOR 0xFFFFFFFF), high byte first. The
 * 256-entry table is static and filled by the first constructor call, so all instances share it.
 */
final class Crc32Appender {
    private static long[] crcTable = null;
    private byte buf[];

    Crc32Appender() {
        buf = new byte[4];
        if (crcTable == null) {
            initCrcTable();
        }
    }

    private static void initCrcTable() {
        crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long l = i;
            for (int j = 0; j < 8; j++) {
                if ((l & 1) != 0) {
                    l = 0xedb88320L ^ l >> 1;
                } else {
                    l >>= 1;
                }
            }
            crcTable[i] = l;
        }
    }

    // Copies the first 22 bytes and appends their CRC-32, big-endian, as bytes 22..25.
    public final byte[] appendCrc(byte data[], int i) {
        byte result[] = new byte[26];
        System.arraycopy(data, 0, result, 0, 22);
        long crc = 0xffffffffL;
        // The index argument is overwritten, so the sum always starts at 0; data shorter than 22
        // bytes makes arraycopy throw.
        i = 0;
        for (int j = 22; i < j; i++) {
            crc = 0xff & data[i] ^ crc;
            crc = crcTable[(int) crc & 0xff] ^ crc >> 8;
        }

        long checksum = crc ^ 0xffffffffL;
        buf[0] = (byte) (0xff & checksum >>> 24);
        buf[1] = (byte) (0xff & checksum >>> 16);
        buf[2] = (byte) (0xff & checksum >>> 8);
        buf[3] = (byte) (0xff & checksum);
        System.arraycopy(buf, 0, result, 22, buf.length);
        return result;
    }
}
