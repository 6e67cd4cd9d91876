package org.cytato.indexmanagement.incrementalindexupdater.stubs;

/**
 * A full-text index to watch: its ID, the XSLT (a generic resource's name) turning the objects of a
 * metadata collection into full-text rowsets, and whether its collection is a content collection
 * (whose objects are wrapped in rowsets as they are).
 */
public class FullTextIndexingParams {

	private final String indexID;
	private final String transformationXSLTID;
	/**
	 * When true, the objects are wrapped as they are instead of being passed through the XSLT.
	 */
	private final boolean isContentCollection;

	public FullTextIndexingParams(String indexID, String transformationXSLTID, boolean isContentCollection) {
		this.indexID = indexID;
		this.transformationXSLTID = transformationXSLTID;
		this.isContentCollection = isContentCollection;
	}

	public String getIndexID() {
		return indexID;
	}

	public String getTransformationXSLTID() {
		return transformationXSLTID;
	}

	public boolean isIsContentCollection() {
		return isContentCollection;
	}
}
