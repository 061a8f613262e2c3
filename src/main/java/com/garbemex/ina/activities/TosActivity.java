/*
 * Shows the bundled terms of service and privacy policy page and gates the app on agreement, which
 * is recorded as the string preference tos_pp. Before agreement, the footer menu is shown and back
 * only sends the task to the background. After agreement, a back button is shown and back behaves
 * normally. Agreeing stores true and restarts navigation at the area settings screen.
 */
package com.garbemex.ina.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.utils.PrefUtils;

public class TosActivity extends AppBaseActivity {

    //------------------------------------------------------------------------------
    // Override & LifeCycle
    //------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tos_pp);
        this.initView();
    }

    //------------------------------------------------------------------------------
    // method(s) define
    //------------------------------------------------------------------------------

    /**
     * 画面の初期表示
     */
    private void initView() {
        this.setNavigationTitle(this.getString(R.string.nav_title_tos));
        this.setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.ABOUT);

        // parseBoolean ignores case, so the default FALSE, or any value other than true, means not
        // yet agreed.
        Boolean isTosAgreed = Boolean.parseBoolean(PrefUtils.getPrefString("tos_pp", "FALSE", this.getApplication()));
        if (isTosAgreed) {
            this.findViewById(R.id.navigation_back).setVisibility(View.VISIBLE);
            this.findViewById(R.id.tos_footer_menu).setVisibility(View.GONE);
        }
        else {
            this.findViewById(R.id.tos_footer_menu).setVisibility(View.VISIBLE);
        }

        /* Web View をセット */
        WebView webView = this.findViewById(R.id.tos_pp_webview);
        // The web view loads only the local asset page, with JavaScript, geolocation and zoom
        // turned off and a suffix appended to the user agent.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "  Sample App Android");
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        webView.loadUrl(AppConfig.CREATE_ASSETS_FILE_PATH(this, "terms_of_service_privacy_policy.html"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClickAgreement(View view) {
        PrefUtils.setPrefString("tos_pp", Boolean.TRUE.toString(), this.getApplication());
        //配信設定に飛ばす
        Intent intent = new Intent(this, YourAreaSettings.class);
        // NEW_TASK together with CLEAR_TASK empties the current task, so neither this screen nor
        // anything behind it remains to return to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
    }

    @Override
    public void backAction() {
        // The preference is read again on each back press. Before agreement, moveTaskToBack(true)
        // hides the app while keeping this activity, instead of closing the screen.
        Boolean isTosAgreed = Boolean.parseBoolean(PrefUtils.getPrefString("tos_pp", "FALSE", this.getApplication()));
        if (isTosAgreed) {
            super.backAction();
        }
        else {
            this.moveTaskToBack(true);
        }
    }

    //------------------------------------------------------------------------------
    // inner class(es) define
    //------------------------------------------------------------------------------

    protected class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }
}
