package com.evvivo.common.camera;

/**
 * Stand-in for the AR SDK's camera settings: the values SimpleArFragment picks.
 */
public class CameraSettings {
    public enum CameraPosition { BACK }

    public enum CameraResolution { AUTO }

    public enum CameraFocusMode { CONTINUOUS }
}
