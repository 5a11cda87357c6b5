/*
 * Lets a signed-in user change their password by entering the old password, a new one and a
 * confirmation. A shared TextWatcher re-checks all three fields after every edit and enables the
 * confirm button only when the new password meets the length and content rules. Pressing confirm
 * checks that the two new entries match and then calls updatePassword on the user manager. Errors
 * reach the tips label through tipsHandler, while success shows a toast, saves the account and
 * closes the screen.
 */
package com.britefen.user.mobile.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.CheckPassword;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MobileChangePasswordActivty extends BaseActivity {
    private ViewGroup container = null;
    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;
    private EditText oldPasswordInput = null;
    private TextView tipsText = null;
    private String mobile = null;
    private String email = "";
    private String tempText = "";
    /**
     * Attached to all three inputs, so an edit in any of them re-runs updateConfirmState.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateConfirmState();
        }
    };

    /**
     * Copies the three inputs into fields and enables the confirm button only if every check below
     * passes; submitPasswordChange later reads oldPassword from these fields.
     */
    private void updateConfirmState() {
        newPassword = newPasswordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();
        oldPassword = oldPasswordInput.getText().toString();
        // Mobile and email are loaded on the first call only; if no user manager is available, the
        // method returns without touching the button and tries again on the next edit.
        if (mobile == null) {
            PanelManager panelManager = getActivatedPanelManager();
            if (panelManager == null) {
                return;
            }

            PanelUserManager  userManager = panelManager.getPanelUserManager();
            if (userManager == null) {
                return;
            }

            mobile = userManager.getMobile();
            email = userManager.getEmail();
        }

        // The button is disabled before any check, so each early return below leaves it disabled.
        confirmButton.setEnabled(false);

        int newlen = newPassword.length();
        int maxlen = PanelUserManager.getMAxPassword_length();

        // The new password is checked by CheckPassword against both the mobile number and the
        // email.
        if (!CheckPassword.checkPasswordRule(mobile, newPassword)) {
            return;
        }

        if (!CheckPassword.checkPasswordRule(email,newPassword)) {
            return;
        }

        // For example, if maxlen were 20, a 5-character or a 21-character new password keeps the
        // button disabled, while 6 to 20 characters pass; the old password has no length check
        // here.
        if (newlen < 6 || newlen > maxlen) {
            return;
        }

        int cfmlen = confirmPassword.length();
        if (cfmlen < 6 || cfmlen > maxlen) {
            return;
        }

        confirmButton.setEnabled(true);
    }

    private String newPassword = "";
    private String confirmPassword = "";
    private String oldPassword = "";
    private Button confirmButton = null;

    @SensorsDataInstrumented
    private void onBackClick (View v) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Checks that the new password and its confirmation match, then asks the user manager to
     * change the password; analytics tracking runs on every return path.
     */
    @SensorsDataInstrumented
    private void submitPasswordChange(View v) {
        newPassword = newPasswordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();
        // A mismatch is reported in the tips label and no request is sent.
        if (!newPassword.equals(confirmPassword))
        {
            Message msg  = new Message();
            msg.obj =  getResources().getText(R.string.password_do_not_match);
            tipsHandler.sendMessage(msg);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }

        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) { 
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }

        PanelUserManager  userManager = panelManager.getPanelUserManager();
        if (userManager == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }

        // oldPassword is not re-read here; it holds the value copied by the last
        // updateConfirmState call. The request runs on the io scheduler and its results are
        // delivered on the main thread.
        userManager.updatePassword(oldPassword, newPassword).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<BaseResult>()
        {
            @Override
            public void onSubscribe(Disposable d)
            {
            }

            @Override
            public void onNext(BaseResult result)
            {
                XLog.dbg("reset password: " + PanelUserManager.gsonToString(result));
                // Success saves the account and closes the screen; a rejected request keeps the
                // screen open, shows the wrong-password tip and toast, and leaves the fields as
                // entered.
                if (result.isSuccess()) {
                    showTost(R.string.reset_password_done);
                    userManager.saveAccount();
                    finish();
                } else {
                    XLog.error("reset password:" + result.getMsg());
                    Message msg  = new Message();
                    msg.obj =  getResources().getText(R.string.join_room_wrong_password);
                    tipsHandler.sendMessage(msg);
                    showTost(R.string.wrong_password);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // A failed request only logs the error and shows the reset-failed tip, so the user
                // can try again.
                XLog.error("reset password", t);
                Message msg  = new Message();
                msg.obj =  getResources().getText(R.string.reset_password_failed);
                tipsHandler.sendMessage(msg);
            }

            @Override
            public void onComplete()
            {
            }
        });

        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the password screen out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.mobile_user_change_password);

        findViewById(R.id.back).setOnClickListener(this::onBackClick);

        confirmButton = findViewById(R.id.confirm);
        // The button starts disabled and stays disabled until the text watcher finds valid input.
        confirmButton.setEnabled(false);
        oldPasswordInput = findViewById(R.id.old_password);
        oldPasswordInput.addTextChangedListener(inputWatcher);
        newPasswordInput = findViewById(R.id.new_password);
        newPasswordInput.addTextChangedListener(inputWatcher);
        confirmPasswordInput = findViewById(R.id.confirm_password);
        confirmPasswordInput.addTextChangedListener(inputWatcher);
        tipsText = findViewById(R.id.tips_text);
        confirmButton.setOnClickListener(this::submitPasswordChange);
    }

    /**
     * The no-argument Handler uses the Looper of the thread that creates it; the activity is
     * created on the main thread, so handleMessage updates the label there.
     */
    @SuppressLint("HandlerLeak")
    final Handler tipsHandler = new Handler ()
    {
        @Override
        public void handleMessage ( Message msg)
        {
            tipsText.setTextColor(getResources().getColor(R.color.red));
            // Concatenating with an empty string turns the CharSequence into a String and shows
            // "null" if no text was set.
            tipsText.setText(msg.obj + "");
            super.handleMessage(msg);
        }
    };
}
