/*
 * Receives the captcha check result from verifyCaptcha. On success it checks the entered phone
 * with checkMobileAccount on the main thread and hands itself to AccountCheckCallback, which then
 * reaches the activity, the manager and the snapshots through it. A false result or an error only
 * shows a toast.
 */
package com.britefen.user.mobile.activity;

import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

class SmsCaptchaVerifyCallback implements Observer<BooleanResult> {
    final MobileBindPhoneActivity activity;
    final PanelUserManager manager;
    /**
     * email and mobile are the values read in verifyCaptcha, kept for AccountCheckCallback.
     */
    final String email;
    final String mobile;

    SmsCaptchaVerifyCallback(final MobileBindPhoneActivity activity, final PanelUserManager manager, final String email, final String mobile) {
        this.activity = activity;
        this.manager = manager;
        this.email = email;
        this.mobile = mobile;
    }
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(BooleanResult value) {
        if (value.isResult()) {
            // activity.phone is read at this point, so in unbind mode it is the empty string.
            manager.checkMobileAccount(activity.phone).observeOn(AndroidSchedulers.mainThread()).subscribe(new AccountCheckCallback(this));
        } else {
            activity.sendStateText.setActivated(true);
            XLog.error("reset password, sms captcha:" + value.getMsg());
            activity.showToast(R.string.invalid_captcha);
        }
    }

    @Override
    public void onError(Throwable e) {
        XLog.error("reset password, sms captcha", e);
        activity.showToast(R.string.connection_failed);
    }

    @Override
    public void onComplete() {
    }
}
