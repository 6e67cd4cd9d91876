package org.cytato.datatransformation.datatransformationservice.stubs;

/**
 * Stand-in for the Data Transformation Service's transformData request: an input, an output and
 * the target content type.
 */
public class TransformData {

	private Input input;
	private Output output;
	private ContentType targetContentType;

	public Input getInput() {
		return input;
	}

	public void setInput(Input input) {
		this.input = input;
	}

	public void setOutput(Output output) {
		this.output = output;
	}

	public void setTargetContentType(ContentType targetContentType) {
		this.targetContentType = targetContentType;
	}
}
