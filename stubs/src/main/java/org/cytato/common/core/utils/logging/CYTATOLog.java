/*
 * Each level maps to a java.util.logging level; error and fatal both log at SEVERE.
 */
package org.cytato.common.core.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the node's logger: hands each message to java.util.logging under the caller's
 * class name.
 */
public class CYTATOLog {

	private final Logger logger;

	public CYTATOLog(Class<?> owner) {
		logger = Logger.getLogger(owner.getName());
	}

	public void trace(Object msg) { logger.log(Level.FINEST, String.valueOf(msg)); }
	public void debug(Object msg) { logger.log(Level.FINE, String.valueOf(msg)); }
	public void info(Object msg) { logger.log(Level.INFO, String.valueOf(msg)); }
	public void warn(Object msg) { logger.log(Level.WARNING, String.valueOf(msg)); }
	public void warn(Object msg, Throwable t) { logger.log(Level.WARNING, String.valueOf(msg), t); }
	public void error(Object msg) { logger.log(Level.SEVERE, String.valueOf(msg)); }
	public void error(Object msg, Throwable t) { logger.log(Level.SEVERE, String.valueOf(msg), t); }
	public void fatal(Object msg, Throwable t) { logger.log(Level.SEVERE, String.valueOf(msg), t); }
}
