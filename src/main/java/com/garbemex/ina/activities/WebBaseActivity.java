/*
 * Runs one screen around a WebView. It loads a URL from the intent and sends taps on links to
 * other screens, an external browser, AR or the PDF list, chosen by URL scheme and by the "action"
 * query parameter. The last URL passed to loadUrl is kept in requestUrl; it decides which links
 * stay inside this WebView and which origins may receive geolocation. Main-frame load failures
 * hide the page and show a retry-or-back dialog, or a hazard-map fallback on the map page. HTTP
 * basic-auth credentials are offered once per page load, saved when the page finishes and erased
 * on destroy.
 */
package com.garbemex.ina.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.utils.FileUtils;

import java.lang.ref.WeakReference;

public class WebBaseActivity extends AppBaseActivity {
    private String TAG = WebBaseActivity.class.getSimpleName();
    /**
     * Read once by onCreate through setContentView, so a subclass can assign another layout before
     * that. Any such layout must still contain webLoading, main_webview and the navigation views
     * used below.
     */
    protected int mLayoutR = R.layout.activity_web;

    /** 音声フラグ */
    public static final String INTENT_SOUND_FLG = "intent_sound_on";
    private static final boolean NAVI_TITLE_USE_WEB_SITE = false;

    public WebView mWebView;
    public ProgressBar mWebLoading;

    /**
     * Set by onReceivedError for the error codes that show a dialog, and cleared only by that
     * dialog's buttons; while it is true, onPageFinished leaves the navigation bar unchanged.
     */
    private boolean isLoadError = false;//ロード時にエラーが発生したか
    /**
     * Gives the client callbacks the activity's fragment manager for showing dialogs.
     */
    private WeakReference<AppCompatActivity> mWeakActivity;
    /**
     * Handles page loads for mWebView. It shows and hides the spinner, routes link navigation,
     * answers basic-auth challenges and turns main-frame errors into dialogs, sharing isLoadError,
     * requestUrl and arUrlString with the activity.
     */
    protected class CustomWebViewClient extends WebViewClient {
        /**
         * These have the same values as WebViewClient's own error codes; only some of them are
         * tested in onReceivedError.
         */
        static final int ERROR_UNKNOWN = -1;
        static final int ERROR_TIMEOUT = -8;
        static final int ERROR_CONNECT = -6;			// When connecting to the server failed
        static final int ERROR_IO = -7;
        static final int ERROR_REDIRECT_LOOP = -9;
        static final int ERROR_UNSUPPORTED_SCHEME = -10;
        static final int ERROR_FAILED_SSL_HANDSHAKE = -11;
        static final int ERROR_BAD_URL = -12;
        static final int ERROR_FILE = -13;
        static final int ERROR_FILE_NOT_FOUND           = -14;
        static final int ERROR_TOO_MANY_REQUESTS        = -15;

