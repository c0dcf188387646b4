package com.oracle.glcm.patch.auto.db.framework.common;

import java.util.List;

/**
 * Puts a list of items in the order they are to be worked on (for example the hosts of a
 * cluster, the local host first).
 */
public interface IListComparator<T> {
    /**
     * Returns the same items, in the order they are to be worked on.
     */
    List<T> sequence(List<T> items);
}
