/*
 * Orders Float objects with Float.compareTo, which ranks NaN above positive infinity and -0.0
 * below 0.0.
 */
package org.cytato.indexmanagement.jdbmwrapper;

import java.io.Serializable;
import java.util.Comparator;

public final class FloatComparator implements Comparator, Serializable {

    @Override
    public int compare(Object obj1, Object obj2) {

        Float f1 = (Float) obj1;
        Float f2 = (Float) obj2;

        return f1.compareTo(f2);
    }
}
