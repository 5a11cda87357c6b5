/*
 * Selects a SortInfo's noteType as a sort key for selector-based comparators.
 */
package com.obtenor.draw.file.activity

internal val SortByNoteType: (BookshelfActivity.SortInfo) -> Comparable<*> = { it.noteType }
