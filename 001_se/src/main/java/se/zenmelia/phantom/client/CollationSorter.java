/*
 * Ranks a list of strings by the collator that LocaleInfo holds when the sorter is built, then
 * maps between model rows and display rows. sortOrder turns each string into a CollationKey and
 * hands the keys to one of two counting passes that fill the shared ranks and sortedIndexes
 * arrays. displayRowOf and modelRowAt search those arrays, so their answers follow the latest
 * sortOrder call.
 */
package se.zenmelia.phantom.client;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Vector;

import se.zenmelia.phantom.common.LocaleInfo;

class CollationSorter {

    /**
     * ranks[i] is the display position of element i. Ties are broken by element index, so its
     * values are a permutation of 0..n-1.
     */
    private int[] ranks;
    /**
     * Inverse of ranks: sortedIndexes[r] is the element shown at position r.
     */
    private int[] sortedIndexes;
    private Collator collator;

    CollationSorter() {
        // Only the reference current at construction is kept, so a later reassignment of
        // LocaleInfo.collator does not reach this sorter.
        collator = LocaleInfo.collator;
    }

    int[] sortOrder(Vector<String> stringArray, int order) {

        int
            size,
            i;
        CollationKey
            key[];
        int[]
            rankArray;

        size = stringArray.size();
        key = new CollationKey[size];
        for(i = 0; i < size; i++) {
            String s;
            s = stringArray.elementAt(i);
            key[i] = collator.getCollationKey(s);
        }

        rankArray = null;
        // order 1 means descending
        if(order == 1) {
            rankArray = descendingOrder(key);
        } else {
            rankArray = ascendingOrder(key);
        }
        return rankArray;
    }

    private int[] ascendingOrder(CollationKey[] key) {
        int
            sz,
            arraySize,
            i,
            j;

        arraySize = key.length;
        ranks = new int[arraySize];
        sortedIndexes = new int[arraySize];

        for(i = 0; i < arraySize; i++) {
            ranks[i] = 0;
        }
        // Rank i counts the keys that sort after key[i], plus equal keys earlier in the list, so
        // the key that sorts last gets rank 0. For "b","a","b" the ranks are 0, 2, 1 and
        // sortedIndexes is 0, 2, 1.
        for(i = 0; i < arraySize; i++) {
            sz = 0;
            for(j = 0; j < arraySize; j++) {
                if(key[i].compareTo(key[j]) < 0) {
                    sz++;
                } else if((key[i].compareTo(key[j])) == 0) {
                    if(j < i) {
                        sz++;
                    }
                }
            }
            ranks[i] = sz;
            sortedIndexes[sz] = i;
        }
        return ranks;
    }

    private int[] descendingOrder(CollationKey[] key) {

        int
            sz,
            i,
            j,
            arraySize;

        arraySize = key.length;
        ranks = new int[arraySize];
        sortedIndexes = new int[arraySize];

        for(i = 0; i < arraySize; i++) {
            ranks[i] = 0;
        }
        // Mirror image: rank i counts the keys that sort before key[i], plus equal keys later in
        // the list. For "b","a","b" the ranks are 2, 0, 1, so "a" comes first and the second "b"
        // precedes the first.
        for(i = 0; i < arraySize; i++) {
            sz = 0;
            for(j = 0; j < arraySize; j++) {
                if(key[i].compareTo(key[j]) > 0) {
                    sz++;
                } else if((key[i].compareTo(key[j])) == 0) {
                    if(j > i) {
                        sz++;
                    }
                }
            }
            ranks[i] = sz;
            sortedIndexes[sz] = i;
        }
        return ranks;
    }

    /**
     * Returns the display row (rank) of element row, by a linear search of sortedIndexes. Returns
     * -1 when not found or out of range. Only valid after sortOrder has run.
     */
    int displayRowOf(int row) {

        int
            i,
            arraySize;

        arraySize = sortedIndexes.length;
        if(row < 0 || row >= arraySize) {
            return -1;
        }

        for(i = 0; i < arraySize; i++) {
            if(sortedIndexes[i] == row) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the element (model row) whose rank equals displayRow, or -1. Only valid after
     * sortOrder has run.
     */
    int modelRowAt(int displayRow) {

        int
            i,
            arraySize;

        arraySize = ranks.length;
        if(displayRow < 0 || displayRow >= arraySize) {
            return -1;
        }

        for(i = 0; i < arraySize; i++) {
            if(ranks[i] == displayRow) {
                return i;
            }
        }

        return -1;
    }

}
