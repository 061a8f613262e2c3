package com.evvivo.common.rendering;

/**
 * Stand-in for the AR SDK's render settings: the rendering API an instance was created with.
 */
public class RenderSettings {
    public enum RenderingAPI { OPENGL_ES_2, OPENGL_ES_3 }
}
