package org.cytato.common.core.informationsystem.client.queries;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.client.ISQuery;
import org.cytato.common.core.informationsystem.client.RPDocument;
import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.common.core.state.GCUBEWSHome;
import org.cytato.common.core.state.GCUBEWSResource;
import org.globus.wsrf.ResourceProperty;

/**
 * Stand-in for the query of WS-resources by their resource properties. It answers from the live
 * resources of the node's homes. Each generic condition is the code's filter naming properties by
 * local name and namespace and the value each must hold:
 * <code>$result/child::*[local-name()='IndexID' and namespace-uri(.)='NS']/string() eq 'ID'</code>,
 * several joined by "and"; a resource matches when every such term holds.
 */
public class WSResourceQuery extends ISQuery<RPDocument> {

	private static final Pattern TERM = Pattern.compile(
			"local-name\\(\\)\\s*=\\s*'([^']*)'\\s+and\\s+namespace-uri\\(\\.\\)\\s*=\\s*'([^']*)'\\s*\\]/string\\(\\)\\s+eq\\s+'([^']*)'");

	@Override
	protected List<RPDocument> answer(CYTATOScope scope) throws Exception {
		List<String[]> terms = new ArrayList<String[]>();
		for (String condition : genericConditions) {
			Matcher m = TERM.matcher(condition);
			int found = 0;
			for (; m.find(); found++)
				terms.add(new String[] { m.group(1), m.group(2), m.group(3) });
			if (found == 0)
				throw new Exception("Unsupported resource filter: " + condition);
		}
		List<RPDocument> documents = new ArrayList<RPDocument>();
		for (GCUBEWSHome home : GHNContext.getHomes())
			for (GCUBEWSResource resource : home.getResources())
				if (matches(resource, terms))
					documents.add(new RPDocument(resource.getEPR()));
		return documents;
	}

	private static boolean matches(GCUBEWSResource resource, List<String[]> terms) {
		for (String[] term : terms) {
			ResourceProperty p = resource.getResourcePropertySet().get(term[0]);
			if (p == null || !p.getMetaData().getName().getNamespaceURI().equals(term[1]))
				return false;
			boolean held = false;
			for (Object value : p.getValues())
				held |= String.valueOf(value).equals(term[2]);
			if (!held)
				return false;
		}
		return true;
	}
}
