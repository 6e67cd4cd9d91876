package org.cytato.contentmanagement.gcubedocumentlibrary.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cytato.contentmanagement.contentmanager.stubs.calls.iterators.RemoteIterator;
import org.cytato.contentmanagement.gcubedocumentlibrary.projections.Projections.DocumentProjection;
import org.cytato.contentmanagement.gcubemodellibrary.elements.CytaToDocument;

/**
 * Stand-in for the reader of a view: the documents of its collection (the files of the
 * collection's folder, one per document, named by its ID), by ID.
 */
public class ViewReader {

	private final File folder;

	public ViewReader(File folder) {
		this.folder = folder;
	}

	public RemoteIterator<CytaToDocument> get(DocumentProjection projection) throws Exception {
		String[] ids = folder.list();
		if (ids == null)
			throw new Exception("No collection at " + folder);
		Arrays.sort(ids);
		List<CytaToDocument> documents = new ArrayList<CytaToDocument>();
		for (String id : ids)
			documents.add(new CytaToDocument(id));
		return new RemoteIterator<CytaToDocument>(documents.iterator());
	}
}
