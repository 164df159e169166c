/*
 * Reads big-endian values from a byte array through a cursor that each read advances; setData and
 * reset rewind it to 0. Reading past the end throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class ByteReader {
    public byte[] data;
    public int pos;

    public ByteReader() {
    }

    public ByteReader(byte[] data) {
        setData(data);
    }

    public final void setData(byte[] data) {
        this.data = data;
        this.pos = 0;
    }

    public final void reset() {
        pos = 0;
    }

    public final byte readByte() {
        return data[pos++];
    }

    public final short readShort() {
        // Example: bytes 0x01, 0x02 give 258.
        short value = (short) (((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
        pos += 2;
        return value;
    }

    public final int readInt() {
        int value = ((data[pos] & 0xFF) << 24)
                | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8)
                | (data[pos + 3] & 0xFF);
        pos += 4;
        return value;
    }

    // Length-prefixed UTF-8 string.
    public final String readString() {
        try {
            // The length is a signed short, so a prefix above 32767 turns negative and the String
            // constructor throws, with pos already moved past the prefix.
            int len = readShort();
            String s = new String(data, pos, len, "UTF-8");
            pos += len;
            return s;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void skip(int count) {
        pos += count;
    }

    public final boolean readBoolean() {
        // Only a byte of exactly 1 is true; 2 or -1 read as false.
        return readByte() == 1;
    }

    public final char readChar() {
        // The high byte is not masked, but the char cast keeps only 16 bits, so its sign extension
        // drops out.
        char value = (char) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
        pos += 2;
        return value;
    }

    public final byte readRawByte() {
        return readByte();
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so checked exceptions escape without a declaration;
        // callers write throw rethrow(t) so the compiler sees that path end.
        throw (T) thrown;
    }
}
