/*
 * Compares two objects as CustomDate values by delegating to CustomDate's own compareTo, so
 * ordering follows that class.
 */
package org.cytato.indexmanagement.jdbmwrapper;

import java.io.Serializable;
import java.util.Comparator;
import org.cytato.indexmanagement.bdbwrapper.CustomDate;

public final class DateComparator implements Comparator, Serializable {

    @Override
    public int compare(Object obj1, Object obj2) {

        // Arguments of any other type throw ClassCastException, and a null first argument fails at
        // compareTo.
        CustomDate d1 = (CustomDate) obj1;
        CustomDate d2 = (CustomDate) obj2;

        return d1.compareTo(d2);
    }
}
