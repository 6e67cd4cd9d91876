package org.cytato.indexmanagement.geo;

/**
 * How an entry must relate to the query: contain it, lie inside it, or intersect it.
 */
public enum InclusionType { contains, inside, intersect }
