package com.evvivo.architect;

import com.evvivo.common.camera.CameraSettings;

/**
 * Stand-in for the AR engine's startup configuration: holds what SimpleArFragment sets.
 */
public class ArchitectStartupConfiguration {
    private String licenseKey;
    private CameraSettings.CameraPosition cameraPosition;
    private CameraSettings.CameraResolution cameraResolution;
    private CameraSettings.CameraFocusMode cameraFocusMode;
    private boolean camera2Enabled;

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public void setCameraResolution(CameraSettings.CameraResolution cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    public void setCameraFocusMode(CameraSettings.CameraFocusMode cameraFocusMode) {
        this.cameraFocusMode = cameraFocusMode;
    }

    public void setCamera2Enabled(boolean camera2Enabled) {
        this.camera2Enabled = camera2Enabled;
    }
}
