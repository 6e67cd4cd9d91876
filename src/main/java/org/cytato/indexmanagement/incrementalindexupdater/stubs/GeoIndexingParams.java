package org.cytato.indexmanagement.incrementalindexupdater.stubs;

/**
 * A geo index to watch: its ID, the XSLT (a generic resource's name) turning objects into geo
 * rowsets, and, if the objects are first turned into an intermediate form, the XSLT doing that
 * (else null).
 */
public class GeoIndexingParams {

	private final String indexID;
	private final String esToGeoXSLTID;
	/**
	 * Null means no intermediate step; the objects go straight to the esToGeo XSLT.
	 */
	private final String sourceToEsXSLTID;

	public GeoIndexingParams(String indexID, String esToGeoXSLTID, String sourceToEsXSLTID) {
		this.indexID = indexID;
		this.esToGeoXSLTID = esToGeoXSLTID;
		this.sourceToEsXSLTID = sourceToEsXSLTID;
	}

	public String getIndexID() {
		return indexID;
	}

	public String getEsToGeoXSLTID() {
		return esToGeoXSLTID;
	}

	public String getSourceToEsXSLTID() {
		return sourceToEsXSLTID;
	}
}
