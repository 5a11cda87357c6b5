/*
 * Rotates materials, for undo and redo, by the difference between two recorded angles around
 * rotateRect. Redo builds a ShapeMatrix with that angle and calls doTransform on each material;
 * undo builds the same matrix and calls undoTransform. Each returns the union of every material's
 * rect before and after the change, or an empty Rect when materials is empty. doAction instead
 * sets a material's angle straight to afterAngle.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Material
import java.lang.ref.WeakReference

@Keep
class RotateAction : Action {

    var afterAngle = 0f
    var beforeAngle = 0f
    var rotateRect = Rect()

    constructor(manager: PanelManager) {
        mManager = WeakReference(manager)
    }

    constructor()

    override fun doAction(manager: PanelManager, material: Material) {
        material.angle = afterAngle
    }

    /**
     * Empty override: the lists passed in are ignored.
     */
    override fun linkMaterial(lists: List<Material>) {
    }

    override fun redo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }

        val rect = Rect()

        val matrix = ShapeMatrix()

        // Only the delta is applied: beforeAngle 30 and afterAngle 75 give each material a 45
        // transform, and undo passes that same 45 to undoTransform.
        matrix.angle = afterAngle - beforeAngle

        val rotateRect = Rect(this.rotateRect)

        matrix.toOrCreateRotateRect().set(rotateRect)

        for (material in materials) {
            rect.union(material.rect())
            material.doTransform(matrix)
            rect.union(material.rect())
        }

        return rect
    }

    override fun undo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }

        val rect = Rect()

        val matrix = ShapeMatrix()

        matrix.angle = afterAngle - beforeAngle

        val rotateRect = Rect(this.rotateRect)

        matrix.toOrCreateRotateRect().set(rotateRect)


        for (material in materials) {
            rect.union(material.rect())
            material.undoTransform(matrix)
            rect.union(material.rect())
        }

        return rect
    }

    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        return false
    }
}
