package org.cytato.common.searchservice.searchlibrary.rsclient.elements;

/**
 * Stand-in for the kind of result set resource a locator is asked for (a WSRF one).
 */
public class RSResourceWSRFType {
}
