/*
 * Shared base activity that screens extend for the navigation bar, the how-to overlay, back
 * handling, screen launches, runtime permission requests and PDF display. Permission launchers are
 * registered as fields; the check methods launch them, and results arrive later in the result...OK
 * hooks that subclasses override, or in the shared denial dialog. PDF opening runs from openPDF to
 * either a cached file or a DownloadFileUtils download, then to pushPDF; progress is shown through
 * ProgressUtils and closed through mPauseHandler, whose pause and resume follow onPause and
 * onResume. setNavigationIcon must run before onClickHowTo, because it stores the screen type that
 * picks the guide page.
 */
package com.garbemex.ina.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garbemex.ina.Fragment.HowToFragment;
import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.dialog.CustomProgressDialog;
import com.garbemex.ina.handler.PauseHandler;
import com.garbemex.ina.utils.DownloadFileUtils;
import com.garbemex.ina.utils.FileUtils;
import com.garbemex.ina.utils.NetworkUtils;
import com.garbemex.ina.utils.ProgressUtils;
import com.garbemex.ina.evvivo.ARchitectUrlLauncherCamActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * ベースとなる Activity です。
 */
public class AppBaseActivity extends AppCompatActivity {

    /**
     * Tag for the debug log written when onCreate finds a leftover dialog fragment.
     */
    private String TAG ="AppBaseActivity";
    // モーダル表示フラグのキー
    public static final String INTENT_MODAL_FLG = "intent_modal_flag";
    // ハンドラー（what == 2 でプログレスダイアログを閉じる）
    protected PauseHandler mPauseHandler = new PauseHandler(Looper.getMainLooper(), new Handler.Callback() {
        // Runs on the main looper passed to the PauseHandler constructor, so the progress dialog
        // is only touched on the main thread; when messages are delivered relative to pause() and
        // resume() is decided by PauseHandler.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == PauseHandler.MSG_WHAT_DISMISS_PROGRESS_DIALOG) {
                ProgressUtils.getInstance().dismissProgressDialog();
            }
            // Returning true marks every message as handled, including any whose what is not the
            // dismiss code; those are simply dropped.
            return true;
        }
    });
    /**
     * Plain main-thread handler that is not paused with the activity; pushHazard's dialog callback
     * posts to it.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts as NONE and is replaced by setNavigationIcon. onClickHowTo reads it to pick the guide
     * page and back-button colour, so a screen that never calls setNavigationIcon gets a how-to
     * fragment with an empty argument bundle.
     */
    private AppConfig.eSHOW_SCREEN_TYPE    mScreenType = AppConfig.eSHOW_SCREEN_TYPE.NONE;

    // PDFファイルダウンロード用
    private DownloadFileUtils   mPdfFileDownload = null;

    // パーミッションのリクエスト登録
    /**
     * ストレージアクセス許可 用
     */
    protected ActivityResultLauncher<String> externalStoragePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                // The launchers are created in field initializers, which run during construction,
                // before the activity reaches STARTED as registerForActivityResult requires. This
                // one is fired by checkStoragePermission.
                @Override
                public void onActivityResult(Boolean result) {
                    // result is the single grant flag for the permission passed to launch(); true
                    // goes to the subclass hook, false to the shared error dialog.
                    if (result) {
                        resultExternalStoragePermissionOK();
                    } else {
                        resultPermissionNO(getString(R.string.dialog_message_confirm_external_storage_permission));
                    }
                }
            });

    /**
     * 位置情報 許可（両方含）用
     */
    protected ActivityResultLauncher<String[]> locationMultiPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                // Fed by checkLocationPermission, which asks for fine and coarse location together
                // in one request.
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    // getOrDefault with false covers a permission missing from the map, for
                    // example when the request is dismissed and the map comes back empty; both
                    // flags are then false and the denial dialog is shown.
                    Boolean fineLocationGranted = result.getOrDefault(
                            Manifest.permission.ACCESS_FINE_LOCATION, false);
                    Boolean coarseLocationGranted = result.getOrDefault(
                            Manifest.permission.ACCESS_COARSE_LOCATION,false);
                    // Either precision is enough: fine is tested first, then coarse, and both
                    // reach the same success hook, so a user who grants only approximate location
                    // still counts as granted.
                    if (fineLocationGranted != null && fineLocationGranted) {
                        resultLocationServicePermissionOK();
                    } else if (coarseLocationGranted != null && coarseLocationGranted) {
                        resultLocationServicePermissionOK();
                    } else {
                        resultPermissionNO(getString(R.string.dialog_message_confirm_location_permission));
                    }
                }
            }
    );

    /**
     * 位置情報 またはカメラの アクセス許可（両方含）用
     */
    protected ActivityResultLauncher<String[]> locationServiceAndCameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                        // Fed by checkCameraAndLocationPermission, which asks for fine location,
                        // coarse location and camera at once.
                        @Override
                        public void onActivityResult(Map<String, Boolean> result) {
                            // The starting true is always overwritten by the combined test below.
                            Boolean isGranted = true;
                            Boolean fineLocationGranted = result.getOrDefault(
                                    Manifest.permission.ACCESS_FINE_LOCATION, false);
                            Boolean coarseLocationGranted = result.getOrDefault(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,false);
                            Boolean cameraGranted = result.getOrDefault(
                                    Manifest.permission.CAMERA,false);

                            // FINEとCORSEに分かれているがどちらか一つ承認されればOK.カメラは必須
                            isGranted = ((fineLocationGranted != null && fineLocationGranted) || (coarseLocationGranted != null && coarseLocationGranted)) &&
                                    (cameraGranted != null && cameraGranted);
                            // Example: fine denied, coarse granted, camera granted gives (false ||
                            // true) && true = true and the success hook runs; fine granted with
                            // camera denied gives false and the combined location-and-camera
                            // message appears.
                            if (isGranted) {
                                 resultLocationServiceAndCameraPermissionOK();
                            } else {
                                resultPermissionNO(getString(R.string.dialog_message_confirm_location_and_camera_permission));
                            }
                        }
                    }
            );

    /**
     * Medthod that is used when message is sent to dismiss progress dialog.
     */
    public void sendProgressDialogDismissMessage() {
        // Message.obtain takes a message from the shared pool; only what is set, matching the
        // single check in the handler callback above.
        Message message = Message.obtain();
        message.what = PauseHandler.MSG_WHAT_DISMISS_PROGRESS_DIALOG;
        // Going through mPauseHandler instead of calling ProgressUtils directly puts the dismissal
        // on the main looper, so callers such as the download listener can use this from any
        // thread.
        mPauseHandler.sendMessage(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ダイアログが残っている場合があるのでクリアする
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager can restore a CustomDialogFragment under this tag;
        // dismissing it here keeps a stale dialog from showing over the new instance. The cast
        // expects only CustomDialogFragment under "dialog_fragment".
        CustomDialogFragment dialogFragment = (CustomDialogFragment)fm.findFragmentByTag("dialog_fragment");
        if (dialogFragment != null) {
            Log.d(TAG,"onCreate() called CustomDialogFragment dismiss worked");
            dialogFragment.dismiss();
        }
        // 念のためダイアログは閉じる
        ProgressUtils.getInstance().dismissProgressDialog();

        // On API 34 and above these register this activity's open and close animations once; below
        // that registryActivityTransition does nothing, and each start or finish call site uses
        // activityTransition instead.
        registryActivityTransition(true, R.anim.activity_open_in_right, R.anim.fade_out);
        registryActivityTransition(false, R.anim.fade_in, R.anim.activity_close_out_right);
    }

    /**
     * Only forwards to the superclass; until a layout holding the navigation views is set,
     * findViewById in setNavigationTitle and setNavigationIcon returns null and those methods
     * leave the screen unchanged.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumed after super.onResume, so the handler comes back once the activity is in the
        // foreground again.
        mPauseHandler.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paused together with the activity; a dismiss message sent meanwhile is handled by
        // PauseHandler's own rules.
        mPauseHandler.pause();
    }

    @Override
    protected void onDestroy() {
        // ダウンロード処理が動いていたら必ずキャンセルする
        if ((mPdfFileDownload != null) &&
                (mPdfFileDownload.isFinished() == false)) {
            // Only a download that has not finished is cancelled; mPdfFileDownload stays null when
            // openPDF never started one, so the null test guards that case.
            mPdfFileDownload.cancel();
        }

        // Dismissed again here so a progress dialog opened for a download does not stay on screen
        // after the activity is destroyed.
        ProgressUtils.getInstance().dismissProgressDialog();

        super.onDestroy();
    }

    // ******************************************************************
    // セットアップ系
    // ******************************************************************

    /**
     * 使い方ボタンを タップ（おしたとき）
     *
     * @param v
     */
    public void onClickHowTo(View v) {
        // Toggles the how-to overlay: the first call creates and adds the fragment, later calls
        // find the same instance by tag and show or hide it.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        HowToFragment fragment = (HowToFragment)fm.findFragmentByTag("howto_fragment");

        if (fragment == null) {
            fragment = new HowToFragment();
            // The fragment's own click listener calls back into this method, so a tap inside the
            // overlay reaches the else branch and hides it.
            fragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHowTo(v);
                }
            });
            Bundle bundle = new Bundle();
            // Each screen type maps to a guide HTML page in assets and the matching screen colour
            // for the back button; NONE, AIR_TAG, PDF and ABOUT have no case here and leave the
            // bundle empty.
            switch (mScreenType) {
                case MAP:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_map.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_map));
                    break;
                case AR:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_taikenar.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_ar));
                    break;
                case AED:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_aed.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_aed));
                    break;
                case STUDY:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_study.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_study));
                    break;
                case HELP:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_helpme.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_help));
                    break;
                case INFO_LIST:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_push.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_info));
                    break;
                case INFO_DETAIL:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_push_detail.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_info));
                    break;
                case LINK:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_link.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_link));
                    break;
                case CONFIG:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_setting_android.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_config));
                    break;
                case TOP:
                    bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_top.html"));
                    bundle.putInt("back_button_color", ContextCompat.getColor(this, R.color.type_other));
                    break;
            }
            // Arguments are set only when the fragment is created, so if mScreenType changes later
            // the existing fragment keeps its first page and colour.
            fragment.setArguments(bundle);
            // The overlay is added to the window's content container, so it sits above whatever
            // layout the subclass set.
            ViewGroup viewGroup = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
            fragmentTransaction.add(viewGroup.getId(), fragment, "howto_fragment");
            fragmentTransaction.commit();
        } else {
            // Visibility decides the direction: a shown fragment is hidden and a hidden one shown
            // again. It is never removed, so the same instance is reused for the life of the
            // FragmentManager.
            if (fragment.isVisible()) {
                fragmentTransaction.hide(fragment);
            } else {
                fragmentTransaction.show(fragment);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * ナビゲーションバーに タイトルをセットする
     * @param title
     */
    public void setNavigationTitle(String title) {
        // A null or empty title leaves the title view untouched, including its visibility; a
        // non-empty one also makes the view visible.
        if (TextUtils.isEmpty(title) == false) {
            TextView text = findViewById(R.id.navigation_title);
            // Layouts without navigation_title are passed over without error.
            if (text != null) {
                text.setVisibility(View.VISIBLE);
                text.setText(title);
            }
        }
    }

// ナビゲーションバー
    /**
     * ナビゲーションバーにアイコンと背景色を登録
     * @param screenType
     */
    public void setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE screenType) {
        // Stored before the view lookups, so onClickHowTo still gets the right guide even when the
        // layout lacks these views.
        mScreenType = screenType;

        ImageView image = findViewById(R.id.navigation_image_icon);
        RelativeLayout relativeLayout = findViewById(R.id.navigation_background);
        RelativeLayout howToLayout = findViewById(R.id.navigation_howto_layout);
        // The switch runs only when both the icon view and the background view are found.
        if ((image != null) && (relativeLayout != null)) {
            // Types with an icon show it; AIR_TAG, PDF and ABOUT hide it with GONE. The how-to
            // button is set INVISIBLE rather than GONE, so its space in the bar stays. NONE and
            // TOP match no case and change nothing.
            switch (mScreenType) {
                case MAP:
                    image.setImageResource(R.drawable.nav_ic_map);
                    image.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_map));
                    howToLayout.setVisibility(View.VISIBLE);
                    break;
                case AR:
                    image.setImageResource(R.drawable.nav_ic_ar);
                    image.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_ar));
                    howToLayout.setVisibility(View.VISIBLE);
                    break;
                case AED:
                    image.setImageResource(R.drawable.nav_ic_aed);
                    image.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_aed));
                    howToLayout.setVisibility(View.INVISIBLE);
                    break;
                case STUDY:
                    image.setImageResource(R.drawable.nav_ic_library);
                    image.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_study));
                    howToLayout.setVisibility(View.INVISIBLE);
                    break;
                case HELP:
                    image.setImageResource(R.drawable.nav_ic_help);
                    image.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_help));
                    howToLayout.setVisibility(View.VISIBLE);
                    break;
                // Both info screens share one icon and colour, although onClickHowTo gives them
                // different guide pages.
                case INFO_LIST:
                case INFO_DETAIL:
                    image.setImageResource(R.drawable.nav_ic_info);
                    image.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_info));
                    howToLayout.setVisibility(View.INVISIBLE);
                    break;
                case LINK:
                    image.setImageResource(R.drawable.nav_ic_link);
                    image.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_link));
                    howToLayout.setVisibility(View.INVISIBLE);
                    break;
                case CONFIG:
                    image.setImageResource(R.drawable.nav_ic_edit);
                    image.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_config));
                    howToLayout.setVisibility(View.VISIBLE);
                    break;
                case AIR_TAG:
                    image.setVisibility(View.GONE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_map));
                    howToLayout.setVisibility(View.VISIBLE);
                    break;
                case PDF:
                    image.setVisibility(View.GONE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_map));
                    howToLayout.setVisibility(View.INVISIBLE);
                    break;
                case ABOUT:
                    image.setVisibility(View.GONE);
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.type_other));
                    howToLayout.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * 戻るを押したときの処理
     * @param view
     */
    public void onClickNavigationBack(View view) {
        // Same path as the hardware back key, so the navigation bar's back button also closes an
        // open how-to overlay before leaving the screen.
        this.backAction();
    }

    /**
     * 戻るアクション（戻るボタンまたは内部の画面も含む）
     * 注意：ナビゲーションバイ以外での画面遷移の場合は「backAction」単体で利用することを推奨される
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here keeps the framework's default back handling from running;
        // backAction chooses between hiding the overlay and finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.backAction();
            return true;
        }
        // Every other key keeps the default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 戻る アクション
     */
    public void backAction() {
        FragmentManager fm = getSupportFragmentManager();
        // まず HowToがないか確認
        HowToFragment fragment = (HowToFragment)fm.findFragmentByTag("howto_fragment");
        // An overlay that exists but is hidden does not stop the screen from closing.
        if ((fragment != null) && (fragment.isVisible())) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.hide(fragment);
            fragmentTransaction.commit();
        } else {
          // 通常の戻る
            this.finish();
            // The close animation is applied right after finish(), which is where
            // overridePendingTransition takes effect below API 34; on newer versions the close
            // transition registered in onCreate is used.
            activityTransition(R.anim.fade_in, R.anim.activity_close_out_right);
        }
    }
