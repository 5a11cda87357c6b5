/*
 * Account-and-password login screen that also links to the WeChat login and forgot-password
 * screens. A single TextWatcher on both fields calls checkEditText after every edit, which stores
 * the trimmed values and enables confirm only when both are non-empty. Confirm passes those stored
 * values to PanelUserManager.login and reacts to the Boolean result in a Consumer, sending the
 * login event on success. The account label is halved in size for locales other than Chinese
 * (China).
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.utils.XLog;

import io.reactivex.functions.Consumer;

import java.util.Locale;

public class LoginSelectionFragment extends BaseFragment {
    private ViewGroup mView = null;

    private EditText etAccount = null;
    private EditText etPassowrd = null;
    private Button btnCancel = null;
    private Button btnConfirm = null;

    /**
     * These hold the trimmed text from the last checkEditText call; confirm reads them rather than
     * the fields, and they stay current because every edit in either field triggers that call.
     */
    private String strAccount = "";
    private String strPassword = "";

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkEditText();
        }
    };

    /**
     * The button is disabled first and re-enabled only when both trimmed values are non-empty; for
     * example, account " a " with password "   " trims to "a" and "", so it stays disabled.
     */
    private void checkEditText() {
        strAccount = etAccount.getText().toString().trim();
        strPassword = etPassowrd.getText().toString().trim();

        btnConfirm.setEnabled(false);
        if (strAccount.isEmpty()) {
            return;
        }

        if (strPassword.isEmpty()) {
            return;
        }

        btnConfirm.setEnabled(true);
    }

    /**
     * True only when the language ends with "zh" and the country is "cn" in any case; zh_CN gives
     * true, while zh_TW and en_US give false.
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return language.endsWith("zh") && "cn".equalsIgnoreCase(country);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context appContext = getActivity().getApplicationContext();
        // ADJUST_PAN makes the soft keyboard pan the window instead of resizing it, keeping the
        // focused field visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        mView = (ViewGroup) inflater.inflate(R.layout.login_selection, container, false);

        etAccount = (EditText)mView.findViewById(R.id.account);
        etPassowrd = (EditText)mView.findViewById(R.id.password);
        btnCancel = (Button)mView.findViewById(R.id.back);
        btnConfirm = (Button)mView.findViewById(R.id.confirm);
        // Confirm starts disabled because both fields begin empty and no edit has yet triggered
        // checkEditText.
        btnConfirm.setEnabled(false);

        TextView labelAccount = mView.findViewById(R.id.label_account);
        float size = labelAccount.getTextSize();
        // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX to keep units
        // consistent; a 40px label becomes 20px.
        if (!isZh(appContext)) {
            labelAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, size/2);
        }

        etPassowrd.addTextChangedListener(mTextWatcher);
        etAccount.addTextChangedListener(mTextWatcher);

        btnConfirm.setOnClickListener((v)->{
            if (null == mPanelManager) {
                return;
            }

            PanelUserManager manager = mPanelManager.getPanelUserManager();
            if (null == manager) {
                return;
            }

            manager.login(strAccount, strPassword, new Consumer<Boolean>() {
                @Override
                public void accept(Boolean ret) throws Exception {
                    if (ret) {
                        manager.sendLoginEvent();

                    } else {
                        showTostOnUi(R.string.login_failed);
                        XLog.dbg("登录失败：" + manager.getErrorInfo());
                    }
                }
            });
        });

        btnCancel.setOnClickListener((v)->{
            getActivity().getSupportFragmentManager().popBackStack();
        });


        // Both target fragments are created once per view creation and reused on every click, each
        // given the current panel manager before any transition.
        LoginByWechatFragment wxFragment = new LoginByWechatFragment();
        wxFragment.setPanelManager(getPanelManager());
        mView.findViewById(R.id.login_wechat).setOnClickListener((v)->{
            transformFragment(getActivity().getSupportFragmentManager(), wxFragment, 0, true);
        });

        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        forgotPasswordFragment.setPanelManager(getPanelManager());
        mView.findViewById(R.id.forgot_password).setOnClickListener((v)->{
            transformFragment(getActivity().getSupportFragmentManager(), forgotPasswordFragment,  0, true);
        });
        return mView;
    }

}
