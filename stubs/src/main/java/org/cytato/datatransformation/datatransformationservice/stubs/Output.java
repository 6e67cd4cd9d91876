package org.cytato.datatransformation.datatransformationservice.stubs;

/**
 * Stand-in for the Data Transformation Service's output description: its type (RSXML, an XML
 * result set).
 */
public class Output {

	private String outputType;

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}
}
