package org.cytato.indexmanagement.common;

/**
 * Base of the index management resources, which own an index's definition (its ID, type,
 * collections and fields) and its delta list; the homes of the management services remove
 * them through onResourceRemoval.
 */
public abstract class IndexManagementWSResource extends IndexWSResource {
}
