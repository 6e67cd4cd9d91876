package org.cytato.indexmanagement.geo.ranking;

/**
 * A ranker could not be initialized from its query and arguments.
 */
public class RankEvaluatorInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; callers pass a parse error's e.getMessage(), not the exception.
	 */
	public RankEvaluatorInitializationException(String message) {
		super(message);
	}
}
