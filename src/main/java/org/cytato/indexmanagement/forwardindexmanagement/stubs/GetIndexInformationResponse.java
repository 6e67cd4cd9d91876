/*
 * A mutable holder without checks: setters store what they get and getters return it, so every
 * field is null until set. Unlike the String[] in CreateResource, collection IDs and fields come
 * wrapped in StringArray, so callers unwrap them with getArray and must allow for a null wrapper.
 */
package org.cytato.indexmanagement.forwardindexmanagement.stubs;

/**
 * The information of a forward index: its ID, collection IDs, fields, content type and key
 * descriptions.
 */
public class GetIndexInformationResponse {

	private String indexID;
	private StringArray collectionID;
	/**
	 * Present here but absent from CreateResource.
	 */
	private StringArray fields;
	private String contentType;
	private KeyDescriptionArray keyDescription;

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}

	public StringArray getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(StringArray collectionID) {
		this.collectionID = collectionID;
	}

	public StringArray getFields() {
		return fields;
	}

	public void setFields(StringArray fields) {
		this.fields = fields;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public KeyDescriptionArray getKeyDescription() {
		return keyDescription;
	}

	public void setKeyDescription(KeyDescriptionArray keyDescription) {
		this.keyDescription = keyDescription;
	}
}
