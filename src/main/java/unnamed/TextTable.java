package unnamed;

import java.io.DataInputStream;

/**
 * The game's texts by id, read once from /text.dat.
 */
public final class TextTable {
	private static TextTable instance;

	private String[] texts;

	/**
	 * Format: s16 count, then count UTF texts; a text's id is its place in the list, from 0. A
	 * missing resource gives no texts.
	 */
	TextTable(String path) {
		try {
			DataInputStream in = ImageUtil.openDataStream(path);
			int count = in.readShort();
			String[] read = new String[count];
			for (int i = 0; i < count; i++) {
				read[i] = in.readUTF();
			}
			in.close();
			this.texts = read;
		} catch (Exception e) {
			this.texts = new String[0];
		}
	}

	public static TextTable getInstance() {
		if (instance == null) {
			instance = new TextTable("/text.dat");
		}
		return instance;
	}

	/**
	 * An id outside the table gives an empty text.
	 */
	private String textOf(short id) {
		if (id < 0 || id >= this.texts.length) {
			return "";
		}
		return this.texts[id];
	}

	public final char[] getText(short id) {
		return this.textOf(id).toCharArray();
	}

	public final void appendText(short id, StringBuffer buffer) {
		buffer.append(this.textOf(id));
	}
}
