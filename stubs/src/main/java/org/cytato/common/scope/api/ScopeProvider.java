package org.cytato.common.scope.api;

/**
 * Stand-in for the holder of the scope a thread works in, which clients such as the storage
 * client read: set on a thread, it holds for the threads that thread starts too.
 */
public class ScopeProvider {

	public static final ScopeProvider instance = new ScopeProvider();

	private final InheritableThreadLocal<String> scope = new InheritableThreadLocal<String>();

	public void set(String scope) {
		this.scope.set(scope);
	}

	/** The scope of the current thread, or null. */
	public String get() {
		return scope.get();
	}
}
