/*
 * Orders items cast to BookshelfActivity.SortInfo by ascending date; compareValues puts null dates
 * first.
 */
package com.obtenor.draw.file.activity

import kotlin.comparisons.compareValues

class SortByDateAscending1<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as BookshelfActivity.SortInfo).date, (o2 as BookshelfActivity.SortInfo).date)
    }
}
