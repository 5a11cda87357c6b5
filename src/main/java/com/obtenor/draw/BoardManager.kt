/*
 * Keeps an ordered list of PanelManager whiteboards and the index of the active one, and keeps
 * that index pointing at the same object as the list changes. Removal and the two-board swap both
 * save the active manager first and then look up its new position. getOtherPanelManager and
 * switchPanelIndex work on the first two entries, so they suit the case of at most two boards.
 */
package com.obtenor.draw

import android.content.Context

import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils

class BoardManager {
    //白板集合
    var panelManagers = mutableListOf<PanelManager>()
    //当前激活的白板
    var activatedPanel: Int = 0

    val isEmpty get() = panelManagers.isEmpty()

    fun addPanelManager(manager: PanelManager, board: PadWhiteBoard) {
        panelManagers.add(manager)
        manager.setBoard(board)
    }
    /**
     * 获取当前激活的panelManager.
     */
    fun getActivatedPanelManager(): PanelManager? {
        // An out-of-range or -1 index yields null instead of throwing.
        return panelManagers.getOrNull(activatedPanel)
    }

    /**
     * 获取另一块PanelManager
     */
    fun getOtherPanelManager(manager: PanelManager): PanelManager? {
        if (panelManagers.size <= 1) {
            return null
        }

        // With two boards, passing either one returns its partner; with three or more, passing
        // anything but the first still returns the first.
        if (panelManagers.first() == manager) {
            return panelManagers.getOrNull(1)
        }

        return panelManagers.first()
    }

    fun initOnePanelManager(context: Context):PanelManager? {
        val userData = NoteBaseActivity.mUserData ?:return null
        //背景色值、模式和密度取自用户数据
        val backgroundColor = userData.backgroundColor
        val backgroundModel = userData.backgroundMode
        val backgroundDensity = userData.backgroundDensity
        val manager = PanelManager()
            .setDefaultBackgroundColor(backgroundColor)
            .setDefaultBackgroundMovable(true)
            .setDefaultBackgroudInterval(Utils.dpiTopixel(context, backgroundDensity))
            .setDefaultBackgroundMode(backgroundModel)
            .setPhone(true)
            .setSignelVersion(true)
            .setShowFullOffice(false)
            .setEnableOffice(false)
        // Appends to the list held by BaseActivity.boardManager, not through addPanelManager, so
        // no board is attached here.
        BaseActivity.boardManager.panelManagers.add(manager)
        manager.create(context, true)
        return manager
    }
    fun removePanelManager(manager: PanelManager) {
        val index = panelManagers.indexOf(manager)
        if (index < 0) {
            return
        }
        val currentPanelManager = getActivatedPanelManager()

        // Example: list [A,B,C] with B active at index 1, removing B gives newIndex 0, so A
        // becomes active. Removing A instead leaves B active and re-indexes it to 0.
        val flag = panelManagers.remove(manager)
        if (flag) {
            if (currentPanelManager != manager) {
                //摧毁的不是当前PanelManager
                activatedPanel = panelManagers.indexOf(currentPanelManager)
            } else {
                //摧毁的是当前PanelManager
                var newIndex = index - 1
                if (newIndex < 0) {
                    newIndex = 0
                }
                // When the last board is removed the list is empty and activatedPanel keeps its
                // old value, which getOrNull then treats as no active board.
                if (newIndex <= panelManagers.size - 1 && !panelManagers.isEmpty()) {
                    setActivatedPanelManager(panelManagers[newIndex])
                }
            }
        }
    }

    fun setActivatedPanelManager(panelManager: PanelManager) {
        activatedPanel = panelManagers.indexOf(panelManager)
    }

    /**
     * Example: [A,B] with A active becomes [B,A], and activatedPanel becomes 1, so A stays active.
     */
    fun switchPanelIndex() {
        if (panelManagers.size == 2) {
            val currentPanelManager = getActivatedPanelManager()
            val panel = panelManagers.removeAt(1)
            panelManagers.add(0, panel)
            if (currentPanelManager != null) {
                activatedPanel = panelManagers.indexOf(currentPanelManager)
            }
        }
    }
}
