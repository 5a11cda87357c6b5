/*
 * Builds the account panel, choosing once in onCreateView, through updateViews, between a
 * logged-out and a logged-in layout. Each button opens another fragment by handing it the shared
 * PanelManager and calling transformFragment on the activity's fragment manager. In the logged-in
 * layout the name field saves edits on a background thread when it loses focus, and logout also
 * runs on a background thread. An isBindWechat check can reveal a bind button. Both layouts then
 * show either the meeting entry buttons or a quit button, depending on whether the panel manager
 * reports being in a room.
 */
package com.obtenor.paint.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

public class UserSettingsFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;

    /**
     * Hides the soft keyboard through the decor view's window token; if there is no activity or no
     * decor view yet, it returns without doing anything.
     */
    private void closeKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        View view = window.peekDecorView();
        if (null != view) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hands the shared PanelManager to the new fragment before transformFragment shows it, with
     * the same 0 and true arguments every navigation in this class uses.
     */
    private void enterCreateMeeting() {
        BaseFragment fragment = new CreateMeetingFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
    }

    private void enterJoinMeeting() {
        BaseFragment fragment = new JoinMeetingFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
    }

    /**
     * Chooses the customer-specific variants of the package, purchase and order screens, and skips
     * the isBindWechat check. Putting the literal first keeps the comparison false rather than
     * throwing when getCustomer returns null.
     */
    public static boolean isGoodView() {
        return "goodview".equals(PanelManager.getCustomer());
    }

    private void updateProVisibility(View upbtn, Object o) throws Exception {
        boolean isPro = mPanelUserManager.isPro();
        Utils.runInUIThread((Object o2) -> {
            if (isPro) {
                upbtn.setVisibility(View.GONE);
            } else {
                upbtn.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Assigns mView, which onCreateView returns, so it has to finish before that return. Both
     * branches leave upbtn pointing at the layout's upgrade_pro view, hidden, for the shared
     * listener at the end.
     */
    private void updateViews(LayoutInflater inflater, ViewGroup container) {
        View upbtn;

        if (!mPanelUserManager.isLogin()) {
            mPanelUserManager.preloadWechatLoginQr(null);

            mView = (ViewGroup) inflater.inflate(
                    R.layout.user_not_logged_in,
                    container, false);

            upbtn = mView.findViewById(R.id.upgrade_pro);
            upbtn.setVisibility(View.GONE);

            mView.findViewById(R.id.login_in).setOnClickListener((View view) -> {
                BaseFragment fragment = new LoginSelectionFragment();
                fragment.setPanelManager(mPanelManager);
                transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
            });

            mView.findViewById(R.id.register).setOnClickListener((View view) -> {
                BaseFragment fragment = new RegisterSelectionFragment();
                fragment.setPanelManager(mPanelManager);
                transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
            });
        } else {
            mView = (ViewGroup) inflater.inflate(
                    R.layout.user_logged_in,
                    container, false);

            upbtn = mView.findViewById(R.id.upgrade_pro);
            upbtn.setVisibility(View.GONE);

            final EditText userNameEdit = mView.findViewById(R.id.user_name);

            // Falls back from user name to mobile to email, so the field shows the first non-empty
            // identifier; if all three are empty or null, the email value is set as is.
            String userName = mPanelUserManager.getUserName();
            if (userName == null || userName.isEmpty()) {
                userName = mPanelUserManager.getMobile();
            }

            if (userName == null || userName.isEmpty()) {
                userName = mPanelUserManager.getEmail();
            }

            userNameEdit.setText(userName);

            // The field becomes focusable only when tapped. The done action makes it unfocusable
            // again, which drops focus and so triggers the focus listener below that saves the
            // text.
            userNameEdit.setOnClickListener((View view) -> {
                userNameEdit.setFocusable(true);
                userNameEdit.setFocusableInTouchMode(true);
                userNameEdit.requestFocus();
                showKeyboard(userNameEdit);
            });
            userNameEdit.setOnEditorActionListener((TextView textView, int i, KeyEvent keyEvent) -> {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    userNameEdit.setFocusable(false);
                    userNameEdit.setFocusableInTouchMode(false);
                    closeKeyboard();
                }
                // Returning true consumes every editor action, not only done.
                return true;
            });
            userNameEdit.setOnFocusChangeListener((View view, boolean hasFocus) -> {
                XLog.dbg("has focus: " + hasFocus);
                if (!hasFocus) {
                    // The text is read on the UI thread before the background thread starts.
                    // updateInfo receives it as both arguments; if it returns false, the field is
                    // reset on the UI thread to whatever getUserName then returns.
                    final String finalString = userNameEdit.getText().toString();
                    Utils.runInNewThread((Object o) -> {
                        if (!mPanelUserManager.updateInfo(finalString, finalString)) {
                            Utils.runInUIThread((Object o2) -> {
                                userNameEdit.setText(mPanelUserManager.getUserName());
                            });
                        }
                    });
                }
            });

            mView.findViewById(R.id.logout).setOnClickListener((View view) -> {
                // Logout runs off the UI thread and may throw IOException. The logout event is
                // sent only on a success reply, but auto-login is cleared either way once the call
                // returns. An IOException skips both and is only logged.
                Utils.runInNewThread((Object o) -> {
                    try {
                        if (mPanelUserManager.logout().isSuccess()) {
                            mPanelUserManager.sendLogoutEvent();
                        }
                        mPanelUserManager.clearAutoLogin();
                        XLog.dbg("logout: " + mPanelUserManager.isLogin());
                    } catch (IOException e) {
                        XLog.error("logout", e);
                    }
                });
            });

            mView.findViewById(R.id.my_package).setOnClickListener((View view) -> {
                // Each of the three account buttons opens the customer-specific fragment when
                // isGoodView is true and the default one otherwise.
                if (isGoodView()) {
                    BaseFragment fragment = new GvUserPacakgeInfoFragment();
                    fragment.setPanelManager(mPanelManager);

                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                } else {
                    BaseFragment fragment = new UserPacakgeInfoFragment();
                    fragment.setPanelManager(mPanelManager);

                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                }
            });

            mView.findViewById(R.id.purchase_package).setOnClickListener((View view) -> {
                if (isGoodView()) {
                    BaseFragment fragment = new GvPayOrderFragment();
                    fragment.setPanelManager(mPanelManager);

                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                } else {
                    BaseFragment fragment = new PackageListFragment();
                    fragment.setPanelManager(mPanelManager);

                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                }
            });

            mView.findViewById(R.id.my_orders).setOnClickListener((View view) -> {
                if (isGoodView()) {
                    BaseFragment fragment = new GvOrderListFragment();
                    fragment.setPanelManager(mPanelManager);

                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                } else {
                    BaseFragment fragment = new OrderListFragment();
                    fragment.setPanelManager(mPanelManager);

                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                }
            });

            if (!isGoodView()) {
                // No observeOn is applied, so onNext may run off the UI thread; showing and wiring
                // the bind button is therefore posted through runInUIThread. The button is touched
                // only when the result is false, and an error is only logged.
                mPanelUserManager.isBindWechat()
                        .subscribe(new Observer<BooleanResult>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(BooleanResult booleanResult) {
                                if (!booleanResult.isResult()) {
                                    Utils.runInUIThread((Object o) -> {
                                        mView.findViewById(R.id.bind_wechat).setVisibility(View.VISIBLE);
                                        mView.findViewById(R.id.bind_wechat).setOnClickListener((View view1) -> {
                                            BaseFragment fragment = new BindWechatFragment();
                                            fragment.setPanelManager(mPanelManager);

                                            transformFragment(getActivity().getSupportFragmentManager(), fragment,
                                                    0, true);
                                        });
                                    });
                                }
                            }

                            @Override
                            public void onError(Throwable tr) {
                                XLog.error("isBindWechat", tr);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }

            // Wired for the logged-in layout only; the in-room check below may still hide this
            // button.
            mView.findViewById(R.id.create).setOnClickListener((View view) -> {
                enterCreateMeeting();
            });
        }

        mView.findViewById(R.id.about_me).setOnClickListener((View view) -> {
            BaseFragment fragment = new AboutMeFragment();
            fragment.setPanelManager(mPanelManager);

            transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
        });

        // In a room, only quit is offered; otherwise create and join are shown and quit is hidden.
        // The null checks let the same code run against either layout.
        if (mPanelManager.isInRoom()) {
            View quitMeetingBtn = mView.findViewById(R.id.quit_meeting);
            quitMeetingBtn.setVisibility(View.VISIBLE);
            quitMeetingBtn.setOnClickListener((View view) -> {
                try {
                    // Any exception from leaving is logged. The dismiss event is then not sent,
                    // and the panel stays open.
                    mPanelManager.getPanelNetManager().leaveRoom(os -> {});
                    // Sent as soon as leaveRoom returns, not from its callback, which is empty.
                    mPanelUserManager.sendUserDismissEvent();
                } catch (Exception exp) {
                    XLog.error("leaveRoom", exp);
                }
            });

            View createBtn = mView.findViewById(R.id.create);
            if (createBtn != null) {
                createBtn.setVisibility(View.GONE);
            }

            View joinBtn = mView.findViewById(R.id.join);
            if (joinBtn != null) {
                joinBtn.setVisibility(View.GONE);
            }
        } else {
            View joinBtn = mView.findViewById(R.id.join);
            if (joinBtn != null) {
                joinBtn.setVisibility(View.VISIBLE);
            }

            View createBtn = mView.findViewById(R.id.create);
            if (createBtn != null) {
                createBtn.setVisibility(View.VISIBLE);
            }

            View quitMeetingBtn = mView.findViewById(R.id.quit_meeting);
            if (quitMeetingBtn != null) {
                quitMeetingBtn.setVisibility(View.GONE);
            }

            mView.findViewById(R.id.join).setOnClickListener((View view) -> {
                enterJoinMeeting();
            });
        }

        // One listener serves both layouts, since each branch found an upgrade_pro view and hid
        // it.
        upbtn.setOnClickListener((View view) -> {
            BaseFragment fragment = new ProDetailFragment();
            fragment.setPanelManager(mPanelManager);

            transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
        });
    }

    /**
     * Falls back to the fragment's own manager when the fragment has no activity.
     */
    public FragmentManager getSupportFragmentManager() {
        if (getActivity() == null) {
            return getFragmentManager();
        } else {
            return getActivity().getSupportFragmentManager();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        // getPanelManager must return non-null here, or the next line throws; a null user manager
        // only makes onCreateView return no view.
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        PanelUserManager pum = mPanelUserManager;
        if (pum == null) {
            return null;
        }

        updateViews(inflater, container);

        return mView;
    }
}
