/*
 * Lets a user set a new password after a captcha step. The caller supplies the account and captcha
 * through the setters. The user types the new password twice, and both text watchers call one
 * check that enables the confirm button only while both entries have an acceptable length.
 * Equality and the presence of account and captcha are tested only on click. The reset result
 * arrives on the main thread and shows a toast; on success the user manager is also asked to send
 * its dismiss event.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ResetPasswordFragment extends BaseFragment {
    private ViewGroup mView = null;

    private EditText etNewPassword = null;
    private EditText etConfirmPassword = null;

    /**
     * Filled by setAccount and setCaptcha; if either is still null or empty at click time, the
     * invalid-captcha toast is shown and nothing is sent.
     */
    private String sAccount = "";
    private String sCaptcha = "";
    /**
     * Snapshots of the two fields, taken by checkEditText after every edit; the click handler
     * reads these rather than the EditTexts.
     */
    private String sPassword = "";
    private String sPassword2 = "";

    private Button btnConfirm = null;

    /**
     * Disables the button first, so any early return leaves it disabled, and re-enables it only
     * when both lengths fall between 6 and the user manager's maximum. Example with a maximum of
     * 16: lengths 5 and 8 keep it disabled, while 8 and 12 enable it even though the texts differ.
     */
    private void checkEditText() {
        sPassword = etNewPassword.getText().toString();
        sPassword2 = etConfirmPassword.getText().toString();

        btnConfirm.setEnabled(false);

        int len = sPassword.length();
        int maxLen = mPanelManager.getPanelUserManager().getMAxPassword_length();
        if (len < 6 || len > maxLen) {
            return;
        }

        len = sPassword2.length();
        if (len < 6 || len > maxLen) {
            return;
        }

        btnConfirm.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        mView = (ViewGroup) inflater.inflate(
                R.layout.reset_password,
                container, false);

        mView.findViewById(R.id.back).setOnClickListener(view -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        btnConfirm = mView.findViewById(R.id.confirm);
        // Starts disabled because checkEditText only runs after the first edit.
        btnConfirm.setEnabled(false);

        etNewPassword = mView.findViewById(R.id.new_password);
        etNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkEditText();
            }
        });

        etConfirmPassword = mView.findViewById(R.id.confirm_password);
        etConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkEditText();
            }
        });

        btnConfirm.setOnClickListener(view -> {
            // A mismatch is caught here rather than in checkEditText, so the button can be enabled
            // while the two entries differ.
            if (!sPassword.equals(sPassword2)) {
                showTost(R.string.password_do_not_match);
                return;
            }

            PanelManager panelManager = mPanelManager;
            if (panelManager == null) {
                return;
            }

            PanelUserManager pum = panelManager.getPanelUserManager();
            if (pum == null) {
                return;
            }

            // Once checkEditText has enabled the button, sPassword has at least 6 characters, so
            // this branch in practice catches a missing account or captcha. All of these cases
            // share the captcha message.
            if (sCaptcha == null || sCaptcha.isEmpty() || sAccount == null || sAccount.isEmpty()
            || sPassword.isEmpty()) {
                showTost(R.string.invalid_captcha);
                return;
            }

            // observeOn moves the callbacks to the main thread so the toasts and the dismiss event
            // run there; the thread the request itself runs on is decided inside resetPassword.
            pum.resetPassword(sAccount, sPassword, sCaptcha)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseResult baseResult) {
                            XLog.dbg("reset password: " + PanelUserManager.gsonToString(baseResult));
                            // A reply that arrives but reports failure is logged with its message
                            // and gets the same failure toast as a transport error in onError.
                            if (baseResult.isSuccess()) {
                                showTost(R.string.reset_password_done);

                                pum.sendUserDismissEvent();
                            } else {
                                XLog.error("reset password:" + baseResult.getMsg());
                                showTost(R.string.reset_password_failed);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("reset password", e);

                            showTost(R.string.reset_password_failed);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        });

        return mView;
    }

    /**
     * Must be called before the user confirms for the request to be sent at all.
     */
    public void setAccount(String account) {
        sAccount = account;
    }

    public void setCaptcha(String captcha) {
        sCaptcha = captcha;
    }
}
