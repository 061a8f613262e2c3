/*
 * Runs a settings screen built from a preference XML resource: the user picks a home area, turns
 * nine receive-area switches on or off, opens the system location, notification and do-not-disturb
 * pages, and downloads or deletes content files. Area and receive-area changes are stored through
 * PrefUtils, and the device token is sent again whenever one exists. A content download runs as a
 * chain: requestPdfDownloadUrl asks the web API for a zip URL, size and per-file update dates,
 * confirms with the user and checks the storage permission. downloadPdfZipAndUnArchive then
 * fetches the zip, and unpackZipFile unzips it on a single-thread executor and stores the dates. A
 * main-looper Handler brings worker results back to the UI, and onDestroy cancels the API call,
 * the download and executor work that are still running.
 */
package com.garbemex.ina.Fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.garbemex.ina.R;
import com.garbemex.ina.activities.AppBaseActivity;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.database.DownloadFileData;
import com.garbemex.ina.database.T_DownloadFileData;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.dialog.CustomProgressDialog;
import com.garbemex.ina.services.FirebaseInstanceIDService;
import com.garbemex.ina.utils.DeviceTokenUtils;
import com.garbemex.ina.utils.DownloadFileUtils;
import com.garbemex.ina.utils.FileUtils;
import com.garbemex.ina.utils.NetworkUtils;
import com.garbemex.ina.utils.PrefUtils;
import com.garbemex.ina.utils.ProgressUtils;
import com.garbemex.ina.utils.WebApiConnectUtils;
import com.garbemex.ina.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// 設定画面Fragment
public class SettingFragment extends PreferenceFragmentCompat
{
    private static final String NOTIFICATION_SETTINGS_INTENT_KEY_APP_UID = "app_uid";
    /**
     * Extra key that the API 33+ branch of the notification click handler adds next to
     * EXTRA_APP_PACKAGE.
     */
    private static final String NOTIFICATION_SETTINGS_INTENT_KEY_APP_PACKAGE = "app_package";

    /**
     * Assigned in onCreatePreferences, and every later use calls get(), so all listeners,
     * lifecycle methods and worker tasks depend on onCreatePreferences having run first.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Bound to the main looper so that the executor task can post its error dialog and progress
     * dismissal onto the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Single-thread executor created at the end of onCreatePreferences; unzip and delete tasks run
     * one after another, so a delete queued behind an unzip waits for it to finish.
     */
    private ExecutorService mExecutorService;
    /**
     * Kept in a field rather than a local because resultPermission resumes the download later,
     * after the permission prompt, using this URL.
     */
    private String mDownloadZipUrl = "";
    /**
     * Filled from the same API response and read on the worker thread by saveUpdateDates after the
     * zip has been unpacked.
     */
    private JSONObject mZipUpdateDates = null;

    /**
     * Held so that onDestroy can cancel a download that has not finished.
     */
    private DownloadFileUtils mZipFileDownload = null;
    private WebApiConnectUtils mWebApi = null;

    /**
     * Preference keys resolved from string resources; index i here pairs with index i in
     * mPreferenceReceiveAreas, so both lists must keep the same length and order.
     */
    private List<String> mReceiveAreaKeys = null;
    /**
     * PrefUtils storage keys for the receive-area switches; for example, index 0 pairs the
     * resource key setting_preference_key_receive_area_001 with the stored key
     * "setting_receive_area_001".
     */
    private List<String> mPreferenceReceiveAreas = Arrays.asList(
            "setting_receive_area_001",
            "setting_receive_area_002",
            "setting_receive_area_003",
            "setting_receive_area_004",
            "setting_receive_area_005",
            "setting_receive_area_006",
            "setting_receive_area_007",
            "setting_receive_area_008",
            "setting_receive_area_009"
    );

    /**
     * コンストラクタ
     */
    public SettingFragment()
    {

    }

