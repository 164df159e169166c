package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Named entries packed into one resource, found through an index resource. The index is read when
 * first needed and dropped by clear().
 */
public final class ResourceArchive {
	private String idxPath;

	private String pkgPath;

	private String[] names;

	private int[] offsets;

	private int[] sizes;

	public ResourceArchive(String idxPath, String pkgPath) {
		this.idxPath = idxPath;
		this.pkgPath = pkgPath;
	}

	/**
	 * Format of the .idx: s16 count, then count x { UTF name, s32 offset, s32 size }; an entry is
	 * the size bytes at offset in the .pkg, stored as they are. A missing index means no entries.
	 */
	private void loadIndex() {
		if (this.names != null) {
			return;
		}
		DataInputStream in = null;
		try {
			in = ImageUtil.openDataStream(this.idxPath);
			int count = in.readShort();
			String[] entryNames = new String[count];
			int[] entryOffsets = new int[count];
			int[] entrySizes = new int[count];
			for (int i = 0; i < count; i++) {
				entryNames[i] = in.readUTF();
				entryOffsets[i] = in.readInt();
				entrySizes[i] = in.readInt();
			}
			this.offsets = entryOffsets;
			this.sizes = entrySizes;
			this.names = entryNames;
		} catch (Exception e) {
			this.names = new String[0];
			this.offsets = new int[0];
			this.sizes = new int[0];
		}
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			// A missing resource leaves a stream over nothing.
		}
	}

	private int indexOf(String name) {
		this.loadIndex();
		for (int i = 0; i < this.names.length; i++) {
			if (this.names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public final boolean contains(String name) {
		return this.indexOf(name) >= 0;
	}

	/**
	 * The entry's bytes, or null when it is absent or cannot be read.
	 */
	public final byte[] readEntry(String name) {
		int index = this.indexOf(name);
		if (index < 0) {
			return null;
		}
		DataInputStream in = null;
		try {
			in = ImageUtil.openDataStream(this.pkgPath);
			long left = this.offsets[index];
			while (left > 0) {
				long skipped = in.skip(left);
				if (skipped <= 0) {
					if (in.read() < 0) {
						return null;
					}
					skipped = 1;
				}
				left -= skipped;
			}
			byte[] data = new byte[this.sizes[index]];
			in.readFully(data);
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public final DataInputStream openEntry(String name) {
		byte[] data = this.readEntry(name);
		if (data == null) {
			return null;
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public final void clear() {
		this.names = null;
		this.offsets = null;
		this.sizes = null;
	}
}
