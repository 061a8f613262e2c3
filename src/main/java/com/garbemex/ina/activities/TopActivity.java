/*
 * Drives the app's top menu screen. On a normal launch with network, it first downloads sound
 * files and only then asks the server for the latest app version; otherwise onResume runs that
 * check directly. The reply may raise a mandatory or postponable update dialog. When no dialog is
 * raised (unless one is already on screen), when the check fails, or when the user picks Later,
 * control moves to checkSetReceiveArea, which prompts for area setup until that prompt is
 * acknowledged. Separately, onResume and onPause pair a notification broadcast receiver with a
 * blinking badge runnable, and menu taps are routed by numeric view tag.
 */
package com.garbemex.ina.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.utils.DownloadSoundFileUtils;
import com.garbemex.ina.utils.FileUtils;
import com.garbemex.ina.utils.NotificationChannelUtils;
import com.garbemex.ina.utils.PrefUtils;
import com.garbemex.ina.utils.WebApiConnectUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TopActivity extends AppBaseActivity {

    //------------------------------------------------------------------------------
    // column define(static)
    //------------------------------------------------------------------------------
    private String TAG = "TopActivity";

    //------------------------------------------------------------------------------
    // member variable define
    //------------------------------------------------------------------------------
    private DownloadSoundFileUtils mDlSoundFileUtils = null;
    /**
     * Created and registered in onResume, then unregistered and nulled in onPause, so at most one
     * instance is registered while the screen is in the foreground.
     */
    private BroadcastReceiver mNotificationBroadcastReceiver = null;
    /**
     * Main-looper handler that drives the badge blink; mFlashRunnable reposts itself on it every
     * 1000 ms until onPause removes it.
     */
    private final Handler mTopActivityHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFlashRunnable = new Runnable() {

        /**
         * このメソッドを挟んで1秒毎の点灯、消灯を繰り返す
         */
        @Override
        public void run() {
            TextView badgeTextView = findViewById(R.id.main_menu_info_badge_text);

            // Alpha toggles between 0 and 1, so one full on-off cycle takes two seconds; the
            // toggling keeps running even while the badge is INVISIBLE.
            if (0f < badgeTextView.getAlpha()) {
                badgeTextView.setAlpha(0f);
            }
            else {
                badgeTextView.setAlpha(1f);
            }

            mTopActivityHandler.postDelayed(mFlashRunnable, 1000);
        }
    };

    /**
     * Set when the sound download starts in onCreate and cleared by checkSetReceiveArea or the
     * update button. While it is set, onResume skips the version check, so the check is not run
     * both on resume and again when the download completes.
     */
    private boolean isActiveCheckSoundFileTask = false;
    private WebApiConnectUtils mWebApi = null;
    /**
     * Weak references to this activity, used by the asynchronous version-check callbacks to reach
     * preferences, the package manager and the fragment manager.
     */
    private WeakReference<Context> mWeakContext = null;
    private WeakReference<AppCompatActivity> mWeakActivity = null;

    //------------------------------------------------------------------------------
    // Override & LifeCycle
    //------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ダイアログが残っていると消す
        CustomDialogFragment updateDialogFragment = (CustomDialogFragment)this.getSupportFragmentManager().findFragmentByTag("update_dialog_fragment");

        // After recreation the fragment manager restores the tagged update dialog. Dismissing it
        // matters because VersionCheckListener.success does nothing while a fragment with that tag
        // exists, so this lets a later check show a fresh dialog.
        if (null != updateDialogFragment) {
            Log.d(TAG, "onCreate() called UpdateCustomDialogFragment dismiss worked");
            updateDialogFragment.dismiss();
        }

        this.setContentView(R.layout.activity_top);
        mWeakContext = new WeakReference<>(this);
        mWeakActivity = new WeakReference<>(this);
        this.initViews();

        //強制アップデートでない場合はダイアログを表示
        if (!(Boolean.valueOf(getIntent().getBooleanExtra("force_update", false))) && this.isNetWorkCheck()) {
            // With the force_update extra, or when offline, this flag stays false and onResume
            // performs the version check instead.
            isActiveCheckSoundFileTask = true;
            //サウンドファイルをダウンロードしておく
            mDlSoundFileUtils = new DownloadSoundFileUtils();
            mDlSoundFileUtils.setListener(new DownloadSoundFileUtils.Listener() {
                @Override
                public void completed() {
                    // The version check starts only once the download reports completion.
                    checkAppVersion();
                }
            });

            mDlSoundFileUtils.startDownloadSoundFiles(TopActivity.this, this.getResources().getString(R.string.language));
        }

        // APIレベルに関わらず通知チャンネルを作成
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            NotificationChannelUtils.createChannel(this,
                    this.getResources().getString(R.string.notification_channel_id),
                    this.getResources().getString(R.string.notification_channel_default_name),
                    this.getResources().getString(R.string.notification_channel_default_desc),
                    null, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isActiveCheckSoundFileTask) {
            this.checkAppVersion();
        }

        /**
         * 新規通知時に表示を更新するブロードキャストレシーバーを登録
         */
        mNotificationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // TopActivity が表示されているので新規通知は1加算
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int notificationCount = 0;
                if (null != notificationManager) {
                    // getActiveNotifications counts only this app's notifications that are still
                    // posted.
                    notificationCount = notificationManager.getActiveNotifications().length;
                }

                // updateNotificationCount only tests count > 0, so adding 1 makes any received
                // broadcast show the badge, even when no notification is currently posted.
                updateNotificationCount(notificationCount + 1);
            }
        };
        // Not exported, so broadcasts with action com.garbemex.ina.UPDATE_LIST sent by other apps
        // do not reach this receiver.
        ContextCompat.registerReceiver(this, mNotificationBroadcastReceiver, new IntentFilter("com.garbemex.ina.UPDATE_LIST"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Refreshes the badge from the current notifications on each resume, because broadcasts
        // sent while paused are not received.
        updateNotificationCount();
        // Started here and removed in onPause, which keeps a single blink chain per foreground
        // period.
        mTopActivityHandler.post(mFlashRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (null != mNotificationBroadcastReceiver) {
            unregisterReceiver(mNotificationBroadcastReceiver);
            mNotificationBroadcastReceiver = null;
        }

        mTopActivityHandler.removeCallbacks(mFlashRunnable);
    }

    @Override
    protected void onDestroy() {
        // Stops an unfinished sound download started in onCreate before the activity is destroyed;
        // the null check covers launches where no download was started.
        if (null != mDlSoundFileUtils) {
            if (!mDlSoundFileUtils.isFinished()) {
                mDlSoundFileUtils.cancel();
            }
        }

        super.onDestroy();
    }

    //------------------------------------------------------------------------------
    // method(s) define
    //------------------------------------------------------------------------------

    /**
     * 画面の初期化
     */
    private void initViews() {
        this.setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.TOP);
    }

    /**
     * アプリバージョンが最新かチェックする
     */
    private void checkAppVersion() {
        // A new connector is created on each call, with VersionCheckListener receiving the reply.
        mWebApi = new WebApiConnectUtils(new VersionCheckListener());

        //ネットワークチェック
        if (this.isNetWorkCheck()) {
            // The request URL is the version API constant followed by the query
            // ?device_type=Android.
            String urlParam = String.format("?device_type=%s", "Android");
            String url = String.format("%s%s", AppConfig.API_REQUEST_APP_VERSION, urlParam);
            mWebApi.execute(url,true);
        }
        else {
            //ネットワークに接続できない場合は処理を行わない
            this.checkSetReceiveArea();
        }
    }

    private void checkSetReceiveArea() {
        // Clearing the flag here lets the next onResume run the version check again.
        isActiveCheckSoundFileTask = false;
        // The value is stored as a string. parseBoolean ignores case, so the default FALSE, and
        // any value other than true, reads as false and shows the prompt.
        Boolean isAreaSetSetting = Boolean.parseBoolean(PrefUtils.getPrefString("set_receive_area", "FALSE", this.getApplication()));

        //地域設定の確認
        if (!isAreaSetSetting) {
            // The prompt has only an OK button. Pressing it opens settings and records the flag,
            // so the prompt reappears on each pass until it is acknowledged once.
            CustomDialogFragment.showDialog(this.getSupportFragmentManager(),
                    "",
                    this.getResources().getString(R.string.dialog_message_setup_receive_area),
                    this.getResources().getString(R.string.dialog_button_positive_ok),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            //最終的に配信設定に飛ばすのだが、次回以降この通知をしないように
                            //フラグを設定する
                            pushSetting();
                            PrefUtils.setPrefString("set_receive_area", Boolean.TRUE.toString(), TopActivity.this.getApplication());
                        }
                    },
                    null);
        }
    }

    /**
     * TOPメニューボタン押下
     * @param view
     * view
     */
    public void onClickMenu(View view) {
        // Each menu view carries its number as its tag; tags not listed below fall through with no
        // action.
        int tagId = Integer.parseInt(view.getTag().toString());
        switch (tagId) {
            case 1:
                // Online, the map page opens. Offline, the disaster list is opened from
                // disaster.json if external storage is writable and the file exists; otherwise the
                // map page is still requested. The langid placeholder is passed to sendWebView
                // unfilled.
                if(this.isNetWorkCheck()) {
                    sendWebView(AppConfig.PAGE_MAP + "?langid=%s");
                    break;
                }
                String disasterFilePath = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(this.getApplication(), "disaster.json");
                if (this.canWriteExternalStorage()
                        && FileUtils.exist(disasterFilePath)) {
                    this.pushPDFDisasterList("");
                } else {
                    sendWebView(AppConfig.PAGE_MAP + "?langid=%s");
                }
                break;

            case 2:
                // When permissions are missing, the hazard screen opens later through
                // resultLocationServiceAndCameraPermissionOK, once they are granted.
                if (this.checkCameraAndLocationPermission()) {
                    pushHazard();
                }
                break;

            case 3:
                sendWebView(AppConfig.PAGE_AED + "?langid=%s");
                break;

            case 4:
                sendWebView(AppConfig.PAGE_STUDY + "?langid=%s");
                break;

            case 5:
                pushInfoList();
                break;

            case 6:
                pushSOS();
                break;

            case 7:
                sendWebView(AppConfig.PAGE_LINKS + "?langid=%s");
                break;

            case 8:
                pushSetting();
                break;

            case 101:
                this.openTos();
                break;

            case 102:
                this.onClickHowTo(view);
                break;

            // These pages open through goSafari rather than through the in-app web view.
            case 201:
                goSafari("https://city-info.example/index.php#");
                break;

            case 202:
                goSafari("https://www.jma.go.jp/bosai/#pro&disp=forecast_table,forecaster_comment,typhoon,information,probability,panel,warning_time_series,amedas!temp,radar,level_landslide,level_inundation,level_flood,flood&col=rd6z6i6q6r6r6q6q6r6r6q6q6r&row=b4b4b4b4&area_type=class20s&area_code=2020900");
                break;
        }
    }

    private void pushSetting() {
        Intent intent = new Intent(this, SettingActivity.class);
        this.startActivity(intent);
        this.activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
    }

    /**
     * カスタムスキームのチェック
     */
    private void openSchemeCheck() {
        // Shows the url query parameter of the launching intent's data in the web view. The catch
        // also absorbs the exception raised when the intent has no data URI, leaving the screen
        // unchanged.
        try {
            Uri uri = this.getIntent().getData();
            String url = uri.getQueryParameter("url");

            if (!TextUtils.isEmpty(url)) {
                this.sendWebView(url);
            }
        } catch (Exception e) {
        }
    }

    /**
     * With no NotificationManager the count stays 0, so the badge is hidden.
     */
    private void updateNotificationCount() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationCount = 0;
        if (null != notificationManager) {
            notificationCount = notificationManager.getActiveNotifications().length;
        }

        updateNotificationCount(notificationCount);
    }

    /**
     * 通知の件数を描画メソッド
     *
     * @param count
     * count
     */
    private void updateNotificationCount(int count) {
        TextView textView = this.findViewById(R.id.main_menu_info_badge_text);
        if (null != textView) {
            // The badge never shows a number: any positive count shows it with empty text. Zero or
            // less hides it with INVISIBLE, which keeps its layout space.
            if (0 < count) {
                textView.setText("");
                textView.setVisibility(View.VISIBLE);
            }
            else {
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void resultLocationServiceAndCameraPermissionOK() {
        // Completes menu tag 2: once the requested permissions are granted, the hazard screen
        // opens.
        super.resultLocationServiceAndCameraPermissionOK();
        this.pushHazard();
    }

    //------------------------------------------------------------------------------
    // inner class(es) define
    //------------------------------------------------------------------------------

    private class VersionUpPositiveDialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface di, int which) {
            //アップデートを行う
            Uri uri = Uri.parse(AppConfig.STORE_REDIRECT_URL);
            // The store page opens in a new task. Clearing the flag makes the next onResume repeat
            // the version check, so an outdated app is checked again each time the user returns.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TopActivity.this.startActivity(intent);
            TopActivity.this.isActiveCheckSoundFileTask = false;
        }
    }

    private class VersionUpNegativeDialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
        private Date currentDate;
        private DateFormat dateFormat;

        public VersionUpNegativeDialogInterfaceOnClickListener(Date currentDate, DateFormat dateFormat) {
            this.currentDate = currentDate;
            this.dateFormat = dateFormat;
        }

        @Override
        public void onClick(DialogInterface di, int which) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            // Postponement: pressing Later on day D stores D+1 as yyyy-MM-dd. success then skips
            // the update check for the rest of day D and performs it again from D+1 on.
            calendar.add(Calendar.DATE, 1);   // next day
            PrefUtils.setPrefString("next_check_app_version", dateFormat.format(calendar.getTime()),mWeakContext.get());
            checkSetReceiveArea();
        }
    }

    /**
     * Compares one version part numerically, so parts 10 and 9 give 10 > 9, which a string
     * comparison would get wrong. Returns true only when the current part is strictly lower.
     */
    private Boolean checkVersionUp(String latestVersion, String currentVersion) {
        int lv = Integer.parseInt(latestVersion);
        int cv = Integer.parseInt(currentVersion);
        return cv < lv;
    }

    private class VersionCheckListener implements WebApiConnectUtils.Listener {
        @Override
        public void success(String json) {
            // Both names start empty. An unsuccessful result or unparsable JSON leaves
            // latestVersionName empty, which later routes straight to checkSetReceiveArea.
            String versionName = "";
            String latestVersionName = "";

            try {
                JSONObject jsonValue = new JSONObject(json);
                boolean resultValue = jsonValue.getBoolean("result");

                if (resultValue) {
                    latestVersionName = jsonValue.getString("latest_app_version");
                }
                else {
                    String message = jsonValue.getString("message");
                    Log.w(TAG, "message="+message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            CustomDialogFragment updateDialogFragment = (CustomDialogFragment)mWeakActivity.get().getSupportFragmentManager().findFragmentByTag("update_dialog_fragment");

            //ダイアログが表示されている場合は、処理を行わない(次回ログの検索はスキップ)
            if (null == updateDialogFragment) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
                // Formatting and then parsing with yyyy-MM-dd cuts today's time to midnight, so
                // compareTo against the stored day works at day level, and a today equal to the
                // stored day counts as due.
                Date dateNow = new Date(System.currentTimeMillis());
                String nextCheckApp = PrefUtils.getPrefString("next_check_app_version", "",mWeakContext.get());
                Date nextDate = null;
                try {
                    dateNow = sdf.parse(sdf.format(dateNow));
                    if (null != nextCheckApp && (!(nextCheckApp.isEmpty()))) {
                        nextDate = sdf.parse(nextCheckApp);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                //次回Check日がNullかまたは、次回検索日を過ぎている場合は、チェック処理を行う
                if (null == nextDate || 0 <= dateNow.compareTo(nextDate)) {
                    PackageInfo packageInfo;
                    try {
                        // API 33 and above use the PackageInfoFlags overload, older versions the
                        // int-flag one; a failed lookup leaves versionName empty.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            PackageManager.PackageInfoFlags packageInfoFlags = PackageManager.PackageInfoFlags.of(0);
                            packageInfo = mWeakContext.get().getPackageManager().getPackageInfo(mWeakContext.get().getPackageName(), packageInfoFlags);
                        }
                        else {
                            packageInfo = mWeakContext.get().getPackageManager().getPackageInfo(mWeakContext.get().getPackageName(), 0);
                        }

                        versionName = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if ((!versionName.isEmpty()) && (!latestVersionName.isEmpty())) {
                        String[] latestVersionArray = latestVersionName.split("\\.");
                        String[] currentVersionArray = versionName.split("\\.");

                        // Both names need at least three dot-separated parts; a name such as 1.2
                        // skips the dialogs.
                        if (2 < currentVersionArray.length && 2 < latestVersionArray.length) {
                            String updateMessage = getString(R.string.dialog_message_need_update);

                            // A higher major part gives the mandatory dialog, which has no Later
                            // button. For example, current 1.4.2 against latest 2.0.0 gives 2 > 1.
                            if (checkVersionUp(latestVersionArray[0], currentVersionArray[0])) {
                                CustomDialogFragment.showDialog(
                                        mWeakActivity.get().getSupportFragmentManager(),
                                        "",
                                        updateMessage,
                                        getString(R.string.dialog_button_update_now),
                                        null,
                                        new VersionUpPositiveDialogInterfaceOnClickListener(),
                                        null,
                                        "update_dialog_fragment");
                            }
                            // A higher minor or patch part counts only when the parts before it
                            // are equal, so current 1.3.0 against latest 1.2.5 shows no dialog.
                            else if (!checkVersionUp(currentVersionArray[0], latestVersionArray[0]) &&
                                    (checkVersionUp(latestVersionArray[1], currentVersionArray[1]) ||
                                    (!checkVersionUp(currentVersionArray[1], latestVersionArray[1]) &&
                                    checkVersionUp(latestVersionArray[2], currentVersionArray[2])))) {
                                // Postponable dialog with a Later button. For example, current
                                // 1.2.3 against latest 1.2.4: majors equal, minors equal, and
                                // patch 4 > 3.
                                CustomDialogFragment.showDialog(
                                        mWeakActivity.get().getSupportFragmentManager(),
                                        "",
                                        updateMessage,
                                        getString(R.string.dialog_button_update_now),
                                        getString(R.string.dialog_button_update_later),
                                        new VersionUpPositiveDialogInterfaceOnClickListener(),
                                        new VersionUpNegativeDialogInterfaceOnClickListener(dateNow, sdf),
                                        "update_dialog_fragment"
                                );
                            }
                            else {
                                // Current equals latest or is ahead of it.
                                checkSetReceiveArea();
                            }
                        }
                        else {
                            checkSetReceiveArea();
                        }
                    }
                    else {
                        checkSetReceiveArea();
                    }
                }
                else {
                    // Postponed and not yet due, so only the area check runs.
                    checkSetReceiveArea();
                }
            }
        }

        @Override
        public void failed(String errorMsg) {
            // A failed request is only logged; the screen continues with the area check.
            Log.w(TAG, "VersionCheckListener failed Message = " + errorMsg);
            checkSetReceiveArea();
        }
    }
}
