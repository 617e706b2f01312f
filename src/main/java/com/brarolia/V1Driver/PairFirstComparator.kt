/*
 * Orders Pairs by their first component compared as nullable Strings, so nulls sort first.
 */
package com.brarolia.V1Driver

class PairFirstComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        return compareValues((o as Pair<*,*>).first as String?, (o1 as Pair<*,*>).first as String?)
    }
}
