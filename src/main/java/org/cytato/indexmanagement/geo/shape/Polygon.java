package org.cytato.indexmanagement.geo.shape;

import com.vividsolutions.jts.geom.Envelope;

/**
 * A polygon given by its vertices in order; the last vertex joins the first, so the first is
 * not repeated at the end.
 */
public class Polygon {

	private final Point[] vertices;

	public Polygon(Point... vertices) {
		// Keeps the caller's array, so the polygon changes if that array does.
		this.vertices = vertices;
	}

	public Point[] getVertexArray() {
		return vertices;
	}

	/** The smallest box holding every vertex (a null Envelope for no vertices). */
	public Envelope getBoundingBox() {
		Envelope box = new Envelope();
		for (Point p : vertices)
			box.expandToInclude(p.getX(), p.getY());
		return box;
	}

	/**
	 * A polygon is valid when it is simple: at least three vertices, a non-zero area, and no two
	 * edges that do not follow one another touching or crossing.
	 */
	public boolean isValid() {
		int n = vertices.length;
		if (n < 3)
			return false;
		// Shoelace sum, twice the signed area. Example: (0,0),(4,0),(0,3) gives 12; collinear
		// vertices give 0.
		long twiceArea = 0;
		for (int i = 0; i < n; i++)
			twiceArea += vertices[i].getX() * vertices[(i + 1) % n].getY() - vertices[(i + 1) % n].getX() * vertices[i].getY();
		if (twiceArea == 0)
			return false;
		// j starts at i+2 to skip the neighbouring edge; edges 0 and n-1 also share a vertex, so
		// they are skipped.
		for (int i = 0; i < n; i++)
			for (int j = i + 2; j < n; j++)
				if (!(i == 0 && j == n - 1) && segmentsTouch(vertices[i], vertices[(i + 1) % n], vertices[j], vertices[(j + 1) % n]))
					return false;
		return true;
	}

	private static boolean segmentsTouch(Point p1, Point p2, Point q1, Point q2) {
		int d1 = side(q1, q2, p1), d2 = side(q1, q2, p2), d3 = side(p1, p2, q1), d4 = side(p1, p2, q2);
		// A proper crossing: each segment's ends lie strictly on opposite sides of the other's
		// line.
		if (d1 * d2 < 0 && d3 * d4 < 0)
			return true;
		// Otherwise an endpoint on the other segment counts, catching shared points and collinear
		// overlaps.
		return (d1 == 0 && between(q1, q2, p1)) || (d2 == 0 && between(q1, q2, p2))
				|| (d3 == 0 && between(p1, p2, q1)) || (d4 == 0 && between(p1, p2, q2));
	}

	/** The side of the line a-b that c lies on: 1 left, -1 right, 0 on the line. */
	private static int side(Point a, Point b, Point c) {
		return Long.signum((b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX()));
	}

	/** For c on the line a-b: whether it lies within the segment. */
	private static boolean between(Point a, Point b, Point c) {
		return Math.min(a.getX(), b.getX()) <= c.getX() && c.getX() <= Math.max(a.getX(), b.getX())
				&& Math.min(a.getY(), b.getY()) <= c.getY() && c.getY() <= Math.max(a.getY(), b.getY());
	}
}
