package org.cytato.common.core.contexts;

import java.io.File;

import org.cytato.common.core.informationsystem.client.ISClient;

/**
 * Stand-in for the hosting node's context: hands out the node's implementations of the client
 * interfaces and names the one folder (system property cytato.node.dir) that everything the
 * node keeps on disk lies under.
 */
public class GHNContext {

	private static final ISClient isClient = new ISClient();

	@SuppressWarnings("unchecked")
	public static <T> T getImplementation(Class<T> type) throws Exception {
		if (type == ISClient.class)
			return (T) isClient;
		throw new Exception("No implementation of " + type.getName() + " on this node");
	}

	/** The node's folder, made if missing. */
	public static File getNodeDir() {
		File dir = new File(System.getProperty("cytato.node.dir", "target/node"));
		dir.mkdirs();
		return dir;
	}
}
