package org.cytato.datatransformation.datatransformationservice.stubs;

/**
 * Stand-in for the Data Transformation Service's answer: the locator of the output result set.
 */
public class TransformDataWithTransformationUnitResponse {

	private final String output;

	public TransformDataWithTransformationUnitResponse(String output) {
		this.output = output;
	}

	public String getOutput() {
		return output;
	}
}
