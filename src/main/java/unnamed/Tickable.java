package unnamed;

/**
 * A node of a condition or value expression: it reads its own data, then yields its value.
 */
public interface Tickable {
	void handle(ByteReader in);

	int getId();
}
