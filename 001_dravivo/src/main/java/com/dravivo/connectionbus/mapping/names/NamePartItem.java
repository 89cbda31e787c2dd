/*
 * Holds one name part's text, position, and its exact and whole shortened lengths.
 */
package com.dravivo.connectionbus.mapping.names;

class NamePartItem {
    public String originalNamePart;
    public int index;
    public int originalLength;
    public float exactShortenedLength;
    public int shortenedLength;
}
