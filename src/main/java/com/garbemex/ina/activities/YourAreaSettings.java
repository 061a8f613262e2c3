/*
 * Lets the user choose an area from a resource list. Each choice is saved to preferences at once
 * and the device token is sent again. The back key is disabled. The settings button records that
 * this screen was visited and replaces the whole task with the notification settings screen that
 * fits the OS version.
 */
package com.garbemex.ina.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.services.FirebaseInstanceIDService;
import com.garbemex.ina.utils.DeviceTokenUtils;
import com.garbemex.ina.utils.PrefUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class YourAreaSettings extends AppBaseActivity {
    // Weak参照
    private WeakReference<Context> mWeakContext;
    /**
     * Starts at -1 each time the screen is created, so the dialog first shows no item checked.
     */
    private int mSelectIndex = -1;
    /**
     * Kept invisible, but holding its layout space, until the user picks an area.
     */
    private Button mDecideButton = null;
    private Button mSelectYourAreaButton = null;
    // 生成
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_area_settings);

        mWeakContext = new WeakReference<Context>(this);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // クリア処理
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is neither handled nor passed to super, and onBackPressed is empty, so back
        // does not leave this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    // #region: event
    @Override
    public void onBackPressed() {
    }

    /**
     * A pick updates the index, shows the decide button, relabels the area button, saves the
     * preference and sends the token again before closing the dialog. The positive slot carries
     * the cancel label and only closes.
     */
    public void onClickYourArea(View v) {
        String[] listItems = getResources().getStringArray(R.array.setting_your_area_list);

        AlertDialog.Builder builder = new AlertDialog.Builder(mWeakContext.get());
        builder.setTitle(getResources().getString(R.string.setting_your_area_title))
                .setSingleChoiceItems(listItems, mSelectIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectIndex = which;

                        if (mDecideButton != null) {
                            mDecideButton.setVisibility(View.VISIBLE);
                        }
                        if (mSelectYourAreaButton != null) {
                            mSelectYourAreaButton.setText(listItems[which]);
                        }
                        // Saved on every pick, not when the decide button is pressed.
                        PrefUtils.setPrefInt("setting_your_area", mSelectIndex, mWeakContext.get());
                        String sToken = FirebaseInstanceIDService.getDeviceToken(mWeakContext.get());
                        // Without a stored token nothing is sent; an encoding failure is only
                        // printed.
                        if (sToken != null && !sToken.isEmpty()) {
                            try {
                                DeviceTokenUtils.sendUpdateDeviceToken(mWeakContext.get(), sToken);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        dialog.dismiss();
                    }
                }).setPositiveButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    public void onClickSetting(View v) {
        PrefUtils.setPrefString("your_area_access", Boolean.TRUE.toString(), getApplication());

        // アプリ設定の別画面に遷移
        Intent intent = new Intent();
        // Below API 33 the critical-notification screen opens, and from API 33 the general
        // notification screen.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            // API 33(Android 13)より古いAndroid OSのバージョン
            intent.setClass(this, CriticalNotificationSettings.class);
        } else {
            // API 33(Android 13)以降
            intent.setClass(this, NotificationSettings.class);
        }
        // NEW_TASK with CLEAR_TASK removes this screen and its back stack, so the user cannot
        // return here with back.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // #endregion

    private void initView() {
        // Navigation View Set
        setNavigationTitle(getString(R.string.nav_title_ya));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.ABOUT);

        // Both lookups are null-checked wherever used, so a layout without these ids still works.
        mDecideButton = findViewById(R.id.ya_decide_button);
        if (mDecideButton != null) {
            mDecideButton.setVisibility(View.INVISIBLE);
        }
        mSelectYourAreaButton = findViewById(R.id.ya_set_area_button);
    }
}
