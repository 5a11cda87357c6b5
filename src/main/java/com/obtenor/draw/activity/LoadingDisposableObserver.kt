package com.obtenor.draw.activity

import f.a.j_2
import f.a.n.b_2

class LoadingDisposableObserver(private val owner: NoteBaseActivity) : j_2<Long> {
    override fun onSubscribe(d: b_2) {
        owner.mLoadingDisposable = d
    }

    override fun onNext(aLong: Long) {
        owner.dismissLoading()
        // The reference is dropped after the first value, so the owner stops holding it.
        owner.mLoadingDisposable = null
    }

    override fun onError(e: Throwable) {

    }

    override fun onComplete() {}
}