// ******************************************************************
// 画面遷移系
// ******************************************************************

    /**
     * WebViewコントロール の画面です
     */
    public void sendWebView(String url) {
        // A null or empty URL is ignored without any message.
        if (TextUtils.isEmpty(url) == false) {
            Intent i = new Intent();
            // getApplication() serves as the Context for the explicit component; the activity
            // itself still calls startActivity.
            i.setClass(getApplication(), WebBaseActivity.class);
            i.putExtra("url",url);
            this.startActivity(i);
            activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
        }
    }

    /**
     * ローカル用の WebView の画面を立ち上げます
     * @param url
     */
    public void sendLocalWebView(String url) {
        // Same steps as sendWebView but targets LocalWebActivity.
        if (TextUtils.isEmpty(url) == false) {
            Intent i = new Intent();
            i.setClass(getApplication(), LocalWebActivity.class);
            i.putExtra("url",url);
            this.startActivity(i);
            activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
        }
    }

    /**
     * モーダルウィンドウで WebViewコントロール の画面を立ち上げます
     * @param url
     */
    public void sendModalWebView(String url) {
        // Modal variant: adds INTENT_MODAL_FLG set to true for the target to read and makes no
        // activityTransition call.
        if (TextUtils.isEmpty(url) == false) {
            Intent i = new Intent();
            i.setClass(getApplication(), WebBaseActivity.class);
            i.putExtra("url",url);
            i.putExtra(INTENT_MODAL_FLG,true);
            this.startActivity(i);
        }
    }

    /**
     * モーダルウィンドウで ローカル用の WebView の画面を立ち上げます
     * @param url
     */
    public void sendModalLocalWebView(String url) {
        // Modal counterpart of sendLocalWebView, with the same flag and no animation call.
        if (TextUtils.isEmpty(url) == false) {
            Intent i = new Intent();
            i.setClass(getApplication(), LocalWebActivity.class);
            i.putExtra("url",url);
            i.putExtra(INTENT_MODAL_FLG,true);
            this.startActivity(i);
        }
    }

    /**
     * アクティビティの 切り替え画面を見せます
     * @param enterAnim
     * @param exitAnim
     */
    protected void activityTransition(int enterAnim, int exitAnim) {
        // overridePendingTransition is deprecated from API 34; on those versions this does nothing
        // and the animations registered through registryActivityTransition apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**
     * アクティビティの 切り替え画面を登録します
     * @param isEnter
     * @param enterAnim
     * @param exitAnim
     */
    protected void registryActivityTransition(boolean isEnter, int enterAnim, int exitAnim) {
        // isEnter picks OPEN or CLOSE, so the same helper registers both directions; below API 34
        // nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int transitionType = isEnter ? OVERRIDE_TRANSITION_OPEN : OVERRIDE_TRANSITION_CLOSE;
            overrideActivityTransition(transitionType, enterAnim, exitAnim);
        }
    }

    /**
     * Empty hook for subclasses to override.
     */
    protected void logout() {
    }

    // ******************************************************************
    // 共通 medthod

    /**
     * デバック用の ログです
     * @param message
     */
    public void DLOG(Object message) {
        // The message is logged at error level. A null message throws a NullPointerException.
        Log.e(getLocalClassName(), "debug ----- " + message.toString());
    }

    /**
     * 汎用的のBackボタンを処理です
     * layout で onClick に設定すれば動きます
     * @param view
     */
    public void clickBack(View view) {
        // Finishes without a custom animation and without checking the how-to overlay, unlike
        // backAction.
        finish();
    }

    /**
     * アプリケーションのバージョンを返します
     * @return バージョン
     */
    public String getVersion() {

        // The base context supplies both the PackageManager and the package name looked up below.
        PackageManager packageManager = getBaseContext().getPackageManager();

        // Starts empty so a failed lookup returns an empty string rather than null.
        String versionName = "";
        // API 33 added the PackageInfoFlags overload; older versions use the int flags form. Flags
        // 0 request no extra data, since only versionName is read.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                versionName = packageManager.getPackageInfo(
                        getBaseContext().getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DLOG(e.getLocalizedMessage());
            }
        } else {
            try {
                versionName = packageManager.getPackageInfo(
                        getBaseContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DLOG(e.getLocalizedMessage());
            }
        }

        return versionName;
    }

    /**
     * ネットワーク接続判定できるかどうか
     * @return true...接続されている
     */
    public Boolean isNetWorkCheck(){
        // Delegates to NetworkUtils with the base context and returns its answer unchanged.
        return NetworkUtils.isConnectionNow(getBaseContext());
    }

    /**
     * リンクのため
     * 外部Webブラウザに遷移させます
     * @param url URL
     */
    public void goSafari(String url){
        // Hands the parsed URI to whichever app handles ACTION_VIEW for it; startActivity throws
        // ActivityNotFoundException when none can.
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
        activityTransition(R.anim.activity_open_in_right, R.anim.activity_open_out_left);
    }

    /**
     * リンクのため、
     * 外部Webブラウザに遷移させます（言語パラメータを付与）
     * @param url
     */
    public void pushExternalWebView(String url){
        // Logs the incoming URL at error level; the concatenation with an empty string prints
        // "null" for a null URL.
        Log.e("url","" + url);
        if(!TextUtils.isEmpty(url)){
            String lang = getString(R.string.language);
            String linkUrl = url;
            // lang is appended only when the URL has no "lang=" anywhere and the language resource
            // is non-empty. Example: a URL with no query gets "?lang=" plus the language value;
            // one already ending in "?id=5" gets "&lang=" instead; one that contains "lang=" is
            // opened unchanged.
            if ((!url.contains("lang=")) &&
                (!TextUtils.isEmpty(lang))) {
                // 言語設定がされたコードかどうかを確認
                if (!url.contains("?")) {
                    linkUrl = url + "?lang=" + lang;
                } else {
                    linkUrl = url + "&lang=" + lang;
                }
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
            activityTransition(R.anim.activity_open_in_right, R.anim.activity_open_out_left);
        }
    }

    /**
     * アプリケーション設定の遷移です
     */
    public void pushApplicationSetting() {
        // Opens the system app-details settings screen for the package named in the URI, where
        // permissions denied earlier can be changed by hand.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse(String.format("package:%s", "jp.lg.ina.city.bousaiapp"));
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Plain holder pairing a menu title with a drawable resource id; both fields are public and
     * can be changed after construction.
     */
    public static class MenuItem {
        public int menuIconResouce = 0;
        public String menuTitle = "";

        public MenuItem(String menuTitle, int menuIconResouce) {
            this.menuTitle = menuTitle;
            this.menuIconResouce = menuIconResouce;
        }
    }

    /**
     * 洪水シュミレーションの画面を開きます
     */
    public void pushHazard(){

        // Gates on the device-wide location setting, not on a permission; when it is off an error
        // dialog is shown and FloodActivity is not started.
        if (!this.checkLocationMode()) {
            String message = getString(R.string.dialog_message_confirm_location_and_camera_permission);

            CustomDialogFragment.showDialog(getSupportFragmentManager(),
                    getString(R.string.dialog_title_error),
                    message,
                    getString(R.string.dialog_button_positive_ok),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The OK handler posts an empty task to mHandler, so pressing OK only
                            // closes the dialog.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    },
                    null);
            return;
        }

        // Reached only when location is switched on; opens FloodActivity with the usual slide-in.
        Intent i = new Intent();
        i.setClass(getApplication(), FloodActivity.class);
        this.startActivity(i);
        activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
    }

    /**
     * SOSの画面を開きます
     */
    public void pushSOS(){
        // Starts SOSActivity with no extras and no permission or setting checks.
        Intent i = new Intent();
        i.setClass(getApplication(), SOSActivity.class);
        this.startActivity(i);
        activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
    }

    /**
     * インフォメーションの画面を開きます
     */
    public void pushInfoList(){
        // Starts InfoListActivity with no extras, using the same slide-in as the other screens.
        Intent i = new Intent();
        i.setClass(getApplication(), InfoListActivity.class);
        this.startActivity(i);
        activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
    }

    /**
     * ARの画面を開きます
     */
    public void openAR(String url){
        // Passes a null title, so openAR leaves the title extra out.
        openAR(url,null);
    }

    /**
     * ARの画面を開きます（AR対応端末か否か判定含）
     * @param url AR画像のurl
     * @param title 画像のtitle
     */
    public void openAR(String url,String title){
        // A compass sensor is the test for AR support; without one an error dialog is shown and
        // nothing is launched.
        if (checkCompassFeature()) {
            Intent arIntent = new Intent(AppBaseActivity.this, ARchitectUrlLauncherCamActivity.class);
            try {
                // The URL is percent-encoded as UTF-8 before going into "url2load", so the
                // receiver has to decode it; for example a space becomes "+" and "/" becomes
                // "%2F". UTF-8 is a charset every Java platform must support, so the catch is not
                // expected to run.
                arIntent.putExtra("url2load", URLEncoder.encode(url, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // A null or empty title is left out of the intent.
            if (!TextUtils.isEmpty(title)) {
                arIntent.putExtra("title_intent", title);
            }
            startActivity(arIntent);
            // Slides the AR screen in from the bottom while the current screen stays still, unlike
            // the right-side slide used elsewhere.
            activityTransition(R.anim.activity_open_in_bottom,R.anim.activity_not_move);
        } else {
            String message = getString(R.string.dialog_message_ar_disable);
            CustomDialogFragment.showDialog(getSupportFragmentManager(),
                    getString(R.string.dialog_title_error),
                    message,
                    getString(R.string.dialog_button_positive_ok),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    },
                    null);
        }
    }

    /**
     * 利用規約の画面を開きます
     */
    public void openTos(){
        // Opens TosActivity with the standard slide-in; no extras are passed.
        Intent intent = new Intent(AppBaseActivity.this, TosActivity.class);
        startActivity(intent);
        activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
    }

    /**
     * ホームに戻ります
     */
    public void openTop(Boolean isAnimation){
        // トップページ再読み込み
        Intent intent = new Intent(AppBaseActivity.this, TopActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the current task, so TopActivity becomes its
        // only activity and back from it leaves the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // true uses the slide-in from the right; false uses a plain cross-fade.
        if (isAnimation)
            activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
        else
            activityTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // PermissionRequest関連
    /**
     * 緯度経度取得の処理か済みであるかチェックする
     * @return true..下記のどちらかがACCESGRANTEDになっていること
     * Manifest.permission.ACCESS_FINE_LOCATION　「正確な位置情報」
     * Manifest.permission.ACCESS_COARSE_LOCATION 「ざっくりした位置情報」
     */
    public boolean canDoGetLocation() {
        // Either fine or coarse location counts, matching the success rule in
        // locationMultiPermissionLauncher.
        return (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * 端末の 位置情報が有効かチェックする
     */
    public boolean checkLocationMode() {
        // Reads the device's location switch; a null LocationManager gives false.
        LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(manager != null) {
            return manager.isLocationEnabled();
        }
        return false;
    }

    /**
     * ストレージ書き込み用の権限が済みであるかチェックする
     * @return true..ACCESGRANTEDになっていること
     */
    public boolean canWriteExternalStorage() {
        // From Android 10 (API Q) this returns true without checking WRITE_EXTERNAL_STORAGE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * プッシュ通知用の権限が済みであるかチェックする
     * @return true..ACCESGRANTEDになっていること
     */
    public boolean canReceiveNotification() {
        // API 33 (TIRAMISU) is the first level at which POST_NOTIFICATIONS is a runtime
        // permission. Below it this always reports true.
        if(Build.VERSION_CODES.TIRAMISU > Build.VERSION.SDK_INT ) {
            return true;
        } else {
            // Only reached on API 33 and above, where the notification permission is checked like
            // any runtime permission.
            return (ActivityCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * ARの対応端末であるかかどうか
     * @return true..対応済み
     */
    public boolean checkCompassFeature() {
        // Only the compass feature is checked; openAR uses this as its AR capability test.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }

    /**
     * 権限リクエストで NOの時の切り替えしの処理
     */
    protected void resultPermissionNO(String message) {
        // Shared denial response for all three launchers: an error dialog with the given message
        // and an OK button that only closes it. Subclasses can override this to react another way.
        CustomDialogFragment.showDialog(getSupportFragmentManager(),
                getString(R.string.dialog_title_error),
                message,
                getString(R.string.dialog_button_positive_ok),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                null);

    }

    /**
     * ストレージアクセスの アクセス許可OK時の 処理
     */
    protected void resultExternalStoragePermissionOK(){};

    /**
     * 位置情報アクセスの アクセス許可OK時の 処理
     */
    protected void resultLocationServicePermissionOK(){};

    /**
     * 位置情報 または カメラアクセスのの アクセス許可OK時の 処理
     */
    protected void resultLocationServiceAndCameraPermissionOK(){};

// *******************************************************
// PermmissionRequest関連
// *******************************************************
    /**
     * 位置情報アクセスの アクセス許可をチェックする処理
     * @return true..アクセス許可されている
     */
    public boolean checkLocationPermission() {
        // Returns true at once only when fine location is already granted; coarse-only falls
        // through and triggers a new request. Otherwise it launches the request and returns false
        // straight away, and the real outcome arrives later through
        // locationMultiPermissionLauncher's callback.
        boolean granted = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return granted;
        }
        // The request below is launched whichever of these rationale branches is taken.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION)) {

        }
        // 許可されていない場合（最初と不許可時
        granted = false;
        // check Permission
        locationMultiPermissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
        return granted;
    }

    /**
     * カメラとアクセスを合わせたアクセス許可をチェックする処理
     * @return true..アクセス許可されている
     */
    public boolean checkCameraAndLocationPermission() {
        // An immediate true needs both camera and fine location; any other mix, including camera
        // with coarse only, launches a request for all three and returns false, and the combined
        // launcher callback reports the outcome.
        boolean granted = true;
        if ((ActivityCompat.checkSelfPermission(this,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            return granted;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)) {

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION)) {

        }
        // 許可されていない場合（最初と不許可時
        granted = false;
        // check Permission
        locationServiceAndCameraPermissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA
        });
        return granted;
    }

    /**
     * ストレージ アクセスの許可をチェックする
     */
    public boolean checkStoragePermission(){
        // Only below Android 10, and only while WRITE_EXTERNAL_STORAGE is missing, does this
        // launch a request and return false; the answer then reaches
        // resultExternalStoragePermissionOK or resultPermissionNO.
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
            // Android9以前かつ許可が未の場合
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            }
            externalStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return false;
        }
        // Android 10 and later, or a permission already granted, report true with no request.
        return true;
    }

// *******************************************************
// PDF関連
// *******************************************************

    /**
     * PDFを外部アプリで開く処理です
     * @param fileUrl
     */
    public void pushPDF(String fileUrl){
        // A null or empty path is ignored.
        if(TextUtils.isEmpty(fileUrl)) {
            return;
        }
        Log.d("fileurl","fileurl = " + fileUrl);
        // fileUrl is a local file path here, either the cached file or the downloaded file passed
        // in by openPDF.
        File file = new File(fileUrl);
        Intent target = new Intent(Intent.ACTION_VIEW);
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // getUriForFile turns the local path into a content URI under the given authority, and the
        // READ flag lets the chosen viewer open it; this call sits outside the try, so its
        // exceptions do not lead to the dialog below.
        target.setDataAndType(FileProvider.getUriForFile(this,"jp.lg.ina.city.bousaiapp.provider", file), "application/pdf");
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Wrapping the intent in a chooser lets the user pick a PDF viewer each time.
        Intent intent = Intent.createChooser(target, "Open File");
        // If starting fails, the dialog offers a store search for PDF apps through
        // pushExternalWebView, which also appends the lang parameter; the cancel button only
        // closes the dialog.
        try {
            startActivity(intent);
        } catch (Exception e){
            String message = getString(R.string.dialog_message_error_open_pdf);
            CustomDialogFragment.showDialog(getSupportFragmentManager(),
                    getString(R.string.dialog_title_error),
                    message,
                    getString(R.string.dialog_button_send_googleplaystore),
                    getString(R.string.dialog_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // PDF関連アプリを誘導
                            pushExternalWebView("https://play.google.com/store/search?q=PDF&c=apps");
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
    }

    /**
     * PDF被災害マップを開きます
     * @param disasterInfoUrl
     */
    protected void pushPDFDisasterList(String disasterInfoUrl){
        // The offline extra is true exactly when the URL is empty, so PdfDisasterListActivity
        // receives both the URL and whether it is blank.
        Intent intent = new Intent(this, PdfDisasterListActivity.class);
        intent.putExtra("url", disasterInfoUrl);
        intent.putExtra("offline",disasterInfoUrl.isEmpty());
        startActivity(intent);
        activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
    }

    /**
     * PDFを開きます（キャッシュがなければダウンロードします）
     *
     * @param url              PDFのURL
     * @param updateCache      キャッシュを上書きするか　true...上書き　false...上書きしない
     * @param isOnlyCacheCheck キャッシュのみを確認するか（キャッシュがなければエラー表示）
     */
    protected void openPDF(String url, Boolean updateCache, Boolean isOnlyCacheCheck) {

        // Checked before the URL, since cached and downloaded files both live on external storage.
        if (isExternalStorageWritable() == false) {
            CustomDialogFragment.showDialog(getSupportFragmentManager(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.dialog_message_unable_access_external_storage),
                    getString(R.string.dialog_button_positive_ok),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    },
                    null);
            return;
        }

        try {
            // A null or empty URL shows the invalid-URL dialog and stops before any file work.
            if (TextUtils.isEmpty(url)) {
                CustomDialogFragment.showDialog(getSupportFragmentManager(),
                        getString(R.string.dialog_title_error),
                        getString(R.string.dialog_message_invalid_url),
                        getString(R.string.dialog_button_positive_ok),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        },
                        null);
                return;
            }

            // Only the exact text "?action=pdf" is removed; any other query stays and becomes part
            // of the file name. Example: a URL ending in "/a%20b.pdf?action=pdf" becomes one
            // ending in "/a%20b.pdf", File.getName gives "a%20b.pdf", and decoding gives "a b.pdf"
            // as the cache file name.
            if (url.contains("?action=pdf")) {
                // 「?action=pdf」は必要ないので文字列削除
                url = url.replace("?action=pdf", "");
            }

            // downloadファイル名を URLDecoderを取得
            String downloadFileName = URLDecoder.decode((new File(url)).getName(), "UTF-8");
            // 拡張領域の引数設定
            String localPath = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(getApplication(),downloadFileName);
            // Three outcomes: a cached file with updateCache false opens straight away; otherwise
            // isOnlyCacheCheck true shows the failure dialog with no network access; otherwise the
            // file is downloaded over any cached copy. So updateCache true together with
            // isOnlyCacheCheck true always ends in the failure dialog.
            if (updateCache == false && FileUtils.exist(localPath) == true){
                // 上書きするかしないか false、キャッシュがある
                // PDFを移動
                pushPDF(localPath);
            }else if(isOnlyCacheCheck){
                faildPDFLoad();
            }else {
                // The progress-bar dialog is shown before the download starts; success, failure
                // and the catch below each send the dismiss message.
                ProgressUtils.getInstance().showProgressDialog(
                        getSupportFragmentManager(),
                        getString(R.string.progress_message_download),
                        CustomProgressDialog.ePROGRESS_TYPE.PROGRESS_BAR);
                // ダウンロード処理（URLはデコードせずにそのまま要求する）
                // The download object is kept in a field so that onDestroy can cancel it if it is
                // still running.
                mPdfFileDownload = new DownloadFileUtils(new DownloadFileUtils.Listener() {
                    @Override
                    public void success(String file) {
                        // The dismiss message is queued before the file is opened;
                        // completedPdfDownload then gives subclasses a hook after pushPDF.
                        sendProgressDialogDismissMessage();
                        // PDFを移動
                        pushPDF(file);
                        completedPdfDownload();
                    }

                    /**
                     * 失敗したときの処理
                     * @param message メッセージ
                     */
                    @Override
                    public void failed(String message) {
                        sendProgressDialogDismissMessage();
                        faildPDFLoad();
                    }

                    /**
                     * 進捗処理
                     * @param percent パーセント
                     */
                    @Override
                    public void progress(int percent) {
                        // The percentage is handed straight to ProgressUtils with no range check
                        // here.
                        ProgressUtils.getInstance().updateProgress(percent);
                    }
                });
                // The still-encoded URL is requested and written to localPath; the meaning of the
                // third argument is defined by DownloadFileUtils.
                mPdfFileDownload.execute(url, localPath, true);
            }
        } catch (Exception e) {
            // Any exception during setup, including a decode error, sends the dismiss message,
            // even if no dialog was shown yet, and then shows the failure dialog.
            sendProgressDialogDismissMessage();
            faildPDFLoad();
        }
    }

    /**
     * 外部保存ストレージに アクセスできるかどうか判定する
     *
     * @return アクセス状態
     */
    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount or removed media gives false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * PDFの取得に失敗したときのエラーダイアログを表示します
     */
    void faildPDFLoad() {
        // Shared failure dialog for cache misses, download failures and setup exceptions; OK only
        // closes it.
        CustomDialogFragment.showDialog(getSupportFragmentManager(),
                getString(R.string.dialog_title_error),
                getString(R.string.dialog_message_no_data_on_the_device),
                getString(R.string.dialog_button_positive_ok),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                null);

    }

    /**
     * 日付比較処理をして、API更新フラグと比較して true/falseを返す
     * @param oldDate 画面用の日付
     * @param serverDate APIの日付
     * @return  true => キャッシュを更新
     */
    protected Boolean compareUpdateDate(String oldDate,String serverDate) {
        // Updating the cache is the answer whenever the two dates cannot be shown to be equal.
        Boolean isCacheUpdate = false;
        // An empty server date skips parsing and always asks for an update.
        if (serverDate.isEmpty() == false){
            // 片方比較のためフォーマットを統一する
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            Date ownerDate = null;
            Date apiSetDate = null;
            try {
                // If oldDate fails to parse, serverDate is never parsed, ownerDate stays null and
                // the result is true. If only serverDate fails, equals(null) is false, so the
                // result is true as well. Only two parseable, equal timestamps give false.
                ownerDate = format.parse(oldDate);
                apiSetDate = format.parse(serverDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // 画面用の日付が解析できない場合はキャッシュを更新
            isCacheUpdate = (ownerDate == null) || !(ownerDate.equals(apiSetDate));
        } else {
            // 直接キャッシュを更新
            isCacheUpdate = true;
        }
        // true means the caller should refresh its cache, false means the stored copy matches the
        // server date.
        return isCacheUpdate;
    }

    /**
     * PDFダウンロード完了したあとの処理
     */
    protected void completedPdfDownload(){};

} // class end
