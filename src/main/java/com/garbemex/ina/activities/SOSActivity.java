/*
 * Lets the user pick one of three preset SOS messages and share it, together with a map link to
 * the current position, through the system share chooser. The choice is stored in preferences
 * under "sos_select_message_index" as a string index, which selects the entry in both
 * sos_title_list and sos_message_list. onCreate asks for location permission and, when location
 * services are off, offers to open the location settings. The alert button requests a single
 * high-accuracy fix and shares whether that fix succeeds or fails. If location is off or cannot be
 * read, the settings dialog appears instead of sharing.
 */
package com.garbemex.ina.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.utils.PrefUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Locale;

public class SOSActivity extends AppBaseActivity {
    /**
     * Source of the one-off position fix in updateLocation; it is created in onCreate.
     */
    private FusedLocationProviderClient mLocationProviderClient;

    /**
     * Buttons and labels for the three messages, in index order 0 to 2; the selected pair gets the
     * highlight color and background.
     */
    Button mSelectMessageBtn1 = null;
    Button mSelectMessageBtn2 = null;
    Button mSelectMessageBtn3 = null;
    TextView mSelectMessageTextView1 = null;
    TextView mSelectMessageTextView2 = null;
    TextView mSelectMessageTextView3 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);
        initView();

        mLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        checkLocationPermission();

        // The positive button opens the system location settings as a new task kept out of
        // recents; the negative button only closes the dialog.
        if (!checkLocationMode()) {
            CustomDialogFragment.showDialog(getSupportFragmentManager(), "",
                    getString(R.string.dialog_message_location_off),
                    getString(R.string.dialog_button_positive),
                    getString(R.string.dialog_button_negative),
                    (dialog, which) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }, (dialog, which) -> {
                    });
        }
    }

    private void initView() {
        setNavigationTitle(getString(R.string.nav_title_sos));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.HELP);
        findViewById(R.id.navigation_back).setVisibility(View.VISIBLE);

        mSelectMessageBtn1 = findViewById(R.id.select_message_btn1);
        mSelectMessageBtn2 = findViewById(R.id.select_message_btn2);
        mSelectMessageBtn3 = findViewById(R.id.select_message_btn3);
        mSelectMessageTextView1 = findViewById(R.id.select_message_text1);
        mSelectMessageTextView2 = findViewById(R.id.select_message_text2);
        mSelectMessageTextView3 = findViewById(R.id.select_message_text3);

        // The default "0" preselects the first message until the user picks another; an index
        // outside 0 to 2 leaves every pair unhighlighted.
        String prefStrSelectedMsgIndex = PrefUtils.getPrefString("sos_select_message_index", "0", getApplication());
        int selectedMsgIndex = Integer.parseInt(prefStrSelectedMsgIndex);

        switch (selectedMsgIndex) {
            case 0:
                mSelectMessageTextView1.setTextColor(ContextCompat.getColor(getApplication(), R.color.help_me_select_message_color));
                mSelectMessageBtn1.setBackgroundResource(R.drawable.help_me_btn_style);
                break;
            case 1:
                mSelectMessageTextView2.setTextColor(ContextCompat.getColor(getApplication(), R.color.help_me_select_message_color));
                mSelectMessageBtn2.setBackgroundResource(R.drawable.help_me_btn_style);
                break;
            case 2:
                mSelectMessageTextView3.setTextColor(ContextCompat.getColor(getApplication(), R.color.help_me_select_message_color));
                mSelectMessageBtn3.setBackgroundResource(R.drawable.help_me_btn_style);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sharing needs location services on and canDoGetLocation true; otherwise the user is sent
     * toward the location settings and nothing is shared.
     */
    public void onClickSOSAlertButton(View view) {
        if (checkLocationMode() && canDoGetLocation()) {
            updateLocation();
        } else {
            CustomDialogFragment.showDialog(getSupportFragmentManager(), "",
                    getString(R.string.dialog_message_location_off),
                    getString(R.string.dialog_button_positive),
                    getString(R.string.dialog_button_negative),
                    (dialog, which) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }, (dialog, which) -> {
                    });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 戻る
                backAction();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Clears the highlight from all three pairs, then stores the tapped view's tag and highlights
     * the matching pair. The tag is stored as-is, and the same string later indexes the title and
     * message arrays.
     */
    public void onClickSelectMessage(View view) {
        mSelectMessageTextView1.setTextColor(ContextCompat.getColor(getApplication(), R.color.help_me_deselect_message_color));
        mSelectMessageTextView2.setTextColor(ContextCompat.getColor(getApplication(), R.color.help_me_deselect_message_color));
        mSelectMessageTextView3.setTextColor(ContextCompat.getColor(getApplication(), R.color.help_me_deselect_message_color));
        // A resource id of 0 removes the background.
        mSelectMessageBtn1.setBackgroundResource(0);
        mSelectMessageBtn2.setBackgroundResource(0);
        mSelectMessageBtn3.setBackgroundResource(0);

        PrefUtils.setPrefString("sos_select_message_index", view.getTag().toString(), getApplication());
        switch (Integer.parseInt(view.getTag().toString())) {
            case 0:
                mSelectMessageTextView1.setTextColor(ContextCompat.getColor(getApplication(), R.color.help_me_select_message_color));
                mSelectMessageBtn1.setBackgroundResource(R.drawable.help_me_btn_style);
                break;
            case 1:
                mSelectMessageTextView2.setTextColor(ContextCompat.getColor(getApplication(), R.color.help_me_select_message_color));
                mSelectMessageBtn2.setBackgroundResource(R.drawable.help_me_btn_style);
                break;
            case 2:
                mSelectMessageTextView3.setTextColor(ContextCompat.getColor(getApplication(), R.color.help_me_select_message_color));
                mSelectMessageBtn3.setBackgroundResource(R.drawable.help_me_btn_style);
                break;
        }
    }

    /**
     * 選択中のメッセージと現在地をシェアアプリ選択画面で共有する
     */
    private void openShareAppList(Location location) {
        StringBuilder message = new StringBuilder();

        String prefStrSelectedMsgIndex = PrefUtils.getPrefString("sos_select_message_index", "0", getApplication());
        int selectedMsgIndex = Integer.parseInt(prefStrSelectedMsgIndex);
        // The same index picks both the subject and the body, so the two arrays must list the
        // messages in the same order.
        String subject = getResources().getStringArray(R.array.sos_title_list)[selectedMsgIndex];
        message.append(getResources().getStringArray(R.array.sos_message_list)[selectedMsgIndex]).append("\n\n");
        if (location != null) {
            // Locale.JAPAN keeps a period as the decimal separator whatever the device locale, so
            // the URL stays valid; %f prints six decimals, so 35.6812 and 139.7671 become
            // q=35.681200,139.767100.
            message.append(String.format(Locale.JAPAN, "https://maps.google.com/maps?q=%f,%f",
                    location.getLatitude(), location.getLongitude())).append("\n\n");
        }

        // The chooser offers apps that accept text/plain, passing the subject and the message
        // body.
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this);
        builder.setChooserTitle(R.string.main_menu_config); // chooserに表示されるタイトル
        builder.setSubject(subject);
        builder.setText(message.toString());
        builder.setType("text/plain");
        builder.startChooser();
    }

    private void updateLocation() {
        // Requests a one-off high-accuracy fix. If it yields null or fails, the message is shared
        // without the map link.
        mLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY,
                null)
                .addOnSuccessListener(
                        location -> {
                            openShareAppList(location);
                        })
                .addOnFailureListener(e -> openShareAppList(null));
    }

    @Override
    protected void resultLocationServicePermissionOK() {
        // Only defers to the base class; a position is requested only when the alert button is
        // tapped.
        super.resultLocationServicePermissionOK();
    }
}
