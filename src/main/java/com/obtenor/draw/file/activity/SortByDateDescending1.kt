/*
 * Orders items by descending date by swapping the arguments, so null dates come last.
 */
package com.obtenor.draw.file.activity

import kotlin.comparisons.compareValues

class SortByDateDescending1<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as BookshelfActivity.SortInfo).date, (o1 as BookshelfActivity.SortInfo).date)
    }
}
