/*
 * Orders items by ascending startTime, casting each to AudioFlag.
 */
package com.obtenor.draw.record

import com.obtenor.paint.gson.note.AudioFlag

class StartTimeComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as AudioFlag).startTime, (o2 as AudioFlag).startTime)
}
