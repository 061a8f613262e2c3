/*
 * Hosts an AR camera screen. onCreate closes any leftover dialog, builds a SimpleGeoArFragment
 * from the URL extra of the launching intent, swaps it into the fragment container, and then sets
 * up the navigation bar title, icon, colour and how-to button. The close button stays hidden until
 * the fragment's initialize listener fires. The navigation back button and the hardware back key
 * both go through backAction, which hides a visible how-to overlay first and finishes the activity
 * only when none is showing. On API 34 and later the open and close animations are registered once
 * in onCreate; older versions set the close animation right after finish.
 */
package com.garbemex.ina.evvivo;

import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garbemex.ina.Fragment.HowToFragment;
import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.dialog.CustomDialogFragment;

public class ARchitectUrlLauncherCamActivity extends AppCompatActivity {

    /**
     * Key under which the URL is read from the intent extras and then passed on in the fragment's
     * arguments bundle.
     */
    public static final String ARCHITECT_ACTIVITY_EXTRA_KEY_URL = "url2load";
    public static final String INTENT_TITLE = "title_intent";
    private String TAG = "ARchitectUrlLauncherCamActivity";

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // 残っているダイアログを閉じる
        FragmentManager manager = getSupportFragmentManager();
        // A dialog tagged "dialog_fragment" may still be attached to this activity's fragment
        // manager, so it is dismissed before the new layout is built.
        CustomDialogFragment dialog = (CustomDialogFragment) manager.findFragmentByTag( "dialog_fragment");
        if( dialog != null) {
            Log.d( TAG, "onCreate() called CustomDialogFragment dismiss worked");
            dialog.dismiss();
        }

        // requestWindowFeature must run before setContentView, because Android throws once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_camera);

        View defaultView = findViewById( R.id.mainFragementParent);
        defaultView.setBackgroundColor(Color.BLACK);

        SimpleGeoArFragment fragment = new SimpleGeoArFragment();

        Bundle bundle = new Bundle();
        // Callers must start this activity with extras: with none, getExtras() returns null and
        // this line throws a NullPointerException.
        bundle.putString( ARCHITECT_ACTIVITY_EXTRA_KEY_URL, getIntent().getExtras().getString(ARCHITECT_ACTIVITY_EXTRA_KEY_URL));
        fragment.setArguments( bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace( R.id.mainFragement, fragment);
        // The listener is registered before the commit, so it is in place by the time the fragment
        // starts. The success flag is not checked, so the close button is shown whether
        // initialization succeeded or failed.
        fragment.setInitializeListener(new SimpleArFragment.InitializeListener() {
            @Override
            public void onFinishedInitialize(boolean success) {
                View view = findViewById( R.id.navigation_close);
                view.setVisibility( View.VISIBLE);
            }
        });
        ft.commit();

        // Commit is asynchronous, so this line runs before the fragment is attached and the button
        // starts hidden until the listener above reveals it.
        View view = findViewById( R.id.navigation_close);
        view.setVisibility( View.INVISIBLE);

        TextView titleTextView = findViewById( R.id.navigation_title);
        if( titleTextView != null) {
            String title = getIntent().getStringExtra( INTENT_TITLE);
            // Only a missing or empty title falls back to the default string, and only then is the
            // view forced visible. A supplied title keeps the visibility set in the layout.
            if (TextUtils.isEmpty(title)) {
                titleTextView.setVisibility(View.VISIBLE);
                title = getString(R.string.nav_title_ar);
            }
            titleTextView.setText( title);
        }

        ImageView titleImageView = findViewById( R.id.navigation_image_icon);
        RelativeLayout titleBackgroundLayout = findViewById( R.id.navigation_background);
        if( titleImageView != null && titleBackgroundLayout != null) {
            // アイコン
            titleImageView.setVisibility( View.GONE);

            // 背景色
            titleBackgroundLayout.setBackgroundColor( ContextCompat.getColor( this, R.color.type_map));
        }

        // Unlike the title views, this one is not null-checked, so the layout must contain it.
        RelativeLayout howToLayout = findViewById( R.id.navigation_howto_layout);
        howToLayout.setVisibility( View.VISIBLE);

        // バージョンが新OSなら、画面遷移の設定を変更する
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On opening, the new screen slides in from the bottom while the screen below stays
            // still. Closing reverses this, and both use the base background colour.
            this.overrideActivityTransition(
                    OVERRIDE_TRANSITION_OPEN,
                    R.anim.activity_open_in_bottom,
                    R.anim.activity_not_move,
                    ContextCompat.getColor(this, R.color.base_background_color)
            );
            this.overrideActivityTransition(
                    OVERRIDE_TRANSITION_CLOSE,
                    R.anim.activity_not_move,
                    R.anim.activity_close_out_bottom,
                    ContextCompat.getColor(this, R.color.base_background_color)
            );
        }
    }

    /**
     * back button tapped
     * @param view
     */
    public void onClickNavigationBack(View view) {
        backAction();
    }

    /**
     * 使い方ボタン押下
     * @param view
     */
    public void onClickHowTo(View view) {
        // Toggles the how-to overlay. The first call creates it and adds it over the whole window;
        // later calls flip it between hidden and shown.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        HowToFragment howToFragment = (HowToFragment)fragmentManager.findFragmentByTag( "howto_fragment");
        if( howToFragment == null) {
            howToFragment = new HowToFragment();
            // The overlay's own click listener calls back into this method, so a tap inside the
            // overlay toggles it hidden again.
            howToFragment.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickHowTo( view);
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("url", AppConfig.CREATE_ASSETS_FILE_PATH(this, "guide_airtag.html"));
            bundle.putInt("back_button_color", ContextCompat.getColor( this, R.color.type_map));
            howToFragment.setArguments(bundle);
            // Fragmentをaddする際、contentをコンテナとしてわたす。
            ViewGroup contentView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
            // The window's content root is used as the container so the overlay covers the
            // navigation bar and the AR view.
            int layoutID = contentView.getId();
            ft.add(layoutID, howToFragment, "howto_fragment");
            ft.commit();
        } else {
            if( howToFragment.isVisible()) {
                ft.hide(howToFragment);
            } else {
                ft.show( howToFragment);
            }
            ft.commit();
        }
    }

    /**
     * hide the how-to fragment if visible, otherwise finish the activity
     */
    public void backAction() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        HowToFragment howToFragment = (HowToFragment)fragmentManager.findFragmentByTag( "howto_fragment");
        if( howToFragment != null && howToFragment.isVisible()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide( howToFragment);
            ft.commit();
        } else {
            finish();
            // On API 34 and later the close transition registered in onCreate applies; below that
            // the animation has to be set right after finish.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.activity_not_move, R.anim.activity_close_out_bottom);
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event ) {
        // Returning true consumes the key, so the default back handling does not also finish the
        // activity while the overlay is being hidden.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
