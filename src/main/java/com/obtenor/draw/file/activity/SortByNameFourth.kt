/*
 * Selects a SortInfo's name as a sort key for selector-based comparators.
 */
package com.obtenor.draw.file.activity

internal val SortByNameFourth: (BookshelfActivity.SortInfo) -> Comparable<*> = { it.name }
