package org.cytato.common.core.persistence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.state.GCUBEWSResource;

/**
 * Stand-in for the delegate that keeps the resources of a port type in files: each resource is the
 * file KEY in the folder named by the port type under its service's persistence root, written
 * by onStore and read back by onLoad, which subclasses extend.
 */
public class GCUBEWSFilePersistenceDelegate<R extends GCUBEWSResource> {

	/** Writes the resource's state; the base keeps nothing beyond the file's name, the key. */
	protected void onStore(R resource, ObjectOutputStream oos) throws Exception {
	}

	/** Reads back what onStore wrote. */
	protected void onLoad(R resource, ObjectInputStream ois) throws Exception {
	}

	public synchronized void store(R resource) throws Exception {
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file(resource))));
		try {
			onStore(resource, oos);
		} finally {
			oos.close();
		}
	}

	public void load(R resource) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file(resource))));
		try {
			onLoad(resource, ois);
		} finally {
			ois.close();
		}
	}

	public synchronized void remove(R resource) {
		file(resource).delete();
	}

	/** The keys of the stored resources of the port type. */
	public List<String> storedKeys(CYTATOStatefulPortTypeContext context) {
		List<String> keys = new ArrayList<String>();
		String[] names = folder(context).list();
		if (names != null)
			for (String name : names)
				keys.add(name);
		Collections.sort(keys);
		return keys;
	}

	private File file(R resource) {
		return new File(folder(resource.getPorttypeContext()), resource.getID().getValue());
	}

	private static File folder(CYTATOStatefulPortTypeContext context) {
		String name = context.getJNDIName();
		File dir = new File(context.getServiceContext().getPersistenceRoot(), name.substring(name.lastIndexOf('/') + 1));
		dir.mkdirs();
		return dir;
	}
}
