/*
 * Selects which ordering NamePartItemComparator applies: by position or by exact length.
 */
package com.dravivo.connectionbus.mapping.names;

enum SortType {
    INDEX,
    EXACT_LENGTH
}
