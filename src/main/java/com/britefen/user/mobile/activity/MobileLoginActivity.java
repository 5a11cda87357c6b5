/*
 * Sign-in screen for password login by phone number or email, plus WeChat, Huawei and Honor
 * account logins. A text watcher copies both trimmed inputs into fields and enables the confirm
 * button; attemptLogin validates those fields, throttles repeat taps and passes them to
 * PanelUserManager.login. Failed attempts are counted per account in a Gson record file kept in
 * memory once read and pruned after five minutes. Third-party sign-ins return through
 * onActivityResult and are completed on background threads. Analytics events are sent through
 * SensorsCollection at each click and result.
 */
package com.britefen.user.mobile.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hihonor.cloudservice.support.account.result.SignInAccountInfo;
import com.hihonor.cloudservice.support.feature.result.AbstractSignInAccountInfo;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.result.AuthAccount;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.activity.PayProActivity;
import com.obtenor.draw.pay.HuaweiPay;
import com.obtenor.draw.pay.LoginHonor;
import com.obtenor.draw.sensors.SensorsCollection;
import com.obtenor.draw.utils.PopToast;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.note.AccountLoginRecord;
import com.obtenor.paint.network.UserServiceImpl;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import com.obtenor.paint.fragments.LoginSelectionFragment;
import com.obtenor.paint.fragments.LoginByWechatFragment;
import com.hihonor.cloudservice.support.account.HonorIdSignInManager;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SensorsDataIgnoreTrackAppClick
public class MobileLoginActivity extends BaseActivity {

	/**
	 * Bound in onCreate; updateLoginButton reads both inputs on every text change.
	 */
	private EditText accountInput = null;
	private EditText passwordInput = null;
	private Button confirmButton = null;

	/**
	 * Trimmed copies of the inputs, refreshed by updateLoginButton; attemptLogin validates and
	 * submits these, not the views.
	 */
	private String account = "";
	private String password = "";
	/**
	 * Fallback size; each policy or agreement click overwrites both with the measured size of the
	 * login layout.
	 */
	private int viewWidth = 1920;
	private int viewHeight = 1080;

