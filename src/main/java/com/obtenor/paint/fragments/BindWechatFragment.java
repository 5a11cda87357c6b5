/*
 * Binds a WeChat account to the signed-in user in two ways: through the WeChat app on this device,
 * whose result arrives as a broadcast, or through a QR code scanned on another device, whose
 * result arrives through an OAuthListener. Both paths end in bindWechat, which sends the
 * authorization code through the user manager and shows the outcome. The receiver is registered in
 * onAttach and unregistered in onDetach, and the QR bitmap decoded for display is recycled in
 * onDestroyView. The panel manager must be set before the view is created for the QR flow to start
 * and the local button to act.
 */
package com.obtenor.paint.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BindWechatFragment extends BaseFragment {
	private ViewGroup mView = null;
	private Bitmap qrBitmap = null;

	/**
	 * Handles the login result broadcast. An intent without the error code extra is read as code
	 * 1, which falls to the default branch and shows the failure toast.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
			int resp = intent.getIntExtra("wx_resp_error_code", 1);
			XLog.dbg("wechat login: " + resp);
			// 0: success, -4: denied, -2: cancelled, anything else: failure
			switch (resp) {
				case 0:
					String wx_code = intent.getStringExtra("wx_code");
					XLog.dbg("wechat code = " + wx_code);

					// A code can only be used when it is non-empty and a panel manager exists to
					// send it through; otherwise the attempt is reported as a failed login.
					if (wx_code == null || wx_code.isEmpty() || mPanelManager == null) {
						showTost(R.string.failed_login_by_wechat);
						return;
					}

					if (null == mPanelManager.getPanelUserManager()) {
						showTost(R.string.failed_login_by_wechat);
						return;
					}

					bindWechat(wx_code);
					break;
				case -4:
					XLog.error("拒绝登录");
					showTost(R.string.refuse_login);
					break;
				case -2:
					showTost(R.string.cancel_login);
					XLog.error("取消登录");
					break;
				default:
					XLog.error("未知错误");
					showTost(R.string.failed_login_by_wechat);
					break;
			}
		}
	};

	/**
	 * Sends the code through the user manager's bind request. The dismiss event is sent on every
	 * response, before the toast, whether or not binding succeeded, and a null response counts as
	 * a failure. Errors are only logged, so the user sees no toast for them.
	 */
	private void bindWechat(String wx_code) {
		mPanelManager.getPanelUserManager().bindWechat(wx_code).subscribe(new Observer<BooleanResult>() {
			@Override
			public void onSubscribe(Disposable d) {
			}

			@Override
			public void onNext(BooleanResult booleanResult) {
				XLog.dbg("bindWechat:" + PanelUserManager.gsonToString(booleanResult));
				mPanelManager.getPanelUserManager().sendUserDismissEvent();
				if (null != booleanResult && booleanResult.isResult()) {
					showTostOnUi(R.string.bind_wechat_success);
				} else {
					showTostOnUi(R.string.bind_wechat_failed);
				}
			}

			@Override
			public void onError(Throwable e) {
				XLog.error("bindWechat", e);
			}

			@Override
			public void onComplete() {
			}
		});
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		IntentFilter filter = new IntentFilter();
		filter.addAction("panelmanager.wechat.login.result");

		// Registered as not exported, so broadcasts sent by other apps are not delivered to this
		// receiver.
		context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context appContext = getActivity().getApplicationContext();
		mView = (ViewGroup) inflater.inflate(R.layout.login_by_wechat, container, false);

		mView.findViewById(R.id.back).setOnClickListener(view -> {
			getActivity().getSupportFragmentManager().popBackStack();
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
		});

		((TextView) mView.findViewById(R.id.scan_text)).setText(R.string.scan_text_info);
		((TextView) mView.findViewById(R.id.local_wechat_text)).setText(R.string.local_wechat_bind);

		// Every exit from this click handler records the click for analytics, including the early
		// returns when no manager or user manager is available.
		mView.findViewById(R.id.local_wechat).setOnClickListener(v -> {
			if (mPanelManager == null) {
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
				return;
			}

			PanelUserManager userManager = mPanelManager.getPanelUserManager();
			if (userManager == null) {
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
				return;
			}

			// A false return from sendWechatLoginReq is shown as the WeChat app not being
			// installed.
			if (!userManager.sendWechatLoginReq()) {
				showTostOnUi(R.string.wx_app_is_not_installed);
			}
			SensorsDataAutoTrackHelper.trackViewOnClick(v);
		});

		final ImageView qrImageView = (ImageView) mView.findViewById(R.id.other_wechat_qr);
		// The QR flow starts only when a user manager is available; the image view is captured as
		// final so the listener can fill it when the code image arrives.
		if (mPanelManager != null && mPanelManager.getPanelUserManager() != null) {
			mPanelManager.getPanelUserManager().getWechatLoginQr(new OAuthListener() {

				@Override
				public void onAuthGotQrcode(String s, byte[] bytes) {
					if (null != bytes) {
						// The decoded bitmap is kept in a field so that onDestroyView can recycle
						// it.
						qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						qrImageView.setImageBitmap(qrBitmap);
					} else {
						XLog.error("get wechat qr code error, bytes == null");
					}
				}

				@Override
				public void onQrcodeScanned() {
					XLog.dbg("on qr code scaned");
				}

				@Override
				public void onAuthFinish(OAuthErrCode oAuthErrCode, String authCode) {
					XLog.dbg("@######## " +  oAuthErrCode + " , " + authCode);
					// A finished scan is ignored unless the user manager reports a signed-in user,
					// so no bind request or toast follows otherwise.
					if (!mPanelManager.getPanelUserManager().isLogin()) {
						return;
					}
					switch (oAuthErrCode) {
						case WechatAuth_Err_OK:
							bindWechat(authCode);
							break;
						case WechatAuth_Err_Cancel:
							showTostOnUi(R.string.cancel_login);
							break;
						case WechatAuth_Err_Timeout:
							// A timeout shows the same message as a cancel.
							showTostOnUi(R.string.cancel_login);
							break;
						default:
							// Any other error code is appended to the failure text, so the toast
							// names the specific code.
							showTostOnUi(appContext.getResources().getString(R.string.failed_login_by_wechat)
											+ ": " + oAuthErrCode);
							break;
					}
				}
			});
		}

		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Recycling releases the QR image's pixel memory; the field is then cleared so a later
		// check does not reach the recycled bitmap.
		if (null != qrBitmap && !qrBitmap.isRecycled()) {
			qrBitmap.recycle();
		}
		qrBitmap = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Any exception from unregistering is caught and dropped, so detaching always completes.
		try {
			getActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
	}
}
