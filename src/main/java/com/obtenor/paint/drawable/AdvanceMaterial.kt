package com.obtenor.paint.drawable

interface AdvanceMaterial {

    /**
     * 锁定状态
     */
    fun isLocked(): Boolean
    /**
     * Lock flag, kept separately from the selected state; a locked material is neither
     * selected, erased nor rotated.
     */
    fun setLocked(locked: Boolean)
}
