package org.cytato.common.core.informationsystem.client.queries;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cytato.common.core.informationsystem.client.ISQuery;
import org.cytato.common.core.resources.GCUBEMCollection;
import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.contentmanagement.gcubedocumentlibrary.views.MetadataView;

/**
 * Stand-in for the query of a collection's profile by "/ID": the collections are those kept by the
 * content stand-in ({@link MetadataView#folder}), a collection's last update time its folder's
 * modification time.
 */
public class GCUBEMCollectionQuery extends ISQuery<GCUBEMCollection> {

	@Override
	protected List<GCUBEMCollection> answer(CYTATOScope scope) throws Exception {
		List<GCUBEMCollection> found = new ArrayList<GCUBEMCollection>();
		File folder = MetadataView.folder(valueOf("/ID"));
		if (folder.isDirectory()) {
			Calendar lastUpdateTime = Calendar.getInstance();
			lastUpdateTime.setTimeInMillis(folder.lastModified());
			found.add(new GCUBEMCollection(lastUpdateTime));
		}
		return found;
	}
}
