package com.obtenor.paint.drawable

interface AdvanceMaterial {

    /**
     * 副选中状态
     */
    fun isSelected2(): Boolean
    /**
     * Secondary selection flag, kept separately from the primary selected state; implementers
     * store and report both independently.
     */
    fun setSelected2(selected2: Boolean)
}
