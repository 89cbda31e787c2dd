/*
 * Orders name parts for NameUtil, either by their position or by their fractional target length.
 * Length order is ascending, and a tie on length puts the part with the higher index first.
 */
package com.dravivo.connectionbus.mapping.names;

import java.io.Serializable;
import java.util.Comparator;

class NamePartItemComparator implements Comparator<NamePartItem>, Serializable {
    private SortType sortType;

    public NamePartItemComparator(SortType sortType) {
        this.sortType = sortType;
    }

    @Override
    public int compare(NamePartItem np1, NamePartItem np2) {
        switch (sortType) {
            case INDEX:
                // Ascending by index; NameUtil uses this order to put the parts back in place
                // before it rebuilds the name.
                return np1.index < np2.index ? -1 : (np1.index == np2.index ? 0 : 1);
            case EXACT_LENGTH:
                int result = Float.valueOf(np1.exactShortenedLength).compareTo(np2.exactShortenedLength);
                if (result == 0) {
                    // Reversed index order on ties, so two parts with equal exact length sort as
                    // index 3 before index 1.
                    return np1.index < np2.index ? 1 : (np1.index == np2.index ? 0 : -1);
                }
                return result;
            default:
                return 0;
        }
    }
}
