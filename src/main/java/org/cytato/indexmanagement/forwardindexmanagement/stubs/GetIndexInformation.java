package org.cytato.indexmanagement.forwardindexmanagement.stubs;

/**
 * The request for the information of the addressed index.
 */
public class GetIndexInformation {
}
