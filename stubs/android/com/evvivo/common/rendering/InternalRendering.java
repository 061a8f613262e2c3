package com.evvivo.common.rendering;

/**
 * Stand-in for the AR SDK's rendering hook, which RenderingDispatcher implements.
 */
public interface InternalRendering {
    void onRenderingApiInstanceCreated(RenderSettings.RenderingAPI internalRenderingApiUsed);

    RenderExtension provideRenderExtension();
}
