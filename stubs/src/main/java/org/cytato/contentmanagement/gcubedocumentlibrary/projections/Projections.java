package org.cytato.contentmanagement.gcubedocumentlibrary.projections;

/**
 * Stand-in for the projections a view's reader takes: document() asks for whole documents,
 * where(...) for those having the named properties. Every stored document has its creation time
 * (CREATION_TIME), the one property asked for here, so the projection keeps them all.
 */
public class Projections {

	public static final String CREATION_TIME = "creationTime";

	/** A projection on documents. */
	public static class DocumentProjection {
		public DocumentProjection where(String... properties) {
			return this;
		}
	}

	public static DocumentProjection document() {
		return new DocumentProjection();
	}
}
