/*
 * WebView that opens a help page as soon as it is built, and can reload that page or tear itself
 * down. init picks the address: a built-in default, replaced by the shop info's showUserManual
 * when that value starts with http. When Utils.isZh is false, a fixed FAQ page replaces it instead
 * and is stored back into url, so reloadHome returns there. Each loadUrl is paired with a
 * SensorsDataAutoTrackHelper.loadUrl2 call for analytics.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.gson.ShopInfos;
import com.obtenor.paint.utils.Utils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class SkillsWebView extends WebView {
    private ViewGroup mRoot;
    private FrameLayout webLayout;
    private View webParentLayout;
    private Context mContext;
    /**
     * Start page; init may overwrite it, and reloadHome reloads whatever it holds.
     */
    private String 	url="http://manual.example/user_manual/index.html";

    public SkillsWebView(Context context, ViewGroup viewGroup) {
        super(context);
        init(context, viewGroup);
    }


    public SkillsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public SkillsWebView(Context context, AttributeSet attrs, ViewGroup viewGroup) {
        super(context, attrs);
        init(context, viewGroup);
    }
    public SkillsWebView(Context context, AttributeSet attrs, int defStyleAttr, ViewGroup viewGroup) {
        super(context, attrs, defStyleAttr);
        init(context, viewGroup);
    }

    /**
     * Clears history and cache and blanks the page before destroy; after destroy, the view must
     * not be used.
     */
    public void destroyWebView () {
        clearHistory();
        clearCache(true);
        loadUrl("about:blank");
        SensorsDataAutoTrackHelper.loadUrl2(this, "about:blank");
        destroy();
    }

    public void init(Context context, ViewGroup parent) {
        this.mContext = context;
        // Zooming works by gesture without the on-screen zoom buttons, and JavaScript and DOM
        // storage are enabled for the loaded pages.
        getSettings().setDisplayZoomControls(false);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);

        // 判断返回值是网址的时候，就直接打开该网址
        ShopInfos shopInfos = NoteBaseActivity.Companion.getShopInfos();
        if (shopInfos != null) {
            String mUrl = shopInfos.showUserManual;
            // Only values starting with http replace the default; null or other strings are
            // ignored.
            if (mUrl != null && mUrl.startsWith("http")) {
                url = mUrl;
            }
        }

        if (Utils.isZh(context)) {
            loadUrl(url);
            SensorsDataAutoTrackHelper.loadUrl2(this, url);
        } else {
            String urlEn = "http://faq.example/faq/FAQ_en.html";
            this.url = urlEn;
            loadUrl(urlEn);
            SensorsDataAutoTrackHelper.loadUrl2(this, urlEn);
        }
        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void reloadHome() {
        loadUrl(url);
        SensorsDataAutoTrackHelper.loadUrl2(this, url);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams param)
    {
        super.setLayoutParams(param);
    }
}
