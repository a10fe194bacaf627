package com.esri.core.geometry;

import java.util.Arrays;

/**
 * A geometry made of paths, each an ordered run of vertices: the paths of a
 * polyline or the rings of a polygon.
 */
public abstract class MultiPath extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	// The index of the first vertex of each path.
	private int[] pathStarts = new int[4];
	private int pathCount;

	public void startPath(double x, double y) {
		if (pathCount == pathStarts.length)
			pathStarts = Arrays.copyOf(pathStarts, 2 * pathCount);
		pathStarts[pathCount++] = getPointCount();
		addXY(x, y);
	}

	public void startPath(Point point) {
		startPath(point.getX(), point.getY());
	}

	/**
	 * Adds a vertex to the last path, or starts the first path with it.
	 */
	public void lineTo(double x, double y) {
		if (pathCount == 0)
			startPath(x, y);
		else
			addXY(x, y);
	}

	public void lineTo(Point point) {
		lineTo(point.getX(), point.getY());
	}

	/**
	 * Ends each path that doesn't end where it starts with a copy of its first
	 * vertex.
	 */
	public void closeAllPaths() {
		MultiPath closed = closedCopy();
		setVertices(closed);
		pathStarts = closed.pathStarts;
		pathCount = closed.pathCount;
	}

	// A copy of this geometry with each path closed, as the exports write rings.
	MultiPath closedCopy() {
		MultiPath closed = this instanceof Polygon ? new Polygon() : new Polyline();
		for (int path = 0; path < pathCount; path++) {
			int start = getPathStart(path), end = getPathEnd(path);
			closed.startPath(getX(start), getY(start));
			for (int i = start + 1; i < end; i++)
				closed.lineTo(getX(i), getY(i));
			if (end - start > 1 && (getX(start) != getX(end - 1) || getY(start) != getY(end - 1)))
				closed.lineTo(getX(start), getY(start));
		}
		return closed;
	}

	int getPathCount() {
		return pathCount;
	}

	int getPathStart(int path) {
		return pathStarts[path];
	}

	/**
	 * The index after the last vertex of the path.
	 */
	int getPathEnd(int path) {
		return path + 1 < pathCount ? pathStarts[path + 1] : getPointCount();
	}
}
