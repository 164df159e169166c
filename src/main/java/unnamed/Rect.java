/*
 * Holds a mutable box as four int edges, with offset, containment, overlap and size queries;
 * callers may write the fields directly or through set, and every query treats right and bottom as
 * exclusive.
 */
package unnamed;

/**
 * A box given by its edges; right and bottom lie just outside it, so a box with right == left is
 * empty.
 */
public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
	}

	public Rect(int left, int top, int right, int bottom) {
		this.set(left, top, right, bottom);
	}

	public final void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public final void clear() {
		this.set(0, 0, 0, 0);
	}

	public final void offset(int dx, int dy) {
		this.left += dx;
		this.right += dx;
		this.top += dy;
		this.bottom += dy;
	}

	public final boolean isEmpty() {
		// A box whose right lies left of its left, such as 5..3, counts as empty too, not only
		// zero width.
		return this.right <= this.left || this.bottom <= this.top;
	}

	public final boolean contains(int x, int y) {
		return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
	}

	public final boolean intersects(Rect other) {
		// Strict comparisons, so boxes 0..10 and 10..20 share an edge but do not intersect.
		return this.left < other.right && other.left < this.right && this.top < other.bottom
				&& other.top < this.bottom;
	}

	public final int width() {
		return this.right - this.left;
	}

	public final int height() {
		return this.bottom - this.top;
	}
}
