package org.cytato.datatransformation.datatransformationservice.stubs;

/**
 * Stand-in for the Data Transformation Service's input: its type, its value (a collection ID) and
 * its parameters.
 */
public class Input {

	private String inputType;
	private String inputValue;
	private Parameter[] inputparameters;

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	public String getInputValue() {
		return inputValue;
	}

	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}

	public Parameter[] getInputparameters() {
		return inputparameters;
	}

	public void setInputparameters(Parameter[] inputparameters) {
		this.inputparameters = inputparameters;
	}
}
