package org.cytato.common.searchservice.searchlibrary.rsclient.elements;

/**
 * Stand-in for a result set locator: the text by which a set is found again.
 */
public class RSLocator {

	private final String locator;

	public RSLocator(String locator) {
		this.locator = locator;
	}

	public String getLocator() {
		return locator;
	}
}
