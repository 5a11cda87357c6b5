/*
 * Selects a SortInfo's nameHasChinese value as a key for selector-based comparators.
 */
package com.obtenor.draw.file.activity

internal val SortByNameHasChineseFirst: (BookshelfActivity.SortInfo) -> Comparable<*> = { it.nameHasChinese }
