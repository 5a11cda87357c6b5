/*
 * Lets the user set a new password, using an account and captcha handed in through the launching
 * Intent. Both password fields call updateConfirmButton on each edit. That method caches the
 * current user's mobile and email, and enables the confirm button only when the new password
 * passes the password rule for both and both fields are within the length range. The confirm click
 * checks that the entries match and that captcha, account and password are present. It then sends
 * the reset request and handles the result on the main thread.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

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

public class MobileResetPasswordActivity extends BaseActivity {
	private EditText newPasswordInput = null;
	private EditText confirmPasswordInput = null;
	private String account = "";
	private String captcha = "";
	private String newPassword = "";
	private String confirmPasswordText = "";
	private Button confirmButton = null;
	/**
	 * null means the user's contact details are not loaded yet; updateConfirmButton fills it and
	 * email on first use.
	 */
	private String mobile = null;
	private String email = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays while
		// passwords are typed.
		window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.mobile_user_reset_password);
		findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));

		Intent intent = getIntent();
		// Either extra is null if absent; onConfirmClick rejects null or empty values.
		captcha = intent.getStringExtra("captcha");
		account = intent.getStringExtra("account");
		confirmButton = findViewById(R.id.confirm);
		confirmButton.setEnabled(false);
		newPasswordInput = findViewById(R.id.new_password);
		newPasswordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateConfirmButton();
			}

		});
		confirmPasswordInput = findViewById(R.id.confirm_password);
		confirmPasswordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateConfirmButton();
			}

		});
		confirmButton.setOnClickListener(v -> onConfirmClick(v));
	}

	private void updateConfirmButton() {
		newPassword = newPasswordInput.getText().toString();
		confirmPasswordText = confirmPasswordInput.getText().toString();
		confirmButton.setEnabled(false);
		int newPasswordLength = newPassword.length();
		// Loaded once the manager is available; if getMobile returns null, the lookup repeats on
		// the next edit.
		if(mobile==null){
			PanelManager pm = BaseActivity.getActivatedPanelManager();
			if (pm == null)
				return;
			PanelUserManager puser = pm.getPanelUserManager();
			if (puser == null)
				return;
			mobile = puser.getMobile();
			email = puser.getEmail();
		}

		int maxlen = PanelUserManager.getMAxPassword_length();

		// Checked against both the phone number and the email, so a password that fails for either
		// keeps the button off.
		if(!CheckPassword.checkPasswordRule(mobile,newPassword))
			return;
		if(!CheckPassword.checkPasswordRule(email,newPassword))
			return;

		// Both fields must be 6 to maxlen characters inclusive; a 5-character entry keeps the
		// button disabled. Whether the two entries match is checked only on click.
		if (newPasswordLength < 6 || newPasswordLength > maxlen)
			return;
		int confirmPasswordLength = confirmPasswordText.length();
		if (confirmPasswordLength < 6 || confirmPasswordLength > maxlen)
			return;
		confirmButton.setEnabled(true);
	}

	@SensorsDataInstrumented
	private void onBackClick(View view) {
		finish();
		SensorsDataAutoTrackHelper.trackViewOnClick(view);
	}

	@SensorsDataInstrumented
	private void onConfirmClick(View view) {
		if(!newPassword.equals(confirmPasswordText)){
			showTost(R.string.password_do_not_match);
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
			return;
		}
		PanelManager pm = BaseActivity.getActivatedPanelManager();
		if (pm == null){
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
			return;
		}
		final PanelUserManager puser = pm.getPanelUserManager();
		if (puser == null){
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
			return;
		}
		// The extras are validated here rather than in onCreate, so a missing captcha or account
		// shows invalid_captcha on every click.
		if (captcha == null || captcha.isEmpty() || account == null
				|| account.isEmpty() || newPassword.isEmpty()) {
			showTost(R.string.invalid_captcha);
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
			return;
		}
		puser.resetPassword(account, newPassword, captcha)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<BaseResult>() {
					@Override
					public void onNext(BaseResult result) {
						XLog.dbg("reset password: "
								+ PanelUserManager.gsonToString(result));
						if (result.isSuccess()) {
							// The account is saved only on success, and then the screen closes; on
							// failure a message is shown and the user stays here to retry.
							puser.saveAccount();
							showTost(R.string.reset_password_done);
							finish();
						} else {
							XLog.error("reset password:" + result.getMsg());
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

					@Override
					public void onSubscribe(Disposable disposable) {
					}
				});
		SensorsDataAutoTrackHelper.trackViewOnClick(view);
	}
}
