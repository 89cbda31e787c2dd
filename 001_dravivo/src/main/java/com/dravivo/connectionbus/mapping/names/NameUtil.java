/*
 * Shortens a name to a maximum length by cutting each part between the separators _, $, / and . in
 * proportion to its length, while keeping every separator. Each part first gets the floor of its
 * proportional share. The characters left over are then handed out one at a time, in ascending
 * exact-length order, and the parts are put back in position order before the name is rebuilt.
 */
package com.dravivo.connectionbus.mapping.names;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameUtil {


    private static final Pattern SPLIT_PATTERN = Pattern.compile("[_$\\/.]");

    public static String shortenName(String name, int maxLength) {
        // Names at or under maxLength come back unchanged.
        return name.length() > maxLength ? shortenNameActual(name, maxLength) : name;
    }

    // Shortens every name part in proportion to its length, keeping the split characters intact
    private static String shortenNameActual(String name, int maxLength) {
        char[] splitCharacters = getSplitChars(name);
        String[] nameParts = SPLIT_PATTERN.split(name);

        // Separators are kept whole, so only the remaining length is shared among the parts.
        int availableLength = maxLength - splitCharacters.length;
        // This is the total length of all parts, and it is the denominator of each part's share.
        int originalPartsLengthSum = name.length() - splitCharacters.length;

        ArrayList<NamePartItem> items = new ArrayList<>();
        int shortenedPartsLengthSum = 0;
        for (int i = 0; i < nameParts.length; i++) {
            NamePartItem namePartItem = createNamePartItemWithBalancedShortenedLength(
                    nameParts[i], availableLength, originalPartsLengthSum, i
            );
            items.add(namePartItem);
            shortenedPartsLengthSum += namePartItem.shortenedLength;
        }

        // Flooring can leave the sum short of availableLength. For example, with
        // "customer_address" and maxLength 10, the floored shares give 4 + 4 = 8 of 9, so one
        // character remains.
        shortenRestNameLength(items, availableLength, shortenedPartsLengthSum);
        return createShortenedName(items, splitCharacters);
    }

    private static char[] getSplitChars(String name) {
        StringBuilder foundSplitCharsBuilder = new StringBuilder();
        Matcher matcher = SPLIT_PATTERN.matcher(name);
        while (matcher.find()) {
            foundSplitCharsBuilder.append(matcher.group());
        }
        return foundSplitCharsBuilder.toString().toCharArray();
    }

    private static String createShortenedName(ArrayList<NamePartItem> items, char[] splitCharacters) {
        StringBuilder shortedNameBuilder = new StringBuilder();
        int splitCharacterIndex = 0;
        for (NamePartItem namePartItem : items) {
            // Each part keeps a prefix of its text of the assigned length.
            String shortenedPart = namePartItem.originalNamePart.substring(0, namePartItem.shortenedLength);
            shortedNameBuilder.append(shortenedPart);
            // Separators are re-inserted in the order they were found. The guard covers a last
            // part that has no separator after it.
            if (splitCharacterIndex < splitCharacters.length) {
                shortedNameBuilder.append(splitCharacters[splitCharacterIndex++]);
            }
        }
        return shortedNameBuilder.toString();
    }

    private static void shortenRestNameLength(ArrayList<NamePartItem> items, int availableLength, int usedLength) {
        // Nothing to add when the floored shares already fill the space.
        if (usedLength >= availableLength) return;
        int discrepancy = availableLength - usedLength;
        // Smaller exact lengths gain first. In the example, address (4.2) sorts before customer
        // (4.8), becomes 5 characters, and the result is "cust_addre".
        Collections.sort(items, new NamePartItemComparator(SortType.EXACT_LENGTH));
        for (NamePartItem item : items) {
            // A part already at full length cannot grow. The single pass gives each part at most
            // one extra character.
            if (item.shortenedLength >= item.originalLength) continue;
            item.shortenedLength++;
            discrepancy--;
            if (discrepancy == 0) break;
        }

        // Restores position order, which createShortenedName relies on to match parts with
        // separators.
        Collections.sort(items, new NamePartItemComparator(SortType.INDEX));
    }

    private static NamePartItem createNamePartItemWithBalancedShortenedLength(
            String namePart, int availableLength, int originalName, int namePartIndex
    ) {
        int namePartLength = namePart.length();
        // This is the proportional share of the space. For example, "customer" is 8 of 15 part
        // characters, so with 9 available it gets 8/15 × 9 = 4.8.
        float exactShortenedLength = ((float) namePartLength / originalName) * availableLength;
        NamePartItem namePartItem = new NamePartItem();
        namePartItem.index = namePartIndex;
        namePartItem.originalNamePart = namePart;
        namePartItem.exactShortenedLength = exactShortenedLength;
        namePartItem.originalLength = namePartLength;
        // Truncation floors the share, so the sum of all parts never exceeds the available length
        // before the rest is handed out.
        namePartItem.shortenedLength = (int) exactShortenedLength;
        return namePartItem;
    }
}
