/*
 * Ten package-private lookup constants with no fields or methods.
 */
package org.cytato.indexmanagement.jdbmwrapper;

enum LookupType {
	
	EQUAL,	
	NOTEQUAL,
	LT,
	LE,
	GT,
	GE,
	GTANDLT,
	GTANDLE,
	GEANDLT,
	GEANDLE,
}
