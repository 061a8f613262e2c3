/*
 * Keeps a native sensor event handler for an architect view and passes compass accuracy changes on
 * to registered listeners. The constructor creates the native peer, a(listener) and b(listener)
 * add and remove listeners, and a() tears everything down. Every listener access synchronizes on
 * the instance.
 */
package com.evvivo.architect.services.sensors.internal;

import com.evvivo.architect.ArchitectView;

import java.util.HashSet;

public class ArchitectSensorEventHandler {

	/**
	 * Holds the handle to the native ArchitectSensorEventHandler.
	 */
	public final long b;
	public HashSet<ArchitectView.SensorAccuracyChangeListener> a = new HashSet<>();

	public ArchitectSensorEventHandler(long nativeArchitectViewHandle) {
		this.b = createNative(nativeArchitectViewHandle);
	}

	private native long createNative(long nativeArchitectViewHandle);

	private native void nativeDestroy(long nativeHandle);

	/**
	 * Clears listeners before destroying the native peer, and b still holds the destroyed handle
	 * afterwards.
	 */
	public synchronized void a() {
		a.clear();
		nativeDestroy(this.b);
	}

	public synchronized void a(ArchitectView.SensorAccuracyChangeListener listener) {
		a.add(listener);
	}

	public synchronized void b(ArchitectView.SensorAccuracyChangeListener listener) {
		a.remove(listener);
	}

	public synchronized void onCompassAccuracyChanged(int accuracy) {
		for (ArchitectView.SensorAccuracyChangeListener listener : a) {
			listener.onCompassAccuracyChanged(accuracy);
		}
	}

}
