/*
 * Wraps platform calls that may be missing on older Android versions. callMethod and invokeMethod
 * first build candidate names of the form Class::method for the object's class, its interfaces and
 * its superclasses. The first name found in API_LEVEL_MAP decides whether the call goes ahead. The
 * method is then found by reflection, with boxed argument types turned into primitives, and
 * failures are logged rather than thrown. The remaining helpers set camera display orientation and
 * focus mode and check whether a class is present.
 */
package capsule;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapsuleApi {

	private static final String TAG = "CapsuleAPI";
	/**
	 * Maps Class::method names to the minimum SDK level they need; it is built once, when the
	 * class loads.
	 */
	public static final Map<String, Integer> API_LEVEL_MAP = createApiLevelMap();

	/**
	 * Only the first candidate found in the table decides. Names absent from the table are treated
	 * as available, so a missing table entry never blocks a call.
	 */
	public static boolean isApiAvailable(final String[] methodNameCandidates) {
		for (String candidate : methodNameCandidates) {
			if (API_LEVEL_MAP.containsKey(candidate)) {
				return Build.VERSION.SDK_INT >= API_LEVEL_MAP.get(candidate);
			}
		}

		Log.w(TAG, "Method " + Arrays.toString(methodNameCandidates) + " not found, return TRUE, please check the API level table.");
		return true;
	}

	public static void callMethod(final Object instance, final String method, final Object... args) {
		String[] methodNames = getMethodNameCandidates(instance, method);
		if(isApiAvailable(methodNames) ) {
			Method apiMethod = null;
			List<Class<?>> types = new ArrayList<Class<?>>();
			for (Object argument : args) {
				// Boxed arguments are mapped to primitive types so getMethod matches parameters
				// like int or boolean, as in invokeMethod.
				types.add(toPrimitiveType(argument.getClass()));
			}

			try {
				// getMethod needs the parameter types to match exactly and finds only public
				// methods; any exception from the lookup or the invocation is caught and logged.
				apiMethod = instance.getClass().getMethod(method, types.toArray(new Class<?>[types.size()]));
				apiMethod.invoke(instance, args);
			} catch (Exception e) {
				Log.w(TAG, "could not invoke method " + method + " of class " + instance.getClass().getCanonicalName());
			}

		} else {
			Log.i(TAG, "Method " + methodNames[0] + " not available in this android version");
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T invokeMethod(final Object instance, final String method, final Object... args) {
		T result = null;
		String[] methodNames = getMethodNameCandidates(instance, method);
		if(isApiAvailable(methodNames) ) {
			Method apiMethod = null;
			List<Class<?>> types = new ArrayList<Class<?>>();
			for (Object argument : args) {
				types.add(toPrimitiveType(argument.getClass()));
			}

			try {
				apiMethod = instance.getClass().getMethod(method, types.toArray(new Class<?>[types.size()]));
				// The cast is unchecked: a primitive return value comes back boxed, and a void
				// method or any failure leaves null.
				result = (T) apiMethod.invoke(instance, args);
			} catch (Exception e) {
				Log.w(TAG, "could not invoke method " + method + " of class " + instance.getClass().getCanonicalName());
			}

		} else {
			Log.i(TAG, "Method " + methodNames[0] + " not available in this android version");
		}
		return result;
	}

	/**
	 * Candidates come in a fixed order: the object's own class, then its directly declared
	 * interfaces, then each superclass up to but not including Object. Only simple names are used,
	 * so a subclass Sub of WebSettings gives Sub::m and then WebSettings::m.
	 */
	public static String[] getMethodNameCandidates(final Object instance, final String methodName) {
		List<String> candidates = new ArrayList<String>();
		candidates.add(instance.getClass().getSimpleName() + "::" + methodName); // original class

		Class<?>[] interfaces = instance.getClass().getInterfaces();
		for(Class<?> interf : interfaces) {
			candidates.add(interf.getSimpleName() + "::" + methodName);
		}

		Class<?> parent = instance.getClass();
		while( (parent = parent.getSuperclass()) != null && ! parent.equals(Object.class) ) {
			candidates.add(parent.getSimpleName() + "::" + methodName);
		}

		return candidates.toArray(new String[candidates.size()]);
	}

	/**
	 * Only the eight wrapper classes are converted; every other type, including Void, is returned
	 * unchanged.
	 */
	public static Class<?> toPrimitiveType(final Class<? extends Object> argumentType) {
		if(argumentType == Boolean.class) {
			return Boolean.TYPE;
		}else if(argumentType == Byte.class) {
			return Byte.TYPE;
		} else if(argumentType == Character.class) {
			return Character.TYPE;
		} else if(argumentType == Double.class) {
			return Double.TYPE;
		} else if(argumentType == Float.class) {
			return Float.TYPE;
		} else if(argumentType == Integer.class) {
			return Integer.TYPE;
		} else if(argumentType == Long.class) {
			return Long.TYPE;
		} else if(argumentType == Short.class) {
			return Short.TYPE;
		}
		return argumentType;
	}

	public static Map<String, Integer> createApiLevelMap() {
		final Map<String, Integer> result = new HashMap<String, Integer>();
		result.put("WebSettings::setMediaPlaybackRequiresUserGesture", Build.VERSION_CODES.JELLY_BEAN_MR1 );
		return result;
	}

	public static void setCameraDisplayOrientation(final Activity activity, final int cameraId, final Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		// An unknown rotation is logged and treated as 0 degrees.
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default:
				Log.w("Architect", "Don't know how to handle orientation " + rotation);
		}

		// Adding 360 keeps the value non-negative. For example, sensor 90 and rotation 270 give
		// (90 - 270 + 360) % 360 = 180. The front camera is mirrored, so it turns the other way.
		int result = (info.orientation - degrees + 360) % 360;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a sensor orientation of 270 and a rotation of 90 give (360 - 360 % 360) %
			// 360 = 0.
			result = (360 - (info.orientation + degrees) % 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * Try to enable continuous focussing - or autofocus as second choice
	 */
	public static void setContinuousFocus(final Camera.Parameters parameters) {
		// If neither mode is supported, the focus mode is left unchanged. The parameters take
		// effect only once the caller applies them to the camera.
		final List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
	}

	public static boolean isGlass() {
		try {
			// Returns true only if the named class can be loaded.
			Class.forName("com.google.android.glass.app.Card");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

}
