package org.cytato.datatransformation.datatransformationservice.stubs;

/**
 * Stand-in for the Data Transformation Service's content type of a target: a MIME type and its
 * parameters.
 */
public class ContentType {

	private String mimeType;
	private Parameter[] parameters;

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setParameters(Parameter[] parameters) {
		this.parameters = parameters;
	}
}
