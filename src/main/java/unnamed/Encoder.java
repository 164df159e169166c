/*
 * Computes the MD5 digest of a byte array as 32 lower-case hex digits, using one shared instance
 * from getInstance. encode pads the input to whole 64-byte blocks and runs the 64-step compression
 * over each block with the shift and sine tables. It then prints the four state words.
 */
package unnamed;

/**
 * Check string of a resource body: the MD5 digest of the bytes as 32 lower-case hex digits,
 * computed by hand since CLDC has no message digests.
 */
public final class Encoder {
	private static Encoder instance;

	private static final int[] SHIFTS = {
		7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
		5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
		4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
		6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };

	private static final int[] SINES = new int[64];

	static {
		// floor(abs(sin(i + 1)) * 2^32), as the MD5 definition gives them.
		for (int i = 0; i < 64; i++) {
			SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	public static Encoder getInstance() {
		if (instance == null) {
			instance = new Encoder();
		}
		return instance;
	}

	public final String encode(byte[] data) {
		int length = data.length;
		// Padding: 0x80, zeros up to 56 mod 64, then the bit length as 8 little-endian bytes.
		int total = ((length + 8) / 64 + 1) * 64;
		byte[] padded = new byte[total];
		System.arraycopy(data, 0, padded, 0, length);
		padded[length] = (byte) 0x80;
		long bits = (long) length << 3;
		for (int i = 0; i < 8; i++) {
			padded[total - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int a0 = 0x67452301;
		int b0 = 0xefcdab89;
		int c0 = 0x98badcfe;
		int d0 = 0x10325476;
		int[] words = new int[16];
		for (int block = 0; block < total; block += 64) {
			for (int i = 0; i < 16; i++) {
				int p = block + (i << 2);
				// Message words are read little-endian, low byte first.
				words[i] = (padded[p] & 0xff) | (padded[p + 1] & 0xff) << 8 | (padded[p + 2] & 0xff) << 16
						| (padded[p + 3] & 0xff) << 24;
			}
			int a = a0;
			int b = b0;
			int c = c0;
			int d = d0;
			for (int i = 0; i < 64; i++) {
				int f;
				int g;
				// The four rounds of 16 steps each use their own mixing function and order of
				// message words, with g indexing words.
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) & 15;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) & 15;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) & 15;
				}
				int sum = a + f + SINES[i] + words[g];
				a = d;
				d = c;
				c = b;
				// The state words rotate one place each step, and b gains the sum rotated left by
				// that step's shift.
				b = b + (sum << SHIFTS[i] | sum >>> (32 - SHIFTS[i]));
			}
			a0 += a;
			b0 += b;
			c0 += c;
			d0 += d;
		}
		StringBuffer hex = new StringBuffer(32);
		int[] state = { a0, b0, c0, d0 };
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// Each state word is printed low byte first, so a0's lowest byte leads the string.
				int v = state[i] >>> (8 * j) & 0xff;
				hex.append("0123456789abcdef".charAt(v >> 4));
				hex.append("0123456789abcdef".charAt(v & 15));
			}
		}
		return hex.toString();
	}
}
