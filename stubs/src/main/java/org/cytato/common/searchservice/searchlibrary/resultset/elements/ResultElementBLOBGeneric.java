package org.cytato.common.searchservice.searchlibrary.resultset.elements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Stand-in for the search library's BLOB result element; the bytes of the BLOB are read in
 * full when the element is made.
 */
public class ResultElementBLOBGeneric {

	private final byte[] blob;

	public ResultElementBLOBGeneric(String id, String collection, String payload, InputStream content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = content.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		content.close();
		this.blob = out.toByteArray();
	}

	public InputStream getContentOfBLOB() {
		return new ByteArrayInputStream(blob);
	}
}
