package org.cytato.indexmanagement.geo.shape;

/**
 * A vertex of a polygon, in the index's integer coordinates.
 */
public class Point {

	private final long x;
	private final long y;

	/**
	 * Coordinates are long integers, so Polygon's side and area tests use exact integer
	 * arithmetic.
	 */
	public Point(long x, long y) {
		this.x = x;
		this.y = y;
	}

	public long getX() {
		return x;
	}

	public long getY() {
		return y;
	}
}
