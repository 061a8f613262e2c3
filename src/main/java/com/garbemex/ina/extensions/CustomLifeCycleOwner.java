/*
 * Gives non-UI code a lifecycle that it drives by hand. It starts in CREATED; onStart moves it to
 * STARTED and onResume straight to RESUMED. onPause sends ON_STOP, which brings the registry back
 * down to CREATED and notifies observers on the way. No call ever reaches DESTROYED.
 */
package com.garbemex.ina.extensions;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class CustomLifeCycleOwner implements LifecycleOwner {
    private LifecycleRegistry lifecycleRegistry;
    public CustomLifeCycleOwner(){
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public void onStart() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    public void onResume() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
    }
    public void onPause() {
        lifecycleRegistry.handleLifecycleEvent((Lifecycle.Event.ON_STOP));
    }
}
