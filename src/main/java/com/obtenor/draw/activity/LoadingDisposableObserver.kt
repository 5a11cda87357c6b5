/*
 * Holds the subscription in owner.mLoadingDisposable while the timer runs, and hides the owner's
 * loading indicator when the source emits.
 */
package com.obtenor.draw.activity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class LoadingDisposableObserver(private val owner: NoteBaseActivity) : Observer<Long> {
    override fun onSubscribe(d: Disposable) {
        owner.mLoadingDisposable = d
    }

    override fun onNext(aLong: Long) {
        owner.dismissLoading()
        // Cleared after dismissal so the owner no longer holds a finished subscription.
        owner.mLoadingDisposable = null
    }

    override fun onError(e: Throwable) {

    }

    override fun onComplete() {}
}