    /**
     * Inflates the preference XML and wires every listener; the weak context and receive-area keys
     * are set before the listeners because those listeners read them, and the executor is created
     * last.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // 設定ファイル読み込み
        setPreferencesFromResource(R.xml.setting_prefs, rootKey);

        mWeakContext = new WeakReference<>(requireContext());
        mReceiveAreaKeys = Arrays.asList(
                requireContext().getResources().getString(R.string.setting_preference_key_receive_area_001),
                requireContext().getResources().getString(R.string.setting_preference_key_receive_area_002),
                requireContext().getResources().getString(R.string.setting_preference_key_receive_area_003),
                requireContext().getResources().getString(R.string.setting_preference_key_receive_area_004),
                requireContext().getResources().getString(R.string.setting_preference_key_receive_area_005),
                requireContext().getResources().getString(R.string.setting_preference_key_receive_area_006),
                requireContext().getResources().getString(R.string.setting_preference_key_receive_area_007),
                requireContext().getResources().getString(R.string.setting_preference_key_receive_area_008),
                requireContext().getResources().getString(R.string.setting_preference_key_receive_area_009)
        );

        // ------------------------------------------------
        // 地域
        ListPreference listPreference = (ListPreference)findPreference(requireContext().getResources().getString(R.string.setting_preference_key_your_area));
        // The area is stored as an int index under "setting_your_area"; the default -1 means
        // nothing has been saved, and in that case the ListPreference keeps its XML default.
        int savedAreaValueIndex = PrefUtils.getPrefInt("setting_your_area", -1, getActivity());
        if (savedAreaValueIndex >= 0)
        {
            listPreference.setValueIndex(savedAreaValueIndex);
        }
        listPreference.setOnPreferenceChangeListener(new  Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value)
            {
                // The title becomes the raw value string here, while onViewCreated later titles it
                // with the entry label at the saved index.
                String newValue = (String)value;
                ListPreference list = (ListPreference)preference;
                preference.setTitle(newValue);

                // findIndexOfValue gives the position of the chosen value, so picking the third
                // value stores 2; a value not found in the list would store -1, which reads back
                // as "nothing saved".
                PrefUtils.setPrefInt("setting_your_area", list.findIndexOfValue(newValue), mWeakContext.get());

                String token = FirebaseInstanceIDService.getDeviceToken(mWeakContext.get());
                // When no token exists the change is still accepted (true lets the ListPreference
                // persist it), but nothing is sent to the server.
                if (token == null || token.isEmpty() == true) return true;

                try
                {
                    // Sends the token again after the new area index has been stored, so the send
                    // happens after the preference write.
                    DeviceTokenUtils.sendUpdateDeviceToken(mWeakContext.get(), token);

                }
                catch (UnsupportedEncodingException e)
                {
                    // An encoding failure is only logged; the listener still returns true and the
                    // new area stays selected.
                    e.printStackTrace();
                }

                return true;
            }
        });

        // ------------------------------------------------
        // 位置情報へ
        findPreference(requireContext().getResources().getString(R.string.setting_preference_key_location)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK and EXCLUDE_FROM_RECENTS open the system page in its own task and keep
                // it out of the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);

                return true;
            }
        });

        // ------------------------------------------------
        // 通知へ
        findPreference(requireContext().getResources().getString(R.string.setting_preference_key_notification)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent();
                // On API 33 and later the app-level notification page is opened for this app's
                // package name; on older versions the page for the single channel named by the
                // notification_channel_id resource is opened with the fixed package string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, mWeakContext.get().getPackageName());
                    intent.putExtra(NOTIFICATION_SETTINGS_INTENT_KEY_APP_PACKAGE, "example.city.bousaiapp");
                }
                else
                {
                    intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, "example.city.bousaiapp");
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, getResources().getString(R.string.notification_channel_id));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);

                return true;
            }
        });

        // ------------------------------------------------
        // サイレントモード設定
        SwitchPreference switchPreference = (SwitchPreference)findPreference(requireContext().getResources().getString(R.string.setting_preference_key_notification_do_not_disturb));
        switchPreference.setOnPreferenceChangeListener(new  Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue)
            {
                // Turning the switch on shows a confirmation with the app name formatted into the
                // message, and turning it off shows a message pointing to the system page; either
                // way, OK opens the policy-access settings.
                Boolean bValue = (Boolean)newValue;

                String message;
                if (bValue == true)
                {
                    message = String.format(getString(R.string.dialog_message_confirmation_notification_policy_access), getString(R.string.app_name));
                }
                else
                {
                    message = getString(R.string.dialog_message_go_notification_policy_access);
                }

                CustomDialogFragment.showDialog(getActivity().getSupportFragmentManager(),
                        "",
                        message,
                        getString(R.string.dialog_button_positive_ok),
                        getString(R.string.dialog_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                // The result callback of doNotDisturbLauncher is empty; the switch
                                // is brought in line with the real grant state in onResume when
                                // the user comes back.
                                doNotDisturbLauncher.launch(intent);
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });

                // Returning false rejects the user's toggle, so the switch only shows what
                // onResume reads from NotificationManager, never the tapped value.
                return false;
            }
        });

        // ------------------------------------------------
        // 受信地域リスト
        for (String key : mReceiveAreaKeys)
        {
            Preference preference = findPreference(key);
            // All nine switches share one listener, which finds its storage key by matching
            // preference.getKey() against mReceiveAreaKeys.
            preference.setOnPreferenceChangeListener(mOnReceiveAreaPreferenceChangeListener);
        }

        // ------------------------------------------------
        // コンテンツデータダウンロード開始
        findPreference(requireContext().getResources().getString(R.string.setting_preference_key_data_start_download)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // First step of the download chain: API request, confirmation, permission check,
                // download and then unzip.
                requestPdfDownloadUrl();

                return true;
            }
        });

        // ------------------------------------------------
        // ダウンロードデータ削除
        findPreference(requireContext().getResources().getString(R.string.setting_preference_key_data_delete_data)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                CustomDialogFragment.showDialog(getActivity().getSupportFragmentManager(),
                        getString(R.string.dialog_title_check_delete_pdf_files),
                        getString(R.string.dialog_message_delete_pdf_files),
                        getString(R.string.dialog_button_positive),
                        getString(R.string.dialog_button_negative),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only when storage is writable are the files deleted and the rows
                                // for the current language removed; the rows are removed at once
                                // on this thread, while the file deletion runs later on the
                                // executor.
                                if (canWriteExternalStorage() == true)
                                {
                                    deleteDownloadFiles();

                                    T_DownloadFileData.getInstance().deleteDownloadFileDatasFromLanguage(
                                            mWeakContext.get(),
                                            AppConfig.GET_LANGUAGE_CODE(mWeakContext.get())
                                    );
                                }
                                else
                                {
                                    // Without write permission neither files nor database rows are
                                    // touched, and only this error dialog appears.
                                    CustomDialogFragment.showDialog(getActivity().getSupportFragmentManager(),
                                            getString(R.string.dialog_title_error),
                                            getString(R.string.dialog_message_unable_access_external_storage),
                                            getString(R.string.dialog_button_positive_ok),
                                            null,
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {

                                                }
                                            },
                                            null);
                                }
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });

                return true;
            }
        });

        // Created after all listeners are set; the download and delete paths both assume it
        // exists.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Fills summaries and titles from stored values once the view exists; it runs after
     * onCreatePreferences, so mWeakContext and mReceiveAreaKeys are already set.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // ------------------------------------------------
        // デバイスID
        findPreference(requireContext().getResources().getString(R.string.setting_preference_key_notification_user_id)).setSummary(
                PrefUtils.getPrefString("device_id", "", mWeakContext.get()));

        // ------------------------------------------------
        // バージョン情報
        Preference preference = findPreference(requireContext().getResources().getString(R.string.setting_preference_key_about_version));
        try
        {
            PackageManager packageManager = getActivity().getPackageManager();
            if (packageManager != null)
            {
                String versionName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    // API 33 added the PackageInfoFlags overload; older versions use the int
                    // overload with flags 0, and both read versionName.
                    PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.PackageInfoFlags.of(0));
                    versionName = packageInfo.versionName;
                }
                else
                {
                    PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                    versionName = packageInfo.versionName;
                }

                preference.setSummary(versionName);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package is not found, the summary keeps its XML value.
            e.printStackTrace();
        }

        // ------------------------------------------------
        // 地域
        Preference areaPreference = findPreference(requireContext().getResources().getString(R.string.setting_preference_key_your_area));
        if (areaPreference != null)
        {
            ListPreference list = (ListPreference)areaPreference;
            String defValue = mWeakContext.get().getResources().getString(R.string.setting_your_area_default_value);
            int savedAreaValueIndex = PrefUtils.getPrefInt("setting_your_area", -1, mWeakContext.get());
            if (savedAreaValueIndex >= 0)
            {
                // Uses the entry label at the saved index, so it relies on the stored index
                // staying within getEntries().
                String entry = list.getEntries()[savedAreaValueIndex].toString();
                areaPreference.setTitle(entry);
            }
            else
            {
                // With no saved index (-1), the title falls back to the
                // setting_your_area_default_value string.
                areaPreference.setTitle(defValue);
            }
        }

        // ------------------------------------------------
        // 受信地域
        for (int i = 0; i < mReceiveAreaKeys.size(); ++i)
        {
            String key = mReceiveAreaKeys.get(i);
            String preferenceKey = mPreferenceReceiveAreas.get(i);
            // Areas never stored default to true, so they start as receiving; updateReceiveArea
            // writes the value back, so every key holds an explicit value after the first display.
            Boolean receive = PrefUtils.getPrefBoolean(preferenceKey, true, mWeakContext.get());
            updateReceiveArea((SwitchPreference)findPreference(key), receive, preferenceKey);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // 割り込みマネージャから権限取得の状態を取得
        NotificationManager notificationManager = (NotificationManager)mWeakContext.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // サイレントモード設定
        SwitchPreference switchPreference = (SwitchPreference)findPreference(requireContext().getResources().getString(R.string.setting_preference_key_notification_do_not_disturb));
        // Runs on every resume, including the return from the policy-access page, so the switch
        // follows the real grant; with no NotificationManager the switch is unchecked.
        switchPreference.setChecked((notificationManager != null) ? notificationManager.isNotificationPolicyAccessGranted() : false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Unfinished network work is cancelled before super.onDestroy so that no listener calls
        // back into the destroyed fragment.
        if (mZipFileDownload != null && mZipFileDownload.isFinished() == false)
        {
            mZipFileDownload.cancel();
        }

        if (mWebApi != null && mWebApi.isFinished() == false)
        {
            mWebApi.cancel();
        }

        if (mExecutorService != null && mExecutorService.isTerminated() == false)
        {
            // shutdownNow interrupts a running unzip or delete task and drops queued ones.
            mExecutorService.shutdownNow();
        }

        super.onDestroy();
    }

    // 受信地域の項目更新
    private void updateReceiveArea(SwitchPreference switchPreference, Boolean receive, String key)
    {
        // Sets the switch and stores the same value, so the UI and PrefUtils agree after
        // onViewCreated.
        switchPreference.setChecked(receive);
        PrefUtils.setPrefBoolean(key, receive, mWeakContext.get());
    }

    /**
     * Shared by all receive-area switches; it maps the changed preference to its storage key by
     * list index and then sends the token again.
     */
    private Preference.OnPreferenceChangeListener mOnReceiveAreaPreferenceChangeListener = new  Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            for (int i = 0; i < mReceiveAreaKeys.size(); ++i)
            {
                String key = mReceiveAreaKeys.get(i);
                String preferenceKey = mPreferenceReceiveAreas.get(i);
                // Stops at the first key match; a preference whose key is not in mReceiveAreaKeys
                // stores nothing, but the token is still sent.
                if (preference.getKey().equals(key) == true)
                {
                    Boolean bValue = (Boolean) value;
                    PrefUtils.setPrefBoolean(preferenceKey, bValue, mWeakContext.get());
                    break;

                }
            }

