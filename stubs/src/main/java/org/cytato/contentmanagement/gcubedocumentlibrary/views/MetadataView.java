package org.cytato.contentmanagement.gcubedocumentlibrary.views;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.contentmanagement.gcubedocumentlibrary.io.ViewReader;

/**
 * Stand-in for a view over a collection, found by the collection's ID. The content stand-in keeps
 * each collection as the folder collections/ID in the node's folder, one file per document, named
 * by the document's ID and holding its XML; add and remove are the content manager's writes, and
 * stamp the collection's update time, its folder's modification time.
 */
public class MetadataView {

	private String id;

	public MetadataView(CYTATOScope scope) {
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The views of the same collection: this one if the collection exists. */
	public List<MetadataView> findSimilar() {
		List<MetadataView> similar = new ArrayList<MetadataView>();
		if (folder(id).isDirectory())
			similar.add(this);
		return similar;
	}

	public ViewReader reader() {
		return new ViewReader(folder(id));
	}

	/** The folder of the collection. */
	public static File folder(String collectionID) {
		return new File(new File(GHNContext.getNodeDir(), "collections"), collectionID);
	}

	/** Stores the document in the collection, made if missing. */
	public static void add(String collectionID, String documentID, String xml) throws IOException {
		folder(collectionID).mkdirs();
		Files.write(new File(folder(collectionID), documentID).toPath(), xml.getBytes("UTF-8"));
		stamp(collectionID);
	}

	public static void remove(String collectionID, String documentID) {
		new File(folder(collectionID), documentID).delete();
		stamp(collectionID);
	}

	/**
	 * Sets the update time one millisecond past the write's, so that a check that began in the
	 * write's millisecond, and may have listed the collection before it, sees a later update time.
	 */
	private static void stamp(String collectionID) {
		folder(collectionID).setLastModified(System.currentTimeMillis() + 1);
	}
}
