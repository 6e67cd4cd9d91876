package org.cytato.common.searchservice.searchlibrary.rswriter;

import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementBLOBGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.LocalResultSet;

/**
 * Stand-in for the search library's BLOB result set writer: the set is kept in this JVM under its
 * locator, where {@link org.cytato.common.searchservice.searchlibrary.rsreader.RSBLOBReader}
 * finds it.
 */
public class RSBLOBWriter extends LocalResultSet<ResultElementBLOBGeneric> {

	private RSBLOBWriter() {
		super("blob", ResultElementBLOBGeneric.class);
	}

	public static RSBLOBWriter getRSBLOBWriter() {
		return new RSBLOBWriter();
	}
}
