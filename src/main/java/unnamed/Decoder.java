package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Per-direction animation table: for each of the four directions (0 up, 1 down, 2 left, 3 right)
 * stride frames, each naming a SpriteSheet group of the animation code.
 */
public abstract class Decoder {
	public short code;

	public int stride;

	public short[] table;

	/**
	 * Format: one type byte, 0 = no animation (null), 1 = PlainDecoder, 2 = TileLoader; the
	 * subclass body follows (see each readFrom).
	 */
	public static Decoder read(DataInputStream in) throws IOException {
		Decoder decoder;
		switch (in.readByte()) {
			case 1:
				decoder = new PlainDecoder();
				break;
			case 2:
				decoder = new TileLoader();
				break;
			default:
				return null;
		}
		decoder.readFrom(in);
		return decoder;
	}

	/**
	 * Direction-major: the frames of direction dir start at dir * stride.
	 */
	public final short lookup(int dir, int frame) {
		return this.table[dir * this.stride + frame];
	}

	/**
	 * The table is kept as read; nothing is packed.
	 */
	public final void packTable() {
	}

	public final boolean isEmpty() {
		return this.table == null || this.stride == 0;
	}

	/**
	 * Event id for step of frame, or -1 when the frame has no events.
	 */
	public int findIndex(int frame, int step) {
		return -1;
	}

	public void onEnter(int value) {
	}

	public void onExit(int value) {
	}

	public abstract void readFrom(DataInputStream in) throws IOException;

	public abstract void apply(Actor3 actor);

	public abstract int evaluate(int dir);
}
