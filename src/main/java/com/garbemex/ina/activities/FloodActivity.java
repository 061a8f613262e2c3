/*
 * Shows a camera preview with a water overlay and a human image, and moves the water to the flood
 * depth returned by a web API for the device's current location. Fused location updates call
 * locationMatch, which sends one request at a time guarded by isGetting. The JSON reply then goes
 * through mHandler to calcMeter, which converts metres to pixels and sets waterPos. Accelerometer
 * and magnetic readings give the pitch, kept in motionAdjust, which shifts both overlays together.
 * The overlays are placed from waterPos, humanPos and motionAdjust through the synchronized update
 * methods. onDestroy stops location, sensor and pending web work.
 */
package com.garbemex.ina.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.dialog.CustomProgressDialog;
import com.garbemex.ina.extensions.CustomLifeCycleOwner;
import com.garbemex.ina.models.VideoCaptureModel;
import com.garbemex.ina.utils.ProgressUtils;
import com.garbemex.ina.utils.WebApiConnectUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FloodActivity extends AppBaseActivity {

    private static final String TAG = FloodActivity.class.getSimpleName();
    private static final int DIMENSION = 3; //xyz
    /**
     * A 4x4 rotation matrix, one of the two sizes that getRotationMatrix accepts.
     */
    private static final int MATRIX_SIZE = 16;
    private SensorManager mSensorManager;
    /**
     * The latest reading from each sensor is cloned, because the event's values array is owned by
     * the framework and may be reused.
     */
    private float[] mAccelerometerValues;
    private float[] mMagneticValues;
    /**
     * Pixels of vertical shift per whole degree of pitch.
     */
    static final int FVC_MOTION_TO_PIXEL = 2;
    /**
     * Passed to the location request as the desired interval, 10 s. The second constant is its
     * minimum update interval, 30 s.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 30000;
    private FusedLocationProviderClient mLocationProviderClient;
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            // Results that arrive after finish() has been called are ignored. Only the most recent
            // location in a batch is used.
            if (!FloodActivity.this.isFinishing()) {
                locationMatch(locationResult.getLastLocation());
            }
        }
    };
    private PreviewView mPreviewView = null;
    /**
     * Driven by hand from onStart, onResume and onPause, and handed to the capture model as its
     * lifecycle.
     */
    private CustomLifeCycleOwner mCustomLifeCycleOwner = new CustomLifeCycleOwner();
    private VideoCaptureModel mCaptureModel = null;
    /**
     * Y positions in pixels before tilt is applied. They stay 0 until the root view has been laid
     * out.
     */
    private int waterPos = 0;
    private int humanPos = 0;
    /**
     * The tilt offset in pixels, subtracted from both Y positions so the two overlays move
     * together.
     */
    private double motionAdjust = 0;
    /**
     * Set while a depth request is in progress, so that later location updates are dropped.
     */
    private boolean isGetting = false;
    /**
     * Kept so that onDestroy can cancel a request that has not finished.
     */
    private WebApiConnectUtils mWebApi = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_flood);

        initView();
        initSensor();
        initCamera();
        initLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCustomLifeCycleOwner.onStart();

        // The camera is set up on every start, after the lifecycle owner has been moved to
        // started.
        startCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCustomLifeCycleOwner.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCustomLifeCycleOwner.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationProviderClient != null) {
            mLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        if (mWebApi != null && !mWebApi.isFinished()) {
            mWebApi.cancel();
        }
    }

    private void initView() {
        ImageView imageView = findViewById(R.id.animation_wave_view);
        // The cast needs the ImageView's drawable to be an AnimationDrawable; any other drawable
        // throws here.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();
        // Posting waits until the views have sizes. For example, a root of 2000 px and a human
        // image of 616 px give humanPos 1334 and waterPos 1950, so the feet and the water top both
        // sit 50 px above the bottom.
        findViewById(R.id.root_view).post(new Runnable() {
            @Override
            public void run() {
                int viewHeight  = findViewById(R.id.root_view).getHeight();
                int humanHeight = findViewById(R.id.human_imageview).getHeight();
                humanPos = viewHeight - humanHeight - 50;
                waterPos = viewHeight - 50;
                updateWaterPos();
                updateHumanPos();
            }
        });

        setNavigationTitle(getString(R.string.nav_title_hazard_sinsui));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.AR);
        View backButton = findViewById(R.id.navigation_back);
        backButton.setVisibility(View.VISIBLE);

        TextView textView = findViewById(R.id.flood_description_text);
        String msg = String.format(getString(R.string.hazard_sinsui_description), getString(R.string.city_name));
        textView.setText(String.format("%s", msg));
    }

    private void initSensor() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The listener is registered only when a gyroscope is listed, but the gyroscope itself is
        // not registered. The magnetic and accelerometer sensors are registered at UI rate.
        List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        if (sensorList.size() > 0) {
            Sensor sSensor = sensorList.get(0);
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Maps an angle in radians to whole degrees in 0 to 359 by adding 360 to negative values. For
     * example, -π/2 gives -90 + 360 = 270.
     */
    private int radianToDegrees(float rad) {
        double deg;
        if (rad >= 0) {
            deg = Math.toDegrees(rad);
        } else {
            deg = Math.toDegrees(rad) + 360.0;
        }
        return (int) Math.floor(deg);
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events from other sensor types return without recomputing the positions.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mMagneticValues = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    mAccelerometerValues = event.values.clone();
                    break;
                default:
                    return;
            }

            // Orientation needs both readings, so nothing moves until each sensor has reported at
            // least once.
            if (mMagneticValues != null && mAccelerometerValues != null) {
                float[] inR = new float[MATRIX_SIZE];
                float[] outR = new float[MATRIX_SIZE];
                float[] I = new float[MATRIX_SIZE];
                float[] orientation = new float[DIMENSION];
                SensorManager.getRotationMatrix(inR, I, mAccelerometerValues,
                        mMagneticValues);
                // Remapping Y to Z suits a device held upright with the camera facing outward.
                // After the remap, orientation[1] is the pitch in radians.
                SensorManager.remapCoordinateSystem(inR,
                        SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
                SensorManager.getOrientation(outR, orientation);
                // The pitch is cut to whole degrees before scaling. For example, -10.7° becomes
                // -10, which gives a motionAdjust of -20 and moves both views 20 px down.
                motionAdjust = FVC_MOTION_TO_PIXEL * (int) Math.toDegrees(orientation[1]);

                updateWaterPos();
                updateHumanPos();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Called from sensor events, the layout post and calcMeter. Both update methods lock on the
     * activity.
     */
    private synchronized void updateWaterPos() {
        int currentPos = waterPos;
        // A negative position is stored as 0, and one below the root bottom as height minus 50;
        // the view is placed from the clamped value.
        if (currentPos < 0) {
            waterPos = 0;
        } else if (findViewById(R.id.root_view).getHeight() < currentPos){
            waterPos = findViewById(R.id.root_view).getHeight() - 50;
        }

        View waterView = findViewById(R.id.water_view);
        // Tilt is applied after clamping. For example, waterPos 1950 with motionAdjust -20 gives a
        // Y of 1970.
        waterView.setY((int) (waterPos - motionAdjust));
    }

    private synchronized void updateHumanPos() {
        View humanView = findViewById(R.id.human_imageview);
        humanView.setY((int)(humanPos - motionAdjust));
    }

    private void initCamera() {
        mCaptureModel = new VideoCaptureModel();
        mPreviewView = findViewById(R.id.preview_view);
    }

    private void startCamera() {
        if (mCaptureModel != null) {
            mCaptureModel.setup(this, mCustomLifeCycleOwner, mPreviewView);
        }
    }

    public void initLocation() {

        // When checkLocationMode() fails, no updates are requested. The dialog's OK button
        // dismisses the progress dialog through mHandler and calls backAction().
        if (!checkLocationMode()) {
            String msg = getString(R.string.dialog_message_confirm_location_and_camera_permission);
            CustomDialogFragment.showDialog(
                    getSupportFragmentManager(),
                    getString(R.string.dialog_title_error),
                    msg,
                    getString(R.string.dialog_button_positive_ok),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendProgressDialogDismissMessage();
                                    backAction();
                                }
                            });
                        }
                    }, null);
        } else {
            // This progress dialog stays up until the first depth request ends or the network
            // check fails.
            ProgressUtils.getInstance().showProgressDialog(
                    getSupportFragmentManager(),
                    getString(R.string.progress_message),
                    CustomProgressDialog.ePROGRESS_TYPE.PROGRESS_CIRCLE, true);

            mLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

            // Asks for high accuracy without waiting for an accurate fix, and reports only after a
            // move of at least 1 m.
            LocationRequest.Builder builder = new LocationRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS);
            builder.setMinUpdateIntervalMillis(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            builder.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
            builder.setWaitForAccurateLocation(false);
            builder.setMinUpdateDistanceMeters(1.0f);

            LocationRequest locationRequest = builder.build();
            // Callbacks are delivered on the main looper.
            mLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
        }
    }

    /**
     * Sends a depth request for one location. A result code of 0 places the water, 1 shows a
     * no-hit message, and any other value offers a retry. Success and failure both clear
     * isGetting.
     */
    private synchronized void locationMatch(Location location) {
        // Only one depth request runs at a time; every path that ends a request must set isGetting
        // back to false or updates stop.
        if (isGetting) { return; }
        isGetting = true;

        if (isNetWorkCheck()) {
            mWebApi = new WebApiConnectUtils(new WebApiConnectUtils.Listener() {
                @Override
                public void success(String message) {
                    if (message != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            // Both keys are read before the result code is checked, so a reply
                            // without "depth" throws here even when the result is 1. It is then
                            // caught, and the flag is still cleared below.
                            int result = jsonObject.getInt("result");
                            double depth = jsonObject.getDouble("depth");

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    switch (result) {
                                        case 0:
                                            ((TextView) findViewById(R.id.flood_meter_textview)).setText(String.format(Locale.JAPAN, "%.1fM", depth));
                                            calcMeter(depth);
                                            break;
                                        case 1:
                                            ((TextView) findViewById(R.id.flood_meter_textview)).setText(getString(R.string.hazard_location_nohit));
                                            break;
                                        default:
                                            showRetryDialog(location);
                                            break;
                                    }
                                }
                            });
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }

                    // Reached also for a null message or bad JSON, so the next location update can
                    // start a new request.
                    sendProgressDialogDismissMessage();
                    isGetting = false;
                }

                @Override
                public void failed(String errorMessage) {
                    sendProgressDialogDismissMessage();
                    isGetting = false;
                }
            });

            // The coordinates use %f's six decimals, for example
            // "?latitude=35.000000&longitude=139.000000", appended to the configured API address.
            String url = String.format("%s%s", AppConfig.API_REQUEST_GET_DEPTH_VALUE, String.format(Locale.JAPAN, "?latitude=%f&longitude=%f", location.getLatitude(), location.getLongitude()));

            mWebApi.execute(url);
        } else {
            // With no network, isGetting stays true, so location updates are ignored until the
            // user picks retry.
            sendProgressDialogDismissMessage();
            CustomDialogFragment.showDialog(
                    getSupportFragmentManager(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.dialog_message_network_disconnect_and_reload),
                    getString(R.string.dialog_button_positive),
                    getString(R.string.dialog_button_negative),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is cleared before the call; otherwise the guard would
                            // return at once.
                            isGetting = false;
                            ProgressUtils.getInstance().showProgressDialog(
                                    getSupportFragmentManager(),
                                    getString(R.string.progress_message));

                            locationMatch(location);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The "intent_modal_flag" extra decides whether cancelling finishes
                            // this activity or goes through backAction().
                            if (getIntent().getBooleanExtra("intent_modal_flag", false)) {
                                finish();
                            } else {
                                backAction();
                            }
                        }
                    });
        }
    }

    /**
     * Offered when the API returns a result code other than 0 or 1. Retry shows progress again and
     * requests the same location, not a newer one.
     */
    private void showRetryDialog(final Location location) {
        CustomDialogFragment.showDialog(
                getSupportFragmentManager(),
                getString(R.string.dialog_title_error),
                getString(R.string.dialog_message_faild_load_and_reload),
                getString(R.string.dialog_button_positive),
                getString(R.string.dialog_button_negative),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressUtils.getInstance().showProgressDialog(
                                getSupportFragmentManager(),
                                getString(R.string.progress_message));

                        locationMatch(location);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getIntent().getBooleanExtra("intent_modal_flag", false)) {
                            finish();
                        } else {
                            backAction();
                        }
                    }
                });
    }

    private void calcMeter(double depth) {
        double pixelsPerCm;
        double meter = depth;
        // depthのメーター項目と、高さ（ピクセル）、imageview高さ+water高さの整合性を取る
        int humanHeight = findViewById(R.id.human_imageview).getHeight();
        // Converts depth in metres to pixels using the human image height. With a height of 616
        // px, pixelsPerCm is about 2.0, so 1.5 m gives 1.5 × 200 = 300 px above the bottom margin.
        pixelsPerCm = humanHeight / 308.06451612903226;
        meter = meter * (pixelsPerCm * 100);

        // The water top is raised from the bottom margin by the depth in pixels. With a 2000 px
        // root and 300 px of depth, waterPos becomes 2000 − 50 − 300 = 1650, which is then clamped
        // and shifted by tilt.
        waterPos = (int)(findViewById(R.id.root_view).getHeight() - 50 - meter);
        updateWaterPos();
    }
}
