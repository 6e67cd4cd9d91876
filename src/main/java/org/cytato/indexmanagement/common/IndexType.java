package org.cytato.indexmanagement.common;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.client.AtomicCondition;
import org.cytato.common.core.informationsystem.client.ISClient;
import org.cytato.common.core.informationsystem.client.queries.GCUBEGenericResourceQuery;
import org.cytato.common.core.resources.GCUBEGenericResource;
import org.cytato.common.core.scope.CYTATOScope;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Base of the index types. A type's definition is an XML document kept in the IS as a generic
 * resource named by the type.
 */
public abstract class IndexType {

	/** Progress events are sent once every this many results. */
	public static final long INDICATION_INTERVAL = 100;

	protected final String indexTypeName;

	protected IndexType(String indexTypeName, CYTATOScope scope) throws IndexException {
		// Set before parseDefinition runs, so subclasses can name the type in their errors.
		this.indexTypeName = indexTypeName;
		try {
			ISClient client = GHNContext.getImplementation(ISClient.class);
			GCUBEGenericResourceQuery query = client.getQuery(GCUBEGenericResourceQuery.class);
			// Matches generic resources whose Profile/Name equals the type name.
			query.addAtomicConditions(new AtomicCondition("//Profile/Name", indexTypeName));
			List<GCUBEGenericResource> found = client.execute(query, scope);
			if (found.isEmpty())
				throw new IndexException("No definition of the index type " + indexTypeName);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A definition carrying a DOCTYPE fails to parse, so no entity is declared or fetched.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(found.get(0).getBody()))).getDocumentElement();
			// Runs before the subclass constructor body and field initializers, so subclass fields
			// it sets must have no initializer.
			parseDefinition(root);
		} catch (IndexException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, parsing included, is wrapped with its cause.
			throw new IndexException("Failed to read the index type " + indexTypeName, e);
		}
	}

	/** Reads the type's fields from the root element of its definition. */
	protected abstract void parseDefinition(Element root) throws Exception;

	/** True once every INDICATION_INTERVAL results, when a progress event is due. */
	public static boolean sendIndication(long count) {
		// For counts 0, 100, 150 and 200 this gives false, true, false and true.
		return count > 0 && count % INDICATION_INTERVAL == 0;
	}
}
