/*
 * Forwards a rendering host's GL surface callbacks to a set of registered listeners. The host
 * obtains the inner extension through provideRenderExtension. Surface creation, size change, frame
 * draw and update each loop over the listener set while holding the shared lock, so listeners
 * added or removed from other threads never change the set mid-loop. Resume, pause,
 * separated-updates and API-created notifications are ignored.
 */
package rendering;

import com.evvivo.common.rendering.InternalRendering;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.rendering.internal.f_2;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class RenderingDispatcher implements InternalRendering {
    /**
     * Guards listeners; every add, remove and dispatch loop synchronizes on it.
     */
    public final Object lock = new Object();

    public final RenderExtension extension;
    /**
     * A HashSet, so registering the same listener twice keeps one entry, and dispatch order is not
     * fixed.
     */
    public final Set<f_2> listeners = new HashSet<>();

    public RenderingDispatcher() {
        this.extension = new FrameDispatchExtension();
    }

    @Override
    public void onRenderingApiInstanceCreated(RenderSettings.RenderingAPI internalRenderingApiUsed) {

    }

    @Override
    public RenderExtension provideRenderExtension() {
        return extension;
    }

    public void addListener(f_2 listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public void removeListener(f_2 listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * Inner (non-static) class, so its callbacks share the enclosing dispatcher's lock and
     * listener set.
     */
    public class FrameDispatchExtension implements RenderExtension {
        @Override
        public void useSeparatedRenderAndLogicUpdates() {
            // do nothing
        }

        @Override
        public void onResume() {
            // do nothing
        }

        @Override
        public void onPause() {
            // do nothing
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            synchronized (lock) {
                // The lock is reentrant, so a listener that adds or removes listeners from inside
                // a callback changes the set during this loop. HashSet's iterator then throws
                // ConcurrentModificationException.
                for (f_2 listener : listeners) {
                    listener.b();
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            synchronized (lock) {
                for (f_2 listener : listeners) {
                    listener.a(width, height);
                }
            }
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            synchronized (lock) {
                for (f_2 listener : listeners) {
                    listener.a();
                }
            }
        }

        @Override
        public void onUpdate() {
            synchronized (lock) {
                for (f_2 listener : listeners) {
                    listener.onUpdate();
                }
            }
        }
    }
}