            // デバイストークンをサーバー側へ登録
            String token = FirebaseInstanceIDService.getDeviceToken(mWeakContext.get());
            if (token == null || token.isEmpty() == true) return true;

            try
            {
                DeviceTokenUtils.sendUpdateDeviceToken(mWeakContext.get(), token);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // Returning true lets the SwitchPreference keep the toggled state, which matches the
            // value just stored.
            return true;
        }
    };

    // ダウンロードURLを取得する
    private void requestPdfDownloadUrl()
    {
        // ネットワーク接続確認
        if (NetworkUtils.isConnectionNow(getActivity()) == false)
        {
            // When offline, a positive answer calls this method again, so every retry re-checks
            // the connection and may show this dialog once more.
            CustomDialogFragment.showDialog(getActivity().getSupportFragmentManager(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.dialog_message_network_disconnect_and_reload),
                    getString(R.string.dialog_button_positive),
                    getString(R.string.dialog_button_negative),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestPdfDownloadUrl();
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });

            return;
        }

        // プログレスダイアログ表示
        if (getActivity() != null)
        {
            // Circle-style progress while waiting for the API; both the success and failure
            // callbacks dismiss it through the activity.
            ProgressUtils.getInstance().showProgressDialog(
                    getActivity().getSupportFragmentManager(),
                    getString(R.string.progress_message),
                    CustomProgressDialog.ePROGRESS_TYPE.PROGRESS_CIRCLE
            );
        }

        mWebApi = new WebApiConnectUtils(new WebApiConnectUtils.Listener()
        {
            @Override
            public void success(String result)
            {
                AppBaseActivity activity = (AppBaseActivity)getActivity();
                if (activity != null)
                {
                    // プログレスダイアログ解除
                    activity.sendProgressDialogDismissMessage();
                }

                // A null result ends the chain after the dismissal, with no dialog.
                if (result == null) return;

                try
                {
                    // The response must contain "url", "size" and "update_dates"; a missing key
                    // throws JSONException, which is only logged, so no confirmation appears.
                    JSONObject jObject = new JSONObject(result);
                    mDownloadZipUrl = jObject.getString("url");
                    long size = jObject.getLong("size");
                    mZipUpdateDates = jObject.getJSONObject("update_dates");

                    CustomDialogFragment.showDialog(getActivity().getSupportFragmentManager(),
                            getString(R.string.dialog_title_check_network),
                            String.format(getString(R.string.dialog_message_start_download), size / 1024 / 1024),
                            getString(R.string.dialog_button_positive),
                            getString(R.string.dialog_button_negative),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // When permission is still needed, checkStoragePermission
                                    // starts the request and returns false; the download then
                                    // starts in resultPermission instead of here. The update
                                    // dates are saved once the zip is unpacked.
                                    if (checkStoragePermission() == true)
                                    {
                                        // ダウンロード
                                        downloadPdfZipAndUnArchive(mDownloadZipUrl);
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            });

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void failed(String result)
            {
                AppBaseActivity activity = (AppBaseActivity)getActivity();
                if (activity != null)
                {
                    // プログレスダイアログ解除
                    activity.sendProgressDialogDismissMessage();
                }
            }
        });

        // APIへリクエスト
        String url = String.format(AppConfig.API_REQUEST_DOWNLOAD + "?langid=%s", getResources().getString(R.string.language));
        // The langid parameter comes from the language string resource; for a resource value "ja"
        // the request is API_REQUEST_DOWNLOAD followed by "?langid=ja".
        mWebApi.execute(url, true);
    }

    /**
     * PDF Zipをダウンロードする
     * @param url
     */
    private void downloadPdfZipAndUnArchive(String url)
    {
        // File is used only to take the last path segment of the URL, so a URL ending in
        // "/contents.zip" is saved as "contents.zip" in the app's external storage path.
        File file = new File(url);

        String savePath = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(getActivity(), file.getName());

        // プログレスダイアログ表示
        if (getActivity() != null)
        {
            // Bar-style progress this time, because the download reports percentages through the
            // progress callback.
            ProgressUtils.getInstance().showProgressDialog(
                    getActivity().getSupportFragmentManager(),
                    getString(R.string.progress_message_download),
                    CustomProgressDialog.ePROGRESS_TYPE.PROGRESS_BAR
            );
        }

        // Success hands the saved path to unpackZipFile, which keeps the dialog open; failure
        // dismisses it, and progress updates the bar.
        mZipFileDownload = new DownloadFileUtils(new DownloadFileUtils.Listener()
        {
            @Override
            public void success(String path)
            {
                // ZIP解凍処理へ移動
                unpackZipFile(path);
            }

            @Override
            public void failed(String path)
            {
                AppBaseActivity activity = (AppBaseActivity) getActivity();
                if (activity != null)
                {
                    // プログレスダイアログ解除
                    activity.sendProgressDialogDismissMessage();
                }
            }

            @Override
            public void progress(int progress)
            {
                ProgressUtils.getInstance().updateProgress(progress);
            }
        });
        // Downloads from url to savePath; the saved path comes back through the listener.
        mZipFileDownload.execute(url, savePath, true);
    }

    /**
     * ファイルを解凍する
     * @param zipFilePath
     */
    private void unpackZipFile(String zipFilePath)
    {
        // Reuses the open download dialog, switching it to circle style with the unzip message,
        // because unzipping reports no percentage.
        ProgressUtils.getInstance().updateCustomProgressType(CustomProgressDialog.ePROGRESS_TYPE.PROGRESS_CIRCLE);
        ProgressUtils.getInstance().updateMessage(getString(R.string.progress_message_unzip));

        // 別スレッド処理
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // If the downloaded zip is missing, nothing is extracted and no dates are
                    // saved; only the dismissal below runs.
                    if (FileUtils.exist(zipFilePath) == true)
                    {
                        // Extracts into the root external storage folder (empty file name); the
                        // update dates are saved and the zip removed only if this call returns
                        // without an IOException.
                        ZipUtils.openSaveZip(mWeakContext.get(), zipFilePath, AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(getActivity(), ""));

                        // 解凍できた時だけ更新日を保存（ローカルDBへ）
                        saveUpdateDates(mZipUpdateDates);

                        // ZIPファイルは削除
                        File fileZip = new File(zipFilePath);
                        fileZip.delete();
                    }
                }
                catch (IOException e)
                {
                    // An IOException skips the date save and zip deletion; the error dialog is
                    // posted to the main thread and skipped once the fragment has no activity.
                    e.printStackTrace();

                    // 解凍失敗をエラー表示
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The fragment may be detached by the time this runs on the main
                            // thread, so the dialog needs a live activity.
                            if (getActivity() == null) return;
                            CustomDialogFragment.showDialog(getActivity().getSupportFragmentManager(),
                                    getString(R.string.dialog_title_error),
                                    getString(R.string.dialog_message_unable_access_external_storage),
                                    getString(R.string.dialog_button_positive_ok),
                                    null,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                        }
                                    },
                                    null);
                        }
                    });
                }

                // The progress dialog is dismissed on the main thread through mHandler, and this
                // happens whether unzipping succeeded, failed, or the file was missing.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AppBaseActivity activity = (AppBaseActivity)getActivity();
                        if (activity != null)
                        {
                            activity.sendProgressDialogDismissMessage();
                        }
                    }
                });
            }
        });
    }

    // ダウンロードファイル群削除
    private void deleteDownloadFiles()
    {
        // Returns without doing anything when there is no activity or the activity reports that it
        // cannot write external storage.
        AppBaseActivity activity = (AppBaseActivity)getActivity();
        if (activity == null) return;

        if (activity.canWriteExternalStorage() == false) return;

        // Runs on the same single-thread executor as the unzip, so a deletion never overlaps an
        // extraction.
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                String path = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(mWeakContext.get(),"");
                File dir = new File(path);
                // listFiles returns null when the folder does not exist, and the check below
                // treats that as nothing to delete.
                File[] files = dir.listFiles();

                if (files != null && files.length > 0)
                {
                    for (File file : files)
                    {
                        // PDF、JSONのみ削除
                        String fileName = file.getName();
                        // Only the text after the last dot counts: "guide.pdf" and "data.json" are
                        // deleted, "README" is skipped, and the comparison is case-sensitive, so
                        // "guide.PDF" is kept.
                        int extensionIndex = fileName.lastIndexOf(".");
                        if (extensionIndex == -1)continue;

                        if ((fileName.substring(extensionIndex + 1).equals("json") == true) ||
                                (fileName.substring(extensionIndex + 1).equals("pdf") == true))
                        {
                            file.delete();
                        }
                    }
                }
            }
        });
    }

    // 更新日の保存
    private void saveUpdateDates(JSONObject jsonObject)
    {
        // Runs on the executor thread; existing rows for the current language are deleted first,
        // so the table afterwards holds exactly the dates from this download.
        Iterator<String> keys = jsonObject.keys();
        String curLanguageCode = AppConfig.GET_LANGUAGE_CODE(mWeakContext.get());
        T_DownloadFileData.getInstance().deleteDownloadFileDatasFromLanguage(mWeakContext.get(), curLanguageCode);

        List<DownloadFileData> downloadFiles = new ArrayList<DownloadFileData>();
        while (keys.hasNext() == true)
        {
            try
            {
                DownloadFileData downloadFileData = new DownloadFileData();
                // Each key of update_dates becomes one row, for example {"guide.pdf": d} becomes
                // fileName "guide.pdf", updateDate d and the current language code.
                downloadFileData.fileName = keys.next();
                downloadFileData.updateDate = jsonObject.getString(downloadFileData.fileName);
                downloadFileData.language = curLanguageCode;

                downloadFiles.add(downloadFileData);

            }
            catch (JSONException e)
            {
                // A key whose value cannot be read as a string is logged and left out, while the
                // other keys are still saved.
                e.printStackTrace();
            }

        }

        // Writes all collected rows at once, after the loop has finished.
        T_DownloadFileData.getInstance().setDownloadFileDatas(mWeakContext.get(), downloadFiles, curLanguageCode);
    }

    // ------------------------------------------------
    // 外部ストレージ書き込み権限設定
    // ------------------------------------------------
    // 権限要求
    private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // 割り込みマネージャ
    ActivityResultLauncher<Intent> doNotDisturbLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                // Left empty on purpose: the do-not-disturb switch is updated in onResume instead
                // of from this result.
                @Override
                public void onActivityResult(ActivityResult result)
                {
                }
            });

    // 外部ストレージへの書き込み権限
    ActivityResultLauncher<String> externalStoragePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>()
            {
                @Override
                public void onActivityResult(Boolean result)
                {
                    // Passes the grant result to resultPermission with the permission it belongs
                    // to.
                    resultPermission(result, WRITE_EXTERNAL_STORAGE_PERMISSION);
                }
            });

    // 権限取得結果
    private void resultPermission(Boolean result, String permission)
    {
        // Only the storage permission is handled; any other permission string falls through to
        // default and does nothing.
        switch (permission)
        {
            case WRITE_EXTERNAL_STORAGE_PERMISSION:
            {
                // When permission is granted, the download restarts with the URL stored from the
                // last API response.
                if (result == true)
                {
                    // 許可の場合、ダウンロードを再開
                    downloadPdfZipAndUnArchive(mDownloadZipUrl);
                }
                else
                {
                    // When permission is denied, only this error dialog appears and nothing is
                    // downloaded.
                    CustomDialogFragment.showDialog(getActivity().getSupportFragmentManager(),
                            getString(R.string.dialog_title_error),
                            getString(R.string.dialog_message_confirm_external_storage_permission),
                            getString(R.string.dialog_button_positive_ok),
                            null,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            },
                            null);
                }

                break;
            }

            default:
                break;
        }

    }

    // 書き込み権限取得済みかチェック（Android 9以下）
    private boolean canWriteExternalStorage()
    {
        // Returns true on Android Q and later without asking the system; only older versions check
        // the WRITE_EXTERNAL_STORAGE grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return true;
        }

        if (ActivityCompat.checkSelfPermission(mWeakContext.get(), WRITE_EXTERNAL_STORAGE_PERMISSION)
                == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }

        return false;
    }

    // パーミッションチェック
    private boolean checkStoragePermission()
    {
        // 権限チェック
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (ActivityCompat.checkSelfPermission(mWeakContext.get(), WRITE_EXTERNAL_STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED))
        {
            shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE_PERMISSION);

            // 権限を要求
            externalStoragePermissionLauncher.launch(WRITE_EXTERNAL_STORAGE_PERMISSION);
            // Reached only below Q without the grant; the caller gets false and must not start the
            // download itself.
            return false;
        }

        // True on Q and later or when the permission is already granted, so the caller can
        // download straight away.
        return true;
    }

}
