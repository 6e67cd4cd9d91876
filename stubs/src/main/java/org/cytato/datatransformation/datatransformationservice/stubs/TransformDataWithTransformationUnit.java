package org.cytato.datatransformation.datatransformationservice.stubs;

/**
 * Stand-in for the Data Transformation Service's request to transform through a transformation
 * program's unit: the inputs, the output, the target content type, the program (TPID), the unit
 * and the program's unbound parameters.
 */
public class TransformDataWithTransformationUnit {

	private Input[] inputs;
	private Output output;
	private ContentType targetContentType;
	private String TPID;
	private String transformationUnitID;
	private Parameter[] TProgramUnboundParameters;

	public Input[] getInputs() {
		return inputs;
	}

	public void setInputs(Input[] inputs) {
		this.inputs = inputs;
	}

	public void setOutput(Output output) {
		this.output = output;
	}

	public void setTargetContentType(ContentType targetContentType) {
		this.targetContentType = targetContentType;
	}

	public void setTPID(String TPID) {
		this.TPID = TPID;
	}

	public void setTransformationUnitID(String transformationUnitID) {
		this.transformationUnitID = transformationUnitID;
	}

	public Parameter[] getTProgramUnboundParameters() {
		return TProgramUnboundParameters;
	}

	public void setTProgramUnboundParameters(Parameter[] TProgramUnboundParameters) {
		this.TProgramUnboundParameters = TProgramUnboundParameters;
	}
}
