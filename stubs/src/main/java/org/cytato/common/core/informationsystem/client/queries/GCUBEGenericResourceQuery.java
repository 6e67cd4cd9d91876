package org.cytato.common.core.informationsystem.client.queries;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.client.ISQuery;
import org.cytato.common.core.resources.GCUBEGenericResource;
import org.cytato.common.core.scope.CYTATOScope;

/**
 * Stand-in for the query of generic resources by name ("//Profile/Name"): each generic resource
 * is the file genericresources/NAME.xml in the node's folder.
 */
public class GCUBEGenericResourceQuery extends ISQuery<GCUBEGenericResource> {

	public static File folder() {
		File dir = new File(GHNContext.getNodeDir(), "genericresources");
		dir.mkdirs();
		return dir;
	}

	@Override
	protected List<GCUBEGenericResource> answer(CYTATOScope scope) throws Exception {
		List<GCUBEGenericResource> found = new ArrayList<GCUBEGenericResource>();
		String name = valueOf("//Profile/Name");
		File file = new File(folder(), name + ".xml");
		if (name != null && file.isFile())
			found.add(new GCUBEGenericResource(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
		return found;
	}
}
