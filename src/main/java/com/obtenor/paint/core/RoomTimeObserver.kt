/*
 * An RxJava observer that adds 1 to the current room's recorded time on each emitted value. It
 * stores its subscription in netManager so the net manager can dispose of it.
 */
package com.obtenor.paint.core

import com.obtenor.paint.utils.XLog

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class RoomTimeObserver(
        private val netManager: PanelNetManager,
        private val panelManager: PanelManager)
    : Observer<Any> {

    override fun onSubscribe(d: Disposable) {
        netManager.mRoomTimeDisposable = d
    }

    override fun onNext(t: Any) {
        // The emitted value must be a Number. Its value is not used, because each tick counts as
        // 1.
        this.onNext((t as Number).toLong())
    }

    fun onNext(t: Long) {
        try {
            // Exceptions are swallowed, so a failed update doesn't leave onNext.
            panelManager.getPanelUserManager().updateRoomTime(netManager.roomName, 1)
        } catch (ignore: Exception) {
        }

    }

    override fun onError(e: Throwable) {
        XLog.error("update room time", e)
    }

    override fun onComplete() {

    }
}
