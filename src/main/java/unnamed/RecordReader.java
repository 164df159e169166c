package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads past records that the game keeps no data of.
 */
public final class RecordReader {
	/**
	 * Format: s16 length, then that many bytes.
	 */
	public static void skip(DataInputStream in) throws IOException {
		in.skipBytes(in.readShort());
	}
}
