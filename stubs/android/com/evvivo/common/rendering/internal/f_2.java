package com.evvivo.common.rendering.internal;

/**
 * Stand-in for the AR SDK's frame listener that RenderingDispatcher calls on the render thread.
 */
public interface f_2 {
    /** The surface was created. */
    void b();

    /** The surface changed size. */
    void a(int width, int height);

    /** A frame is drawn. */
    void a();

    /** The logic update of a frame. */
    void onUpdate();
}
