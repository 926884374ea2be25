/*
 * Holds a mutable rectangle as a left/top corner plus width and height, where the right and bottom
 * edges are excluded. Instances are reused by overwriting their fields in place through setBounds,
 * copyFrom, inset and intersect.
 */
package unnamed;

public final class Rect {

	public int left;

	public int top;

	public int width;

	public int height;

	public Rect() {
	}

	public Rect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public final void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public final void copyFrom(Rect other) {
		this.left = other.left;
		this.top = other.top;
		this.width = other.width;
		this.height = other.height;
	}

	/**
	 * Clips this rectangle in place to its overlap with other and returns true only if the result
	 * has positive width and height; for example, (0,0,10,10) clipped by (5,5,10,10) becomes
	 * (5,5,5,5). When the overlap test fails, all four fields are set to zero.
	 */
	public final boolean intersect(Rect other) {
		if (other.left < this.left + this.width
				&& other.top < this.top + this.height
				&& this.left < other.left + other.width
				&& this.top < other.top + other.height) {

			if (this.left < other.left) {
				this.width -= other.left - this.left;
				this.left = other.left;
			}
			if (this.top < other.top) {
				this.height -= other.top - this.top;
				this.top = other.top;
			}

			if (this.left + this.width > other.left + other.width) {
				this.width = other.left + other.width - this.left;
			}
			if (this.top + this.height > other.top + other.height) {
				this.height = other.top + other.height - this.top;
			}

			if (this.width > 0 && this.height > 0) {
				return true;
			}
		} else {
			this.height = 0;
			this.width = 0;
			this.top = 0;
			this.left = 0;
		}
		return false;
	}

	/**
	 * The right and bottom edges are exclusive, so px equal to left + width is outside.
	 */
	public final boolean contains(int px, int py) {
		if (px >= this.left
				&& py >= this.top
				&& px < this.left + this.width
				&& py < this.top + this.height) {
			return true;
		}
		return false;
	}

	/**
	 * Shrinks other by dx on each horizontal side and dy on each vertical side; for example,
	 * (0,0,10,8) with dx=2 and dy=1 gives (2,1,6,6). Negative amounts grow the rectangle.
	 */
	public final void insetFrom(Rect other, int dx, int dy) {
		this.left = other.left + dx;
		this.top = other.top + dy;
		this.width = other.width - (dx << 1);
		this.height = other.height - (dy << 1);
	}

	/**
	 * Applies the same shrink to this rectangle's own fields.
	 */
	public final void inset(int dx, int dy) {
		this.left += dx;
		this.top += dy;
		this.width -= dx << 1;
		this.height -= dy << 1;
	}
}
