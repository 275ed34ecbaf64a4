package de.bellero.adept2.model.graphical;

import java.io.Serializable;

/**
 * A rectangle in an image, absolute (position and size in pixels) or relative (only a size). A
 * coordinate that is not set is -1, a dimension that is not set is 0.
 */
public class Rectangle implements Serializable {

	private static final long	serialVersionUID	= 1L;

	/** The x coordinate or -1. */
	private final int			x;

	/** The y coordinate or -1. */
	private final int			y;

	/** The width or 0. */
	private final int			width;

	/** The height or 0. */
	private final int			height;

	/** Whether the rectangle is relative. */
	private final boolean		relative;

	/**
	 * Creates a relative rectangle of the given size or an absolute position without size.
	 * @param first the width of a relative rectangle, else the x coordinate
	 * @param second the height of a relative rectangle, else the y coordinate
	 * @param isRelative whether the rectangle is relative
	 */
	public Rectangle(int first, int second, boolean isRelative) {
		this.relative = isRelative;
		// The relative form keeps only a size, so both coordinates get the unset marker -1. The
		// absolute form keeps only a position, so width and height stay 0. E.g. (40, 20, true) is
		// 40 by 20 at (-1, -1).
		if (isRelative) {
			this.x = -1;
			this.y = -1;
			this.width = first;
			this.height = second;
		} else {
			this.x = first;
			this.y = second;
			this.width = 0;
			this.height = 0;
		}
	}

	/**
	 * Creates an absolute rectangle.
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param width the width
	 * @param height the height
	 */
	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// This constructor never makes a relative rectangle, even when width and height are 0.
		this.relative = false;
	}

	/**
	 * @return the x coordinate or -1
	 */
	public int getX() {
		return this.x;
	}

	/**
	 * @return the y coordinate or -1
	 */
	public int getY() {
		return this.y;
	}

	/**
	 * @return the width or 0
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * @return the height or 0
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * @return whether the rectangle is relative
	 */
	public boolean isRelative() {
		return this.relative;
	}

	@Override
	public String toString() {
		return "Rectangle[x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height
				+ ", relative=" + this.relative + "]";
	}
}
