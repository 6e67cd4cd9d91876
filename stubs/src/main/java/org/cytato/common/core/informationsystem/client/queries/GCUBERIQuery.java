package org.cytato.common.core.informationsystem.client.queries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.client.ISQuery;
import org.cytato.common.core.resources.CYTATORunningInstance;
import org.cytato.common.core.scope.CYTATOScope;

/**
 * Stand-in for the query of running instances by "//ServiceName" and "//ServiceClass": each service
 * deployed in the node whose context has that name and class is one running instance, its endpoints
 * those of its deployed port types, by JNDI name.
 */
public class GCUBERIQuery extends ISQuery<CYTATORunningInstance> {

	@Override
	protected List<CYTATORunningInstance> answer(CYTATOScope scope) throws Exception {
		String name = valueOf("//ServiceName");
		String serviceClass = valueOf("//ServiceClass");
		Map<CYTATOServiceContext, Map<String, EndpointReferenceType>> instances = new LinkedHashMap<CYTATOServiceContext, Map<String, EndpointReferenceType>>();
		for (Map.Entry<String, CYTATOServiceContext> port : GHNContext.getServices().entrySet()) {
			CYTATOServiceContext service = port.getValue();
			if (name.equals(service.getName()) && serviceClass.equals(service.getServiceClass())) {
				if (!instances.containsKey(service))
					instances.put(service, new LinkedHashMap<String, EndpointReferenceType>());
				instances.get(service).put(port.getKey(), new EndpointReferenceType(port.getKey()));
			}
		}
		List<CYTATORunningInstance> found = new ArrayList<CYTATORunningInstance>();
		for (Map<String, EndpointReferenceType> endpoints : instances.values())
			found.add(new CYTATORunningInstance(endpoints));
		return found;
	}
}
