package org.cytato.contentmanager.storageclient.wrapper;

import java.io.File;

import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.scope.api.ScopeProvider;
import org.cytato.contentmanagement.blobstorage.service.IClient;

/**
 * Stand-in for the storage client of a service: in the scope ScopeProvider holds for the thread,
 * the service's shared files lie in the folder storage/SCOPE/SERVICE-CLASS/SERVICE-NAME of the
 * node's folder.
 */
public class StorageClient {

	private final String serviceClass;
	private final String serviceName;

	public StorageClient(String serviceClass, String serviceName, String owner, AccessType accessType) {
		this.serviceClass = serviceClass;
		this.serviceName = serviceName;
	}

	/** A client of the service's files; the thread's scope must be set. */
	public IClient getClient() {
		String scope = ScopeProvider.instance.get();
		if (scope == null)
			throw new IllegalStateException("No scope is set for the storage client");
		File folder = new File(new File(new File(GHNContext.getNodeDir(), "storage"), scope), serviceClass + File.separator + serviceName);
		folder.mkdirs();
		return new IClient(folder);
	}
}
