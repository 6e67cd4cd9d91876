package org.cytato.indexmanagement.geo.ranking;

import com.vividsolutions.jts.geom.Envelope;

import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.InclusionType;
import org.cytato.indexmanagement.geo.shape.Polygon;

/**
 * Base of the ranking plugins of a geo lookup: init gives a ranker its query, then rank scores
 * each entry (a higher score ranks first unless reverseSort).
 */
public abstract class RankEvaluator {

	protected Polygon polygon;
	protected InclusionType containmentMethod;
	protected boolean reverseSort;
	protected GeoIndexType indexType;
	/** The query polygon's bounding box. */
	protected Envelope query;

	/** Sets the query state, then calls initialize(args). */
	public void init(Polygon polygon, InclusionType containmentMethod, boolean reverseSort, GeoIndexType indexType,
			String[] args) throws RankEvaluatorInitializationException {
		// All state is set before initialize runs, because initialize may read polygon,
		// containmentMethod or query.
		this.polygon = polygon;
		this.containmentMethod = containmentMethod;
		this.reverseSort = reverseSort;
		this.indexType = indexType;
		// polygon must not be null; a polygon with no vertices leaves query as a null Envelope.
		this.query = polygon.getBoundingBox();
		initialize(args);
	}

	/** Whether this ranker can rank entries of an index of this type. */
	public abstract boolean isIndexTypeCompatible(GeoIndexType indexType);

	public abstract double rank(DataWrapper geoData);

	/** Reads the ranker's own arguments; the query state is already set. */
	public abstract void initialize(String[] args) throws RankEvaluatorInitializationException;
}
