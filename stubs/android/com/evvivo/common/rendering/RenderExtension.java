package com.evvivo.common.rendering;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the AR SDK's render extension: the render-thread callbacks an extension receives.
 */
public interface RenderExtension {
    void useSeparatedRenderAndLogicUpdates();

    void onResume();

    void onPause();

    void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig);

    void onSurfaceChanged(GL10 gl10, int width, int height);

    void onDrawFrame(GL10 gl10);

    void onUpdate();
}
