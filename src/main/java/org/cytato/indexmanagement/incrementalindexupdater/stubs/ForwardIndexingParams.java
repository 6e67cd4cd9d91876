package org.cytato.indexmanagement.incrementalindexupdater.stubs;

/**
 * A forward index to watch: its ID and the XSLT (a generic resource's name) turning its collection's
 * objects into forward rowsets.
 */
public class ForwardIndexingParams {

	/**
	 * Both values are fixed at construction and not checked for null.
	 */
	private final String indexID;
	private final String transformationXSLTID;

	public ForwardIndexingParams(String indexID, String transformationXSLTID) {
		this.indexID = indexID;
		this.transformationXSLTID = transformationXSLTID;
	}

	public String getIndexID() {
		return indexID;
	}

	public String getTransformationXSLTID() {
		return transformationXSLTID;
	}
}
