package org.cytato.indexmanagement.forwardindexmanagement.stubs;

/**
 * The request to remove the addressed resource but keep the index's files.
 */
public class DestroyPartially {
}