        /**
         * Credentials offered during the current page load: reset to null in onPageStarted, set
         * when a challenge is answered, then saved and cleared in onPageFinished. A non-null value
         * at a second challenge means those credentials were refused.
         */
        public BasicAuth mAuthedData = null;

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Errors in images, scripts and other sub-resources are ignored, so a page with a
            // broken asset still shows.
            if (request.isForMainFrame()) {
                // [PDF\所在地ハザードマップ]画面でネットワークエラーの場合はピン画面を起動する
                mWebLoading.setVisibility(View.GONE);
                String currentUrl = mWebView.getUrl();
                Boolean hazardMapExists = false;

                // ERROR_IO and every code not listed, such as SSL or redirect errors, only hide
                // the spinner and show no dialog.
                switch (error.getErrorCode()) {
                    case ERROR_IO: 			// -7
                        break;
                    case ERROR_FILE_NOT_FOUND:      // -14:ファイル(PDF\所在地ハザードマップ)がない場合も通る。
                    case ERROR_FILE:        // -13
                    case ERROR_TIMEOUT: // -8
                    case ERROR_CONNECT:		// -6
                    case ERROR_UNKNOWN:   // -1
                    case ERROR_HOST_LOOKUP:    // The server or proxy hostname lookup failed
                        isLoadError = true;//ロード時エラーの場合フラグはtrue
                        // The page is hidden so the WebView's own error content does not show
                        // behind the dialog.
                        mWebView.setVisibility(View.INVISIBLE);
                        // Local file check.
                        if (currentUrl.contains(AppConfig.PAGE_MAP)) {
                            // The fallback is offered only on the map page, when external storage
                            // is writable and disaster.json exists at the app's external path.
                            String sFilepath = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(getApplication(), "disaster.json");
                            if (canWriteExternalStorage() && FileUtils.exist(sFilepath)) {
                                hazardMapExists = true;
                            }
                        }
                        // Positive opens the PDF disaster list with an empty URL and closes this
                        // screen. Negative closes a modal screen; otherwise it restores the page
                        // and goes back as the back button does.
                        if (hazardMapExists) {
                            //[PDF\所在地ハザードマップ]のピン画面を起動する
                            CustomDialogFragment.showDialog(mWeakActivity.get().getSupportFragmentManager()
                                    , getString(R.string.dialog_title_error)
                                    , getString(R.string.dialog_message_faild_to_load_and_display_hazard_map)
                                    , getString(R.string.dialog_button_positive)
                                    , getString(R.string.dialog_button_negative)
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            isLoadError = false;//ロード時エラーの場合OFF

                                            pushPDFDisasterList("");

                                            finish();
                                        }
                                    }
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (getIntent().getBooleanExtra("intent_modal_flag", false)) {
                                                finish();
                                            } else {
                                                isLoadError = false;//ロード時エラーの場合OFF
                                                mWebView.setVisibility(View.VISIBLE);
                                                //戻るボタン押下と同じ処理
                                                backAction();
                                            }
                                        }
                                    });
                        } else {
                            CustomDialogFragment.showDialog(mWeakActivity.get().getSupportFragmentManager()
                                    , getString(R.string.dialog_title_error)
                                    , getString(R.string.dialog_message_faild_load_and_reload)
                                    , getString(R.string.dialog_button_positive)
                                    , getString(R.string.dialog_button_negative)
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            isLoadError = false;//ロード時エラーの場合OFF
                                            // isLoadError is cleared before the reload, so the
                                            // reload's onPageFinished updates the navigation bar
                                            // again.
                                            mWebView.reload();
                                            mWebView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (getIntent().getBooleanExtra("intent_modal_flag", false)) {
                                                finish();
                                            } else {
                                                // Going back shows the previous page, so the
                                                // WebView is shown again as on a reload.
                                                isLoadError = false;//ロード時エラーの場合OFF
                                                mWebView.setVisibility(View.VISIBLE);
                                                //戻るボタン押下と同じ処理
                                                backAction();
                                            }
                                        }
                                    });
                        }
                        break;
                }
            }
        }

        /**
         * Does not call super. Clearing mAuthedData here makes every load begin with no
         * credentials marked as refused.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mAuthedData = null;
            mWebLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.d(TAG, "shouldOverrideUrlLoading url = " + url);

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // A URL with no scheme skips the scheme checks and goes straight to the action test.
            if (!TextUtils.isEmpty(scheme)) {
                if (scheme.equalsIgnoreCase("next")) {
                    // actionの判定順によって書き込み順を移動すること
                    String nextUrl = uri.getQueryParameter("url");
                    sendWebView(nextUrl);
                    return true;
                } else if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                    // http以外の場合外部ブラウザで開く.
                    pushExternalWebView(url);
                    return true;
                }
            }
            // Read after the scheme check: an opaque URI such as tel: has no query to read.
            String action = uri.getQueryParameter("action");
            if (!TextUtils.isEmpty(action)) {
                if ("next".equalsIgnoreCase(action)) {
                    // このロジックがあることにより自動遷移がかかる
                    sendWebView(url);
                    return true;
                } else if ("modal".equalsIgnoreCase(action)) {
                    // 独自プロトコルかつ別画面で開く際
                    sendModalWebView(url);
                    return true;
                } else if ("ar".equalsIgnoreCase(action)) {
                    // When location mode is on but permissions are missing, the URL is kept in
                    // arUrlString; resultLocationServiceAndCameraPermissionOK opens it after the
                    // grant. When location mode is off, an OK-only dialog is shown. Every ar
                    // branch returns true, so the WebView never loads the URL.
                    if (checkLocationMode()) {
                        if (checkCameraAndLocationPermission()) {
                            // 位置情報権限、カメラ権限があるならば起動
                            openAR(url);
                        } else {
                            // 権限許可後に起動するためURLを保持する
                            arUrlString = url;
                        }
                    } else {
                        String message = getString(R.string.dialog_message_confirm_location_and_camera_permission);
                        CustomDialogFragment.showDialog(mWeakActivity.get().getSupportFragmentManager()
                                , getString(R.string.dialog_title_error)
                                , message
                                , getString(R.string.dialog_button_positive_ok)
                                , null
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                }
                                , null);
                    }
                    return true;
                } else if ("outside".equalsIgnoreCase(action)) {
                    // action=outsideを取り除いて外部で開く
                    if (url.contains("action=outside")) {
                        if (url.contains("?action=outside&")) {
                            url = url.replace("?action=outside&", "?");
                        }
                        if (url.contains("?action=outside")) {
                            url = url.replace("?action=outside", "");
                        }
                        if (url.contains("&action=outside")) {
                            url = url.replace("&action=outside", "");
                        }
                    }
                    pushExternalWebView(url);
                    return true;
                } else if ("video".equalsIgnoreCase(action)) {
                    pushExternalWebView(url);
                    return true;
                } else if ("pdf".equalsIgnoreCase(action)) {
                    // PDF画面を開く
                    pushPDFDisasterList(url);
                    return true;
                }
            }
            if (!url.contains(requestUrl)) {
                // 要求元と異なるURLは外部で開く
                pushExternalWebView(url);
                return true;
            }

            return false;
        }

        /**
         * There are four cases. With no stored entry and nothing offered yet, the AppConfig
         * defaults are offered; a second challenge in that state means the defaults were refused,
         * so the request is cancelled. A stored entry is offered once; if it is challenged again,
         * every stored entry is cleared and the method calls itself. That nested call finds no
         * stored entry and falls through to the defaults.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            String[] credentials = WebViewDatabase.getInstance(getApplicationContext())
                    .getHttpAuthUsernamePassword(host, realm);
            if (credentials == null) {
                if (mAuthedData == null) {
                    mAuthedData = new BasicAuth(host, realm, AppConfig.BASIC_ID, AppConfig.BASIC_PASS);
                    handler.proceed(mAuthedData.username, mAuthedData.password);
                } else {
                    handler.cancel();
                }
            } else {
                if (mAuthedData == null) {
                    String savedId = credentials[0];
                    String savedPw = credentials[1];
                    handler.proceed(savedId, savedPw);
                    mAuthedData = new BasicAuth(host, realm, savedId, savedPw);
                } else {
                    WebViewDatabase.getInstance(getApplicationContext()).clearHttpAuthUsernamePassword();
                    mAuthedData = null;
                    onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only credentials that led to a finished page are written to WebViewDatabase, so
            // later loads find them as the stored entry.
            if (mAuthedData != null) {
                WebViewDatabase.getInstance(getApplicationContext())
                        .setHttpAuthUsernamePassword(mAuthedData.host, mAuthedData.realm
                                , mAuthedData.username, mAuthedData.password);
                mAuthedData = null;
            }
            mWebLoading.setVisibility(View.GONE);

            //ロード時にエラーが発生しなかった場合に判別する
            if (!isLoadError) {
                // Uses the final URL, which can differ from requestUrl after redirects or in-page
                // navigation.
                checkUrlForNavigationBar(url);
            }
        }
    }

    /**
     * Immutable record of the host and realm challenged and the username and password offered for
     * them.
     */
    public static class BasicAuth {
        final String host;
        final String realm;
        final String username;
        final String password;

        public BasicAuth(String host, String realm, String username, String password) {
            this.host = host;
            this.realm = realm;
            this.username = username;
            this.password = password;
        }
    }


    /**
     * AR URL waiting for the camera and location grant; it is opened and cleared in
     * resultLocationServiceAndCameraPermissionOK.
     */
    private String arUrlString = null;
    /**
     * Last URL given to loadUrl; it is the base for the in-app link test and for the geolocation
     * origin check.
     */
    private String requestUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeakActivity = new WeakReference<AppCompatActivity>(this);
        // The overridden setContentView also sets up the back or close navigation, so it must run
        // before any view lookups.
        setContentView(mLayoutR);

        mWebLoading = findViewById(R.id.webLoading);

        String sendUrl = getIntent().getStringExtra("url");
        sendUrl = String.format(sendUrl, getResources().getString(R.string.language));

        mWebView = findViewById(R.id.main_webview);
        // Below API 33 forced dark mode is turned off; from API 33 algorithmic darkening is
        // disallowed instead. Each call is skipped when the installed WebView lacks the feature.
        if (android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.TIRAMISU) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }
        } else {
            // API 33(Android 13)以降
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(mWebView.getSettings(), false);
            }
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        // Appends a suffix to the default user agent that served pages can match on.
        mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + "  Ina App Android");

        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Only an origin matching requestUrl's scheme, host and port gets a grant. The grant
            // is returned at once and not retained, so the page asks again on the next request.
            // resultLocationServicePermissionOK reloads after the app permission is granted.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 要求元ページと同じオリジンの場合のみ、アプリとしての位置情報権限を確認した上でWebViewに許可を返す
                if (!isRequestOrigin(origin)) {
                    callback.invoke(origin, false, false);
                    return;
                }
                checkLocationPermission();
                callback.invoke(origin, true, false);
            }
        });

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        loadUrl(sendUrl);
    }

    private boolean isRequestOrigin(String origin) {
        if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(requestUrl)) {
            return false;
        }
        Uri originUri = Uri.parse(origin);
        Uri requestUri = Uri.parse(requestUrl);
        String originScheme = originUri.getScheme();
        String originHost = originUri.getHost();
        if (originScheme == null || originHost == null
                || !originScheme.equalsIgnoreCase(requestUri.getScheme())
                || !originHost.equalsIgnoreCase(requestUri.getHost())) {
            return false;
        }
        return effectivePort(originUri) == effectivePort(requestUri);
    }

    /**
     * Returns the explicit port, or 443 for https and 80 for http, or -1 for any other scheme with
     * no port.
     */
    private int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        return -1;
    }

    public void loadUrl(final String reloadUrl) {
        // requestUrl and the navigation bar are set before the network check, so the title is
        // right even when the offline dialog appears.
        requestUrl = reloadUrl;
        checkUrlForNavigationBar(requestUrl);

        if (isNetWorkCheck()) {
            // ネットワーク接続ができている場合
            mWebView.loadUrl(reloadUrl);
        } else {
            // ネットワーク接続ができていない場合、ダイアログを表示する.
            CustomDialogFragment.showDialog(getSupportFragmentManager()
                    , getString(R.string.dialog_title_error)
                    , getString(R.string.dialog_message_network_disconnect_and_reload)
                    , getString(R.string.dialog_button_positive)
                    , getString(R.string.dialog_button_negative)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry loads directly, without checking the network again; a
                            // failure then arrives through onReceivedError.
                            mWebView.loadUrl(reloadUrl);
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getIntent().getBooleanExtra("intent_modal_flag", false)) {
                                finish();
                            } else {
                                //戻るボタン押下と同じ処理
                                backAction();
                            }
                        }
                    });
        }
    }

    @Override
    protected void resultLocationServicePermissionOK() {
        super.resultLocationServicePermissionOK();
        // Reloads so the page can ask for geolocation again now that the app holds the permission.
        mWebView.reload();
    }

    @Override
    protected void resultLocationServiceAndCameraPermissionOK() {
        super.resultLocationServiceAndCameraPermissionOK();
        // The pending AR URL is opened once and then cleared, so a later grant does not open it
        // again.
        if(!TextUtils.isEmpty(arUrlString)) {
            openAR(arUrlString);
            arUrlString = null;
        }
    }

    @Override
    public void onBackPressed() {
        // 戻るがある場合webview内の戻るを、ない場合は基底に移動する
        if(mWebView.canGoBack()) {
            // WebView history is used up before the activity's own back handling.
            mWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    // クリア処理
    @Override
    protected void onDestroy() {
        // httpAuthの情報を消去する
        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
        // Loading is stopped and the WebView detached from its parent before destroy(), and all of
        // this runs before super.onDestroy. The credential clearing above means the next screen
        // starts again from the defaults.
        mWebView.stopLoading();
        final ViewGroup parent = (ViewGroup) mWebView.getParent();
        if (parent != null) {
            parent.removeView(mWebView);
        }
        mWebView.destroy();
        super.onDestroy();
    }

    // レイアウト設定後にナビゲーションの戻る表示を設定する
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // Runs after super.setContentView because it looks up views in the layout just set.
        setNavigationBack();
    }

    public void setNavigationBack() {
        // A modal screen hides the whole navigation bar and shows the close button; any other
        // screen shows the back button. The layout must contain these ids, since findViewById
        // returns null otherwise.
        if (getIntent().getBooleanExtra("intent_modal_flag", false)) {
            findViewById(R.id.navigation).setVisibility(View.GONE);
            findViewById(R.id.modal_close).setVisibility(View.VISIBLE);
        } else {
            // 戻る
            View view = findViewById(R.id.navigation_back);
            view.setVisibility(View.VISIBLE);
        }
    }

    public void onClickModalClose(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key: a modal screen closes, and any other screen walks the WebView
        // history through backAction.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getIntent().getBooleanExtra("intent_modal_flag", false)) {
                finish();
            } else {
                backAction();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void backAction() {
        // mWebView is null-checked because backAction can be called from outside this class.
        if (mWebView != null && mWebView.canGoBack()){
            mWebView.goBack();
        }else{
            super.backAction();
        }
    }

    /**
     * The first match wins, in the order map, AED, links, study; a URL that matches none leaves
     * the navigation bar as it was. Only the map branch shows the how-to layout, and nothing here
     * hides it again.
     */
    private void checkUrlForNavigationBar(String url) {
        if (url.contains(AppConfig.PAGE_MAP)) {
            // マップの場合
            setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.MAP);
            findViewById(R.id.navigation_howto_layout).setVisibility(View.VISIBLE);
            setNavigationTitle(getString(R.string.nav_title_webview_map));
        } else if (url.contains(AppConfig.PAGE_AED)) {
            // AEDの場合
            setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.AED);
            setNavigationTitle(getString(R.string.nav_title_webview_aed));
        } else if (url.contains(AppConfig.PAGE_LINKS)) {
            // 外部サイトへのリンクの場合
            setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.LINK);
            setNavigationTitle(getString(R.string.nav_title_webview_links));
        } else if (url.contains(AppConfig.PAGE_STUDY)) {
            // 学習の場合
            setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.STUDY);
            setNavigationTitle(getString(R.string.nav_title_webview_study));
        }
    }
}
