/*
 * Hosts an ArchitectView in a fragment. On view creation it configures the back camera, creates
 * the view, registers a world-loaded listener and loads the URL-decoded experience named by the
 * "url2load" argument, then forwards resume, pause and destroy to the view. Load success or
 * failure reaches an optional InitializeListener through the world-loaded callbacks, so a listener
 * set after those callbacks fire misses the result.
 */
package com.garbemex.ina.evvivo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garbemex.ina.R;
import com.evvivo.architect.ArchitectStartupConfiguration;
import com.evvivo.architect.ArchitectView;
import com.evvivo.common.camera.CameraSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SimpleArFragment extends Fragment {

    /**
     * Receives true when the world loads and false when it fails, from the callbacks built in
     * getArchitectWorldLoadedListener.
     */
    public interface InitializeListener {
        void onFinishedInitialize(boolean success);
    }
    protected InitializeListener mInitializeListener = null;
    public void setInitializeListener(InitializeListener initializeListener) {
        this.mInitializeListener = initializeListener;
    }
    protected ArchitectView architectView;
    /**
     * 50 * 1000 = 50000 meters.
     */
    public static final int CULLING_DISTANCE_DEFAULT_METERS = 50 * 1000;
    protected ArchitectView.ArchitectWorldLoadedListener worldLoadedListener;

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
        return inflater.inflate(R.layout.sample_cam, container, false);
    }
    @Override
        public void onViewCreated( final View view, final Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        this.architectView = view.findViewById(R.id.architectView);

        final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
        config.setLicenseKey(EvvivoSDKConstants.EVVIVO_SDK_KEY);
        config.setCameraPosition( CameraSettings.CameraPosition.BACK );
        config.setCameraResolution( CameraSettings.CameraResolution.AUTO);
        config.setCameraFocusMode( CameraSettings.CameraFocusMode.CONTINUOUS);
        config.setCamera2Enabled(false);

        // Creates the view with the configuration, then post-creates it, before any listener
        // registration or load call.
        this.architectView.onCreate( config );
        this.architectView.onPostCreate();

        // A subclass that overrides this to return null skips registration, so mInitializeListener
        // is then never notified.
        this.worldLoadedListener = getArchitectWorldLoadedListener();
        if( this.worldLoadedListener != null ) {
            this.architectView.registerWorldLoadedListener(this.worldLoadedListener);
        }
        // load the AR experience from the url passed in the arguments
        String toLoad = "";
        // Expects a percent-encoded address under "url2load", e.g. "a%2Fb.html" decodes to
        // "a/b.html". On a decoding failure the trace is printed and load still runs with the
        // initial value.
        try {
            toLoad = URLDecoder.decode(getArguments().getString("url2load"), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            this.architectView.load(toLoad);
            // Runs only after load returns without an IOException, and resets the distance only
            // when it differs from 50000 meters.
            if ( this.architectView.getCullingDistance() != CULLING_DISTANCE_DEFAULT_METERS )
            {
                this.architectView.setCullingDistance(CULLING_DISTANCE_DEFAULT_METERS);
            }
        } catch (IOException e) {
            // On an IOException the culling step is skipped and only a short toast is shown, and
            // mInitializeListener is not notified on this path.
            Toast.makeText(getContext(), "error_loading_ar_experience", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    @Override
        public void onResume(){
    super.onResume();
    this.architectView.onResume();
    }

    @Override
        public void onPause(){
    super.onPause();
    this.architectView.onPause();
    }

    @Override
        public void onDestroy(){
    super.onDestroy();
    // Teardown happens in onDestroy rather than onDestroyView, so the ArchitectView is kept until
    // the fragment itself is destroyed.
    this.architectView.clearCache();
    this.architectView.onDestroy();
    }

    /**
     * Builds a new anonymous listener on each call, and it is public so subclasses can supply
     * their own.
     */
    public ArchitectView.ArchitectWorldLoadedListener getArchitectWorldLoadedListener() {
        return new ArchitectView.ArchitectWorldLoadedListener() {
            @Override
            public void worldWasLoaded(final String url) {
                if (SimpleArFragment.this.mInitializeListener != null) {
                    SimpleArFragment.this.mInitializeListener.onFinishedInitialize(true);
                }
            }

            @Override
            public void worldLoadFailed(int errorCode, String description, final String failingUrl) {
                // Shows a generic toast before reporting false, and errorCode, description and
                // failingUrl are not used.
                Toast.makeText(getActivity(), "error", Toast.LENGTH_LONG).show();
                if (SimpleArFragment.this.mInitializeListener != null) {
                    SimpleArFragment.this.mInitializeListener.onFinishedInitialize(false);
                }
            }
        };
    }
}
