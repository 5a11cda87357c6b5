/*
 * Decides what follows the mobile-account check that SmsCaptchaVerifyCallback starts once the
 * captcha passes. Each value it receives leads to the activity's bindMobile call and then finish.
 * When the value is true and no email or mobile is known, BindSetPassword is opened first, with
 * the entered phone and captcha as extras. It reads the activity's phone, captcha and handler
 * fields and the email and mobile snapshot taken in verifyCaptcha. Errors post a failure text to
 * the activity's handler.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;
import android.os.Message;

import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Holds the verify callback only to reach its activity, its manager and its email and mobile
 * snapshot.
 */
class AccountCheckCallback implements Observer<BooleanResult> {
    final SmsCaptchaVerifyCallback callback;
    AccountCheckCallback(SmsCaptchaVerifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSubscribe(Disposable d) {}

    @Override
    public void onNext(BooleanResult value) {
        if (value.isResult()) {
            XLog.dbg("当前用户id"+( callback.manager.getId())+callback.manager.getEmail()+callback.manager.getMobile()+"jjjj"+callback.activity.panelUserManager.getMobile()+callback.email+callback.mobile);
            // When both snapshot values are null, the password screen is opened after the bind
            // call.
            if (callback.email==null && callback.mobile==null) {
                XLog.dbg("未注册---------");
                callback.activity.bindMobile();
                Intent intent=new Intent(callback.activity,BindSetPassword.class);
                intent.putExtra("account",callback.activity.phone);
                intent.putExtra("captcha",callback.activity.captcha);
                callback.activity.startActivity(intent);
                callback.activity.finish();
            } else if(callback.email!=null && callback.mobile==null ||callback.email==null && callback.mobile!=null) {
                // When exactly one of email and mobile was known, the code binds and closes
                // without the password screen.
                callback.activity.bindMobile();
                callback.activity.finish();

            } else {
                // Both snapshots were non-null, so the manager's current values decide. If both
                // are empty strings the password screen opens; otherwise the code just binds and
                // closes.
                if (callback.manager.getMobile().equals("") && callback.manager.getEmail().equals("")){
                    XLog.dbg("未注册---------");
                    callback.activity.bindMobile();
                    Intent intent=new Intent(callback.activity,BindSetPassword.class);
                    intent.putExtra("account",callback.activity.phone);
                    intent.putExtra("captcha",callback.activity.captcha);
                    callback.activity.startActivity(intent);
                    callback.activity.finish();
                } else {
                    callback.activity.bindMobile();
                    callback.activity.finish();
                }
            }

        } else {
            // A false check result still binds and closes the screen.
            XLog.dbg("已注册---------");
            callback.activity.bindMobile();
            callback.activity.finish();
        }
    }

    @Override
    public void onError(Throwable error) {
        // A NullPointerException is logged on its own. Every error reaches sendStateText through the
        // activity's handler, so the text is set on the handler's thread.
        if (error instanceof NullPointerException) {
            XLog.error("check mobile account", error);
        } else {
            XLog.error("send sms captcha", error);
        }
        // Only obj matters, because the activity's handler writes it into sendStateText.
        Message msg = new Message();
        msg.obj = "发送验证码失败";
        callback.activity.handler.sendMessage(msg);
    }

    @Override
    public void onComplete() {
    }
}
