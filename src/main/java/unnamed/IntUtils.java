package unnamed;

/**
 * Boxing of script numbers, which are Integers; small values share one box each.
 */
public final class IntUtils {
	private static final Integer[] SMALL = new Integer[256];

	public static int normalize(Object value) {
		return ((Integer) value).intValue();
	}

	public static Integer toInteger(int value) {
		if (value >= 0 && value < SMALL.length) {
			Integer box = SMALL[value];
			if (box == null) {
				box = new Integer(value);
				SMALL[value] = box;
			}
			return box;
		}
		return new Integer(value);
	}
}
