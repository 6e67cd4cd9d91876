package org.cytato.indexmanagement.common;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Base of the index lookup resources, which keep a local copy of an index replicated from the
 * delta list of its management resource. Besides the common properties it knows the namespace of
 * the management port type, the folder where its index data lies, and the ID of its connection to
 * the delta list manager.
 * <p>
 * An index's Fields name the document fields it keeps, each written KIND:NAME, KIND being p for a
 * presentable field or s for a searchable one; a field written NAME alone is both.
 */
public abstract class IndexLookupWSResource extends IndexWSResource {

	private String managementResourceNamespace;
	private String indexDataDirectory;
	/**
	 * Set after initialisation and carried through onStore and onLoad.
	 */
	private String connectionID;

	/**
	 * @param indexDataDirectory the folder of the index data, ending with a separator
	 * @param supportedRelations the query relations the index evaluates
	 */
	protected void initialise(String namespace, String managementResourceNamespace, String indexID, String indexTypeName,
			String[] collectionIDs, String indexDataDirectory, String[] supportedRelations) {
		// Must run first: it creates the properties, SupportedRelations among them, that
		// setSupportedRelations fills.
		super.initialise(namespace, indexID, indexTypeName, collectionIDs);
		this.managementResourceNamespace = managementResourceNamespace;
		this.indexDataDirectory = indexDataDirectory;
		setSupportedRelations(supportedRelations);
	}

	public String getManagementResourceNamespace() {
		return managementResourceNamespace;
	}

	public String getIndexDataDirectory() {
		return indexDataDirectory;
	}

	public void setConnectionID(String connectionID) {
		this.connectionID = connectionID;
	}

	/** Fills the lists with the names of the presentable and of the searchable fields. */
	protected void filterFieldInfo(List<String> presentable, List<String> searchable) {
		presentable.clear();
		searchable.clear();
		for (String field : getFields()) {
			// lastIndexOf picks the kind. "s:title" gives kind "s:" and name "title", searchable
			// only. "title" has no colon (-1), so kind is "" and the field is both.
			int colon = field.lastIndexOf(':');
			String kind = field.substring(0, colon + 1), name = field.substring(colon + 1);
			// Any kind other than "s:", including an unknown one, counts as presentable.
			if (!kind.equals("s:"))
				presentable.add(name);
			// Likewise, anything but "p:" counts as searchable.
			if (!kind.equals("p:"))
				searchable.add(name);
		}
	}

	@Override
	public void onStore(ObjectOutputStream oos) throws Exception {
		// The superclass state is written first; onLoad must read in this same order.
		super.onStore(oos);
		oos.writeObject(managementResourceNamespace);
		oos.writeObject(indexDataDirectory);
		oos.writeObject(connectionID);
	}

	@Override
	public void onLoad(ObjectInputStream ois, boolean firstLoad) throws Exception {
		// Same order as onStore: superclass state first, then these three.
		super.onLoad(ois, firstLoad);
		managementResourceNamespace = (String) ois.readObject();
		indexDataDirectory = (String) ois.readObject();
		connectionID = (String) ois.readObject();
	}
}
