/*
 * Device features, each with a code; MissingFeature gives 1000.
 */
package device;

public enum DeviceFeature {
	MissingFeature;

	public static final String SUPPORT_PACKAGE_NAME = "com.evvivo.device_support.android";

	private DeviceFeature() {
	}

	public final int getCode() {
		return ordinal() + 1000;
	}
}