	/**
	 * Per-account failure record, read lazily by loadLoginRecord and rewritten by saveLoginRecord.
	 */
	private String recordPath = PanelManager.NOTE_DIR + "/ac";
	private AccountLoginRecord loginRecord = null;
	/**
	 * Time of the last submitted login; attemptLogin ignores taps within 1000 ms of it.
	 */
	private long lastLoginTime = 0;

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateLoginButton();
		}

	};

	/**
	 * Set from the "vip" intent extra; makes finish open PayProActivity once the user is logged
	 * in.
	 */
	private boolean isVip = false;

	@Override
	public void finish() {
		// Every exit path (back, successful login, a RESULT_OK activity result) goes through here,
		// so a vip caller reaches the pay page only after a login has succeeded.
		if (this.isVip) {
			PanelManager panelManager = getActivatedPanelManager();
			if (panelManager != null && panelManager.getPanelUserManager().isLogin()) {
				try {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(this, PayProActivity.class));
					intent.putExtra("page_from", this.getTitle().toString());
					startActivity(intent);
					startActivityTransition();
				} catch (Exception e) {
					showToast(R.string.failed);
				}
			}
		}
		// Runs on each finish, logged in or not, so analytics gets whatever user the panel manager
		// holds.
		SensorsCollection.Companion.bindUser(BaseActivity.getActivatedPanelManager());
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and screen recordings while a password
		// is typed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.note_user_login);

		accountInput = findViewById(R.id.account);
		passwordInput = findViewById(R.id.password);
		confirmButton = findViewById(R.id.confirm);
		// Starts disabled; the watcher enables it once account and password are both non-empty.
		confirmButton.setEnabled(false);
		passwordInput.addTextChangedListener(textWatcher);
		accountInput.addTextChangedListener(textWatcher);

		// The minus sign makes the first entry match "not checked", so the box tints gray when
		// unchecked and the app color when checked.
		int[][] states = new int[][]{
				new int[]{-android.R.attr.state_checked},
				new int[]{android.R.attr.state_checked}
		};

		int[] colors = new int[]{Color.GRAY, getColor(R.color.app_color)};
		((CheckBox) findViewById(R.id.agree)).setButtonTintList(new ColorStateList(states, colors));

		String pageFromExtra = getIntent().getStringExtra("page_from");
		// Null extra becomes "" so analytics calls always get a string origin.
		String pageFrom = pageFromExtra == null ? "" : pageFromExtra;

		findViewById(R.id.register).setOnClickListener((View v) -> onRegisterClick(pageFrom, v));
        confirmButton.setOnClickListener((View v)-> attemptLogin(pageFrom, v));
		findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
		new LoginSelectionFragment().setPanelManager(getPanelManager());

		findViewById(R.id.login_wechat).setOnClickListener(v -> onWechatLoginClick(pageFrom, v));
		new LoginByWechatFragment().setPanelManager(getPanelManager());
		findViewById(R.id.forgot_password).setOnClickListener(v -> onForgotPasswordClick(v));

		TextView privacyPolicy = findViewById(R.id.privacy_policy);
		privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		privacyPolicy.getPaint().setAntiAlias(true);
		privacyPolicy.setOnClickListener(v -> onPrivacyPolicyClick(privacyPolicy, v));

		TextView userAgreement = findViewById(R.id.user_agreement);
		userAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		userAgreement.getPaint().setAntiAlias(true);
		userAgreement.setOnClickListener(v -> onUserAgreementClick(userAgreement, v));

		isVip = getIntent().getBooleanExtra("vip", false);

		Utils.currentTime();
		Long.parseLong("1666573577105");

		// The Huawei button is hidden on these devices, but its listener below is still attached.
		if (PanelUtils.isLenovoDevice) {
			findViewById(R.id.huawei_login).setVisibility(View.GONE);
		}

		findViewById(R.id.huawei_login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					@SensorsDataInstrumented
					public void onClick(View v) {
						SensorsCollection.Companion.loginClick("华为账号登录", pageFrom);
						// Third-party logins (Huawei, Honor, WeChat) are refused until the
						// agreement box is checked; password login does not check it.
						if (!((CheckBox) findViewById(R.id.agree)).isChecked()) {
							showTostOnUi(R.string.need_agree_for_wechat);
							SensorsDataAutoTrackHelper.trackViewOnClick(v);
							return;
						}
						HuaweiPay.Companion.login(MobileLoginActivity.this);
						SensorsDataAutoTrackHelper.trackViewOnClick(v);
					}
				}
		);

		UserServiceImpl.checkServer(this);

		//荣耀账号登录
		findViewById(R.id.honor_login).setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				if (!((CheckBox) findViewById(R.id.agree)).isChecked()) {
					showTostOnUi(R.string.need_agree_for_wechat);
					SensorsDataAutoTrackHelper.trackViewOnClick(v);
					return;
				}
				LoginHonor.Companion.login(MobileLoginActivity.this);
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});
	}

	/**
	 * Posts to the UI thread, so the login callback and the background result handlers can call it
	 * directly.
	 */
	@Override
	public void showToast(int resId) {
		Utils.runInUIThread((Object obj) -> showPopToast(resId, obj));
	}

	private void showPopToast(int resId, Object obj) throws Exception {
		PopToast.Companion.show(this, resId);
	}

	@SensorsDataInstrumented
	private void attemptLogin(String origin, View _v) {
	    // Utils checks decide which branch and analytics label apply; the stricter local regex
	    // checks below then confirm the format.
	    boolean phone = Utils.isPhoneNumber(account);
	    boolean email = Utils.isEmailFormat(account);
	    String loginMethod = "";
	    if (phone) {
	        loginMethod = "手机登录";
		} else if (email) {
			loginMethod = "邮箱登录";
		}

		SensorsCollection.Companion.loginClick(loginMethod, origin);

		// Pruning acts only on a record already in memory; loadLoginRecord reads the file once and
		// then keeps the object, so later attempts see earlier failures.
		pruneLoginRecords();
		loadLoginRecord();
		final int failCount = getRecentFailCount(account);
		// Fail count is read before this attempt. Example: one recent failure gives failCount 1,
		// failedTimes 2, tryCount 1, which fill the change_error message if this attempt also
		// fails.
		final int failedTimes = failCount + 1;
		final int tryCount = 3 - failedTimes;

		if (phone) {
	        if (!isPhoneAccount(account)) {
	            showToast(R.string.account_is_wrong_format);
				SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	            return;
	        }
	    } else if (email) {
	        if (!isEmailAccount(account)) {
	            showToast(R.string.account_is_wrong_format);
				SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	            return;
	        }
	    } else {
	    	// Neither Utils check passed, so the account is accepted if either local regex matches
	    	// it.
	    	if (!isEmailAccount(account) && !isPhoneAccount(account)) {
	    		showToast(R.string.account_is_wrong_format);
				SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	    		return;
	    	}
		}

	    // Any trimmed password shorter than six characters is rejected before contacting the
	    // server.
	    if (password.length() < 6) {
	    	showToast(R.string.account_or_password_wrong);
			SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	    	return;
		}

	    // lastLoginTime is set only after the panel-manager checks below pass, so a rejected tap
	    // does not start the 1000 ms window.
	    long now = Utils.currentTime();
	    if (now - lastLoginTime < 1000) {
	    	SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	    	return;
		}

		PanelManager panelManager = getActivatedPanelManager();
		if (panelManager == null) {
			SensorsDataAutoTrackHelper.trackViewOnClick(_v);
			return;
		}
	    final PanelUserManager userManager = panelManager.getPanelUserManager();
		if (userManager == null) {
			SensorsDataAutoTrackHelper.trackViewOnClick(_v);
			return;
		}
	    lastLoginTime = now;
		final String loginMethodStr = loginMethod;
	    // The callback may run off the UI thread; showToast posts to the UI thread itself.
	    userManager.login(account, password, new Consumer<Boolean>() {

			@Override
			public void accept(final Boolean result) throws Exception {
				if (result.booleanValue()) {
					finish();
				} else {
					String err = userManager.getErrorInfo();
					// failCount > 2 means at least three failures within five minutes, so the
					// lock-out message wins over any server text.
					if (err.contains("tooMuch") || failCount > 2) {
						showToast(R.string.failed_login_too_much);
					} else if (err.contains("密码有误") || err.contains("账号不存在")) {
						String text = String.format(getResources().getString(R.string.change_error), failedTimes, tryCount);
						showToast(text);
					} else if ("checkServerTrusted".equals(err)) {
						showTost(R.string.untrusted_server);
					} else {
						showTost(R.string.login_failed);
					}
					// Every failed result bumps this account's count and timestamp, which feeds
					// getRecentFailCount on the next attempt.
					recordLogin(account);
					XLog.dbg("登录失败：" + err);
				}
				String s = userManager.getErrorInfo();
				// An empty error on failure is replaced with a fixed reason so analytics never
				// gets a blank cause.
				if (!result && (s == null || "".equals(s))) {
					s = "网络或其他原因";
				}
				SensorsCollection.Companion.loginResult(account, loginMethodStr, result, s);
			}

		});
		SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	}

	@SensorsDataInstrumented
	private void onBackClick(View _v) {
		finish();
		SensorsDataAutoTrackHelper.trackViewOnClick(_v);

	}

	@SensorsDataInstrumented
	private void onWechatLoginClick(String origin, View _v) {

		SensorsCollection.Companion.loginClick("微信登录", origin);

		if (!((CheckBox) findViewById(R.id.agree)).isChecked()) {
			showTostOnUi(R.string.need_agree_for_wechat);
			SensorsDataAutoTrackHelper.trackViewOnClick(_v);
			return;
		}
		// Request code 1 matches no branch in onActivityResult, so a RESULT_OK from the WeChat
		// screen simply finishes this one.
		startActivityForResult(new Intent(this, MobileLoginByWechatActivity.class), 1);
		SensorsDataAutoTrackHelper.trackViewOnClick(_v);

	}

	@SensorsDataInstrumented
	private void onForgotPasswordClick(View _v) {
		SensorsCollection.Companion.eventViewClick(_v, ((TextView) _v).getText().toString(), null);

		Intent intent = new Intent(this, MobileForgotPasswordActivity.class);
		startActivity(intent);

		SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	
	}

	@SensorsDataInstrumented
	private void onPrivacyPolicyClick(TextView privacyPolicy, View _v) {
		SensorsCollection.Companion.eventViewClick(_v, privacyPolicy.getText().toString(), null);

		// Sizes are measured at click time, after layout, so the dialog fits the current window
		// rather than the 1920x1080 defaults.
		this.viewWidth = this.findViewById(R.id.mobile_user_login).getWidth();
		this.viewHeight = this.findViewById(R.id.mobile_user_login).getHeight();
		NoteBaseActivity.Companion.showPrivacyPolicy(this, viewWidth, this.viewHeight, true);
		SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	}

	@SensorsDataInstrumented
	private void onUserAgreementClick(TextView userAgreement, View _v) {
		SensorsCollection.Companion.eventViewClick(_v, userAgreement.getText().toString(), null);
		
		this.viewWidth = this.findViewById(R.id.mobile_user_login).getWidth();
		this.viewHeight = this.findViewById(R.id.mobile_user_login).getHeight();
		NoteBaseActivity.Companion.showUserAgreement(this, viewWidth, this.viewHeight, true);
		SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	}

	private void loadLoginRecord() {
		// Loaded once per activity; a missing or unparsable file yields an empty record instead of
		// failing the login.
		if (loginRecord != null) return;

		try {
			String text = Utils.readFromFile(recordPath);
			loginRecord = (AccountLoginRecord) Utils.stringToGson(text, AccountLoginRecord.class);
		} catch (Exception e) {
			loginRecord = new AccountLoginRecord();
		}
	}

	private void saveLoginRecord() {
		try {
			// Creates the record's directory on first save; write errors are dropped and the
			// in-memory record stays authoritative.
			new File(recordPath).getParentFile().mkdirs();
			String text = Utils.gsonToString(loginRecord);
			Utils.writeToFile(recordPath, text);
		} catch (Exception e) {

		}
	}

	private static final String REGEX_EMAIL = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
	public static boolean isEmailAccount(String account) {
	    final Pattern pattern = Pattern.compile(REGEX_EMAIL);
	    final Matcher matcher = pattern.matcher(account);
	    if (matcher.find()) {
	        return true;
	    } else {
	        return false;
	    }
	}

	/**
	 * Eleven digits: a listed two- or three-digit prefix, then exactly eight digits. Example
	 * "13812345678" matches through "13[0-9]", while "12012345678" fails because no prefix starts
	 * with 12.
	 */
	private static final String REGEX_PHONE_NUMBER = "^(13[0-9]|14[01456879]|15[0-35-9]|16[2567]|17[0-8]|18[0-9]|19[0-35-9])\\d{8}$";
	public static boolean isPhoneAccount(String account) {
	    final Pattern pattern = Pattern.compile(REGEX_PHONE_NUMBER);
	    final Matcher matcher = pattern.matcher(account);
	    if (matcher.find()) {
	        return true;
	    } else {
	        return false;
	    }
	}

	private void recordLogin(String account) {
		if (loginRecord == null || account == null) return;

		long now = Utils.currentTime();
		// Only the first record for an account is updated; a new one is appended only when none
		// matches.
		for (AccountLoginRecord.Record record : loginRecord.records) {
			if (account.equals(record.account)) {
				Utils.dumpLine(": " + record.account);
				record.count++;
				record.lastTime = now;
				saveLoginRecord();
				return;
			}
		}

		AccountLoginRecord.Record record = new AccountLoginRecord.Record();
		record.account = account;
		record.count = 1;
		record.lastTime = now;
		loginRecord.records.add(record);

		saveLoginRecord();
	}

	private void updateLoginButton() {
		// Both values are trimmed, so whitespace-only input keeps the button disabled.
		account = accountInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		confirmButton.setEnabled(false);
		if (account.isEmpty()) return;
		if (password.isEmpty()) return;
		confirmButton.setEnabled(true);
	}

	private void pruneLoginRecords() {
		if (loginRecord == null) return;

		try {
			long now = Utils.currentTime();
			// Walks backwards so removing an entry does not shift the indexes still to be visited.
			for (int i = loginRecord.records.size() - 1; i >= 0; --i) {
				AccountLoginRecord.Record record = loginRecord.records.get(i);
				// 1000*60*5 is 300000 ms, five minutes since that account's last failure.
				if (now - record.lastTime > 1000*60*5) {
					loginRecord.records.remove(record);
				}
			}
		} catch (Exception e) {

		}
		saveLoginRecord();
	}

	private int getRecentFailCount(String account) {
		if (loginRecord == null || account == null) return 0;

		long now = Utils.currentTime();
		for (AccountLoginRecord.Record record : loginRecord.records) {
			if (!account.equals(record.account)) continue;

			// A record older than five minutes counts as zero even if pruning has not removed it
			// yet.
			if (now - record.lastTime < 1000*60*5) {
				return record.count;
			}
			// only the first record of the account counts
			break;
		}

		return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This request code is handled as the Huawei account sign-in, parsed with
		// AccountAuthManager; the branch always returns, so the RESULT_OK check below never
		// applies to it.
		if (requestCode == 8881) {
			try {
				XLog.dbg("华为账号登录!" + requestCode + resultCode + data);
				Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
				if (authAccountTask.isSuccessful()) {
					// The server login blocks, so it runs on a new thread; the handler finishes
					// the activity itself on success.
					Utils.runInNewThread((Object obj) -> handleHuaweiResult(authAccountTask, obj));
				} else {
					Log.e("paint", "sign in failed:" + ((ApiException) authAccountTask.getException()).getStatusCode());
					String unionId = "";
					SensorsCollection.Companion.loginResult("" + unionId, "华为账号登录", false, "网络或其他原因");
				}
			} catch (Exception e) {
			}
			return;
		}
		// This request code is handled as the Honor sign-in; a failed result falls through to the
		// RESULT_OK check below.
		if (requestCode == 1001) {
			XLog.dbg("荣耀账号登录!" + requestCode + resultCode + "\n" + data);
			com.hihonor.cloudservice.tasks.Task loginResult = HonorIdSignInManager.parseAuthResultFromIntent(resultCode, data);
			XLog.dbg("successful: " + loginResult.isSuccessful());
			if (loginResult.isSuccessful()) {
				// 荣耀账号登录成功
				Utils.runInNewThread((Object obj) -> handleHonorResult(loginResult, obj));
				return;
			} else {
				Utils.dumpLine();
				Exception exception = loginResult.getException();
				XLog.dbg("出错了========" + exception.toString());
				if (exception instanceof com.hihonor.cloudservice.common.ApiException) {
					com.hihonor.cloudservice.common.ApiException apiExp = (com.hihonor.cloudservice.common.ApiException) exception;
					logPrintlnToMain("errCode : " + apiExp.getStatusCode() + " , errMsg = " + apiExp.getMessage());
				}
			}
		}

		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	public void logPrintlnToMain(String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	/**
	 * Uses the Huawei union id and display name (defaulting to "user") for hwLogin; on success
	 * sets the static huaweiLogin flag, shows a toast on the UI thread and finishes. Analytics
	 * gets the outcome in both the success and failure paths.
	 */
	private void handleHuaweiResult(Task authAccountTask, Object obj) throws Exception {
		try {
			AuthAccount result = (AuthAccount) authAccountTask.getResult();
			String openid = result.getUnionId();
			PanelManager panelManager = getActivatedPanelManager();
			if (panelManager == null) return;
			PanelUserManager usr = panelManager.getPanelUserManager();
			String name = result.getDisplayName();
			if (name == null) name = "user";
			boolean loggedIn = usr.hwLogin(openid, name);
			XLog.dbg("r: " + loggedIn);
			if (loggedIn) {
				PanelUserManager.huaweiLogin = true;
				Utils.runInUIThread((Object result1) -> showHuaweiLoginSuccess(result1));
				finish();
			}
			SensorsCollection.Companion.loginResult("" + usr.getId(), "华为账号登录", loggedIn, usr.getErrorInfo());
		} catch (Exception exp) {
			XLog.errorCurrent(exp);
			showToast(R.string.login_failed);
			SensorsCollection.Companion.loginResult("", "华为账号登录", false, "网络或其他原因");
		}
	}

	/**
	 * Same flow for Honor with the open id; errors from HonorLogin are caught inside so loggedIn
	 * stays false, and no analytics result is sent here.
	 */
	private void handleHonorResult(com.hihonor.cloudservice.tasks.Task loginResult, Object obj) throws Exception {
		try {
			AbstractSignInAccountInfo result = (SignInAccountInfo) loginResult.getResult();
			String openid = result.getOpenId();
			PanelManager panelManager = getActivatedPanelManager();
			if (panelManager == null) return;
			PanelUserManager usr = panelManager.getPanelUserManager();
			String name = result.getDisplayName();
			if (name == null) name = "user";
			boolean loggedIn = false;
			try {
				loggedIn = usr.HonorLogin(openid, name);
			} catch (Exception exp) {
				XLog.dbg("错错错" + exp.toString());
				exp.printStackTrace();
			}

			XLog.dbg("r: " + loggedIn);
			if (loggedIn) {
				PanelUserManager.honorLogin = true;
				Utils.runInUIThread((Object result1) -> showHonorLoginSuccess(result1));
				finish();
			}
		} catch (Exception exp) {
			XLog.errorCurrent(exp);
		}
	}

	private void showHuaweiLoginSuccess(Object obj) throws Exception {
		PopToast.Companion.showAuto(this, R.string.login_success);
	}

	private void showHonorLoginSuccess(Object obj) throws Exception {
		PopToast.Companion.showAuto(this, R.string.login_success);
	}

	/**
	 * Opens registration without the agreement check, reporting the screen's origin to analytics
	 * first.
	 */
	@SensorsDataInstrumented
	private void onRegisterClick(String origin, View _v) {
		SensorsCollection.Companion.registerClick(origin);
		Intent intent = new Intent(this, MobileRegisterActivity.class);
		startActivity(intent);
		SensorsDataAutoTrackHelper.trackViewOnClick(_v);
	}
}
