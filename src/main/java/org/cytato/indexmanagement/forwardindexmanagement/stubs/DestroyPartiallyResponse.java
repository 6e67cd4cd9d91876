package org.cytato.indexmanagement.forwardindexmanagement.stubs;

/**
 * The answer to DestroyPartially.
 */
public class DestroyPartiallyResponse {
}
