package org.cytato.common.core.contexts;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.informationsystem.client.ISClient;
import org.cytato.common.core.informationsystem.notifier.ISNotifier;
import org.cytato.common.core.persistence.GCUBEWSFilePersistenceDelegate;
import org.cytato.common.core.porttypes.gcubeprovider.CYTATOProviderService;
import org.cytato.common.core.state.GCUBEWSHome;
import org.cytato.common.core.state.GCUBEWSResource;
import org.cytato.common.core.state.GCUBEWSResourceKey;

/**
 * Stand-in for the hosting node's context: hands out the node's implementations of the client
 * interfaces and names the one folder (system property cytato.node.dir) that everything the
 * node keeps on disk lies under. It is also the node's container: services are deployed into it
 * as its deployment files would name them (port-type objects under their JNDI names; for a
 * stateful port type also its context, home, resource class and persistence delegate), and its
 * one transport, getPort, carries every locator's calls to the port-type objects deployed at the
 * EPR's address, with the EPR's resource as the call's target.
 */
public class GHNContext {

	private static final ISClient isClient = new ISClient();
	private static final ISNotifier isNotifier = new ISNotifier();

	/** A deployed port type: the objects serving its operations, and its home if stateful. */
	private static class Deployment {
		final CYTATOServiceContext service;
		final GCUBEWSHome home;
		final List<Object> portTypes;

		Deployment(CYTATOServiceContext service, GCUBEWSHome home, List<Object> portTypes) {
			this.service = service;
			this.home = home;
			this.portTypes = portTypes;
		}
	}

	private static final Map<String, Deployment> deployments = new LinkedHashMap<String, Deployment>();
	private static final ThreadLocal<GCUBEWSResourceKey> callTarget = new ThreadLocal<GCUBEWSResourceKey>();

	@SuppressWarnings("unchecked")
	public static <T> T getImplementation(Class<T> type) throws Exception {
		if (type == ISClient.class)
			return (T) isClient;
		if (type == ISNotifier.class)
			return (T) isNotifier;
		throw new Exception("No implementation of " + type.getName() + " on this node");
	}

	/** The node's folder, made if missing. */
	public static File getNodeDir() {
		File dir = new File(System.getProperty("cytato.node.dir", "target/node"));
		dir.mkdirs();
		return dir;
	}

	/** Deploys a stateless port type (a factory) of the service; returns its EPR. */
	public static synchronized EndpointReferenceType deploy(CYTATOServiceContext service, String jndiName, Object portType) {
		deployments.put(jndiName, new Deployment(service, null, Arrays.asList(portType)));
		return new EndpointReferenceType(jndiName);
	}

	/**
	 * Deploys a stateful port type: its home, with the resource class and persistence delegate,
	 * and the objects serving its operations, to which the node adds the provider of Destroy.
	 * The stored resources are reloaded. Returns the port type's EPR.
	 */
	public static EndpointReferenceType deploy(CYTATOStatefulPortTypeContext context, GCUBEWSHome home,
			Class<? extends GCUBEWSResource> resourceClass, GCUBEWSFilePersistenceDelegate<?> delegate, Object... portTypes) {
		List<Object> objects = new ArrayList<Object>(Arrays.asList(portTypes));
		objects.add(new CYTATOProviderService(context));
		synchronized (GHNContext.class) {
			deployments.put(context.getJNDIName(), new Deployment(context.getServiceContext(), home, objects));
		}
		home.deploy(resourceClass, delegate);
		return new EndpointReferenceType(context.getJNDIName());
	}

	/**
	 * Stops the node: the deployed port-type objects that are Closeable (those running threads of
	 * their own) are closed while the node still serves their calls, then every deployment and
	 * notification subscription is dropped; what is on disk stays for the next node on the same folder.
	 */
	public static void undeployAll() {
		List<Object> portTypes = new ArrayList<Object>();
		synchronized (GHNContext.class) {
			for (Deployment d : deployments.values())
				portTypes.addAll(d.portTypes);
		}
		for (Object portType : portTypes)
			if (portType instanceof Closeable)
				try {
					((Closeable) portType).close();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
		synchronized (GHNContext.class) {
			deployments.clear();
			isNotifier.clear();
		}
	}

	/** The service context of each deployed port type, by its JNDI name. */
	public static synchronized Map<String, CYTATOServiceContext> getServices() {
		Map<String, CYTATOServiceContext> services = new LinkedHashMap<String, CYTATOServiceContext>();
		for (Map.Entry<String, Deployment> d : deployments.entrySet())
			services.put(d.getKey(), d.getValue().service);
		return services;
	}

	/** The home deployed for the stateful port type of this JNDI name. */
	public static synchronized GCUBEWSHome getHome(String jndiName) {
		Deployment d = deployments.get(jndiName);
		if (d == null || d.home == null)
			throw new IllegalStateException("No stateful port type " + jndiName + " is deployed");
		return d.home;
	}

	/** The homes of every deployed stateful port type. */
	public static synchronized Collection<GCUBEWSHome> getHomes() {
		List<GCUBEWSHome> homes = new ArrayList<GCUBEWSHome>();
		for (Deployment d : deployments.values())
			if (d.home != null)
				homes.add(d.home);
		return homes;
	}

	/** The key of the resource the current call addresses, or null. */
	public static GCUBEWSResourceKey getCallTarget() {
		return callTarget.get();
	}

	/** A port of the given interface whose calls go to the port type deployed at the EPR. */
	public static <T> T getPort(Class<T> type, final EndpointReferenceType epr) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					if (method.getName().equals("equals"))
						return proxy == args[0];
					return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "port of " + epr;
				}
				return call(epr, method.getName(), args == null ? new Object[0] : args);
			}
		}));
	}

	/** Runs the operation on the object deployed at the EPR's address that has it. */
	private static Object call(EndpointReferenceType epr, String operation, Object[] args) throws Throwable {
		Deployment d;
		synchronized (GHNContext.class) {
			d = deployments.get(epr.getAddress());
		}
		if (d == null) // fails as a call to an address where nothing listens does
			throw new RemoteException("No port type is deployed at " + epr.getAddress(), new ConnectException("Connection refused"));
		for (Object portType : d.portTypes)
			for (Method m : portType.getClass().getMethods())
				if (m.getName().equals(operation) && accepts(m.getParameterTypes(), args)) {
					GCUBEWSResourceKey previous = callTarget.get();
					callTarget.set(epr.getResourceKey());
					try {
						return m.invoke(portType, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					} finally {
						callTarget.set(previous);
					}
				}
		throw new RemoteException("No operation " + operation + " at " + epr.getAddress());
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			Class<?> t = MethodType.methodType(types[i]).wrap().returnType();
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i]))
				return false;
		}
		return true;
	}
}
