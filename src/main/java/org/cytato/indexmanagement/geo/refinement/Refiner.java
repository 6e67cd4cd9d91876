package org.cytato.indexmanagement.geo.refinement;

import com.vividsolutions.jts.geom.Envelope;

import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.InclusionType;
import org.cytato.indexmanagement.geo.shape.Polygon;

/**
 * Base of the refinement plugins of a geo lookup: init gives a refiner its query, then isHit
 * tells which entries to keep.
 */
public abstract class Refiner {

	protected Polygon polygon;
	protected InclusionType containmentMethod;
	protected boolean reverseSort;
	protected GeoIndexType indexType;
	/** The query polygon's bounding box. */
	protected Envelope query;

	/** Sets the query state, then calls initialize(args). */
	public void init(Polygon polygon, InclusionType containmentMethod, boolean reverseSort, GeoIndexType indexType,
			String[] args) throws RefinerInitializationException {
		// Every field is set before initialize, so a refiner can check the polygon there, as
		// PolygonalRefiner does.
		this.polygon = polygon;
		this.containmentMethod = containmentMethod;
		this.reverseSort = reverseSort;
		this.indexType = indexType;
		// A polygon with no vertices leaves query as a null Envelope rather than failing here.
		this.query = polygon.getBoundingBox();
		initialize(args);
	}

	/** Whether this refiner can filter entries of an index of this type. */
	public abstract boolean isIndexTypeCompatible(GeoIndexType indexType);

	/** Whether the entry is kept. */
	public abstract boolean isHit(DataWrapper entry);

	/** Reads the refiner's own arguments; the query state is already set. */
	public abstract void initialize(String[] args) throws RefinerInitializationException;
}
