/*
 * Settings screen whose navigation bar is set up inside its setContentView override, so any layout
 * it loads gets the back button, the config title and the config icon. onClickHowTo toggles a help
 * guide, loaded from the app's assets, over the whole content area.
 */
package com.garbemex.ina.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garbemex.ina.Fragment.HowToFragment;
import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;

/**
 * 設定画面Activity
 */
public class SettingActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        findViewById(R.id.navigation_back).setVisibility(View.VISIBLE);

        setNavigationTitle(getResources().getString(R.string.nav_title_config));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.CONFIG);
    }

    /**
     * Null or empty titles are ignored, and the title view is made visible only when it exists.
     */
    @Override
    public void setNavigationTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = findViewById(R.id.navigation_title);
            if (titleView != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        }
    }

    @Override
    public void onClickHowTo(View view){
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // The fragment is created only once; later taps find it by tag and just hide or show it.
        HowToFragment fragment = (HowToFragment)manager.findFragmentByTag("howto_fragment");
        if (fragment == null) {
            fragment = new HowToFragment();
            // Clicks the fragment reports come back here, and since the fragment is then visible,
            // they hide it.
            fragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHowTo(v);
                }
            });

            Bundle bundle = new Bundle();
            bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_setting_android.html"));
            int color = ContextCompat.getColor(this, R.color.type_config);
            bundle.putInt("back_button_color", color);
            fragment.setArguments(bundle);

            // Added to android.R.id.content so the guide covers the entire layout rather than a
            // single view.
            ViewGroup root = getWindow().getDecorView().findViewById(android.R.id.content);
            transaction.add(root.getId(), fragment, "howto_fragment");
            transaction.commit();
        } else {
            if (fragment.isVisible()) {
                transaction.hide(fragment);
            } else {
                transaction.show(fragment);
            }
            transaction.commit();
        }
    }

    private void initViews() {
    }
}
