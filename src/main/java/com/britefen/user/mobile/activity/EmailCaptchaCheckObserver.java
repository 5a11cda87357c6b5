/*
 * Receives the server's verdict on an email captcha and, when it passes, starts the email-account
 * check whose reply goes to a BindResultObserver built from this object. The four final fields are
 * a snapshot taken when confirm is pressed, and BindResultObserver reads them directly through
 * this object.
 */
package com.britefen.user.mobile.activity;

import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

class EmailCaptchaCheckObserver implements Observer<BooleanResult> {
    final MobileBindEmailActivity activity;
    final PanelUserManager manager;
    final String email;
    final String mobile;

    EmailCaptchaCheckObserver(MobileBindEmailActivity activity, PanelUserManager manager, String email, String mobile) {
        this.activity = activity;
        this.manager = manager;
        this.email = email;
        this.mobile = mobile;
    }
    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(BooleanResult booleanResult) {
        // A rejected captcha logs the server message and shows an invalid-captcha toast; nothing
        // is saved and the screen stays open.
        if (booleanResult.isResult()) {
            manager.checkEmailAccount(activity.email).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new BindResultObserver(this));

        } else {
            XLog.error("reset password, email captcha:" + booleanResult.getMsg());
            activity.showToast(R.string.invalid_captcha);
        }
    }

    @Override
    public void onError(Throwable e) {
        XLog.error("reset password, email captcha", e);
        activity.showToast(R.string.connection_failed);
    }

    @Override
    public void onComplete() {

    }
}
