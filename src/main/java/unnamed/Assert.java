package unnamed;

/**
 * Script-engine assertion: a false condition raises a script error with the message.
 */
public final class Assert {
	public static void require(boolean ok, String message) {
		if (!ok) {
			throw new ValueException(message);
		}
	}
}
