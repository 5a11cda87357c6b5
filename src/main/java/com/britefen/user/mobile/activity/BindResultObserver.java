/*
 * Handles the reply to the email-account check that starts once a captcha is accepted, and decides
 * whether the user goes on to set a password or simply returns. It reads everything through the
 * EmailCaptchaCheckObserver it is given: that observer's activity, its PanelUserManager, and the
 * email and mobile captured when confirm was pressed. Every branch first asks the activity to save
 * the binding and then finishes it.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;

import com.obtenor.draw.R;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

class BindResultObserver implements Observer<BooleanResult> {
    final  EmailCaptchaCheckObserver observer;

    BindResultObserver(EmailCaptchaCheckObserver emailCaptchaCheckObserver) {
        this.observer = emailCaptchaCheckObserver;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(BooleanResult bindObserver) {

        // A false result skips all comparisons and falls to the last branch, which saves and
        // finishes without opening the password screen.
        if(bindObserver.isResult()){
            XLog.dbg("当前用户id"+observer.manager.getId()+observer.manager.getEmail()+observer.manager.getMobile()+"jjjj"+observer.activity.panelUserManager.getMobile()+observer.email+observer.mobile);
            // Only two cases open BindSetPassword: both captured values null, or both non-null
            // while the manager now reports empty strings for both. Exactly one non-null, or both
            // non-null with any stored value, just saves and finishes.
            if(observer.email==null&&observer.mobile==null){
                XLog.dbg("未注册-----" );
                observer.activity.saveEmailBinding();
                Intent intent = new Intent(observer.activity, BindSetPassword.class);
                // The extras come from the activity's email and captcha fields as last typed, not
                // from the captured values.
                intent.putExtra("account", observer.activity.email);
                intent.putExtra("captcha", observer.activity.captcha);
                observer.activity.startActivity(intent);
                observer.activity.finish();
            }else  if((observer.email!=null&&observer.mobile==null)||(observer.email==null&& observer.mobile!=null)){
                /*直接绑定*/
                observer.activity.saveEmailBinding();
                observer.activity.finish();
            }
            else if(observer.manager.getMobile().equals("")&&observer.manager.getEmail().equals("")) {
                    /*未注册，直接设置密码*/
                XLog.dbg("未注册-----" );
                observer.activity.saveEmailBinding();
                Intent intent = new Intent(observer.activity, BindSetPassword.class);
                intent.putExtra("account", observer.activity.email);
                intent.putExtra("captcha", observer.activity.captcha);
                observer.activity.startActivity(intent);
                observer.activity.finish();
            } else {

                    /*之前不是空账号，直接返回*/
                observer.activity.saveEmailBinding();
                observer.activity.finish();
            }
        }


        else {
            /*直接绑定并返回*/
            observer.activity.saveEmailBinding();
            observer.activity.finish();
        }


    }

    @Override
    public void onError(Throwable e) {
        // A NullPointerException is dropped with no log or message; any other error is logged and
        // shown in the send-state view.
        if (!(e instanceof NullPointerException)) {
            XLog.error("绑定失败", e);
            observer.activity.postSendStateResource(R.string.failed_to_send_capthca);
        }

    }

    @Override
    public void onComplete() {

    }
}
