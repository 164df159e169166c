/*
 * Reads an enabled flag, an interval stored in seconds and kept in milliseconds (5 becomes 5000),
 * then minimum and maximum counts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Timing {
	public int intervalMs;
	public int maxCount;
	public int minCount;
	public boolean enabled;

	public final void read(DataInputStream in) throws IOException {
		this.enabled = in.readBoolean();
		this.intervalMs = in.readShort() * 1000;
		this.minCount = in.readShort();
		this.maxCount = in.readShort();
	}
}
