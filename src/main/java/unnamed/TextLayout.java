package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A centred message of one or more lines in one colour, shown by the stage for a moment (NPC action
 * argument type 24).
 */
public final class TextLayout {
	public int color;

	public char[] chars;

	/**
	 * (offset, length) pairs into chars, one pair per line.
	 */
	public int[] lineBounds;

	/**
	 * Format: s32 colour (0xRRGGBB), then UTF text whose lines are split by '\n'.
	 */
	public final void readText(DataInputStream in) throws IOException {
		this.color = in.readInt();
		this.chars = in.readUTF().toCharArray();
		int lines = 1;
		for (int i = 0; i < this.chars.length; i++) {
			if (this.chars[i] == '\n') {
				lines++;
			}
		}
		this.lineBounds = new int[lines * 2];
		int start = 0;
		int line = 0;
		for (int i = 0; i <= this.chars.length; i++) {
			if (i == this.chars.length || this.chars[i] == '\n') {
				this.lineBounds[line++] = start;
				this.lineBounds[line++] = i - start;
				start = i + 1;
			}
		}
	}
}
